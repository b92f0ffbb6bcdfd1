/*
 * Command-line tool that turns one or more JSP paths into generated Java files in a target
 * directory. It first builds and validates the server configuration from the full argument list
 * and exits with status 1 on any failure. It then tries to load a native library, parses its own
 * options, and initialises the shared connection object on ServerMain. Finally it checks the
 * target directory, hands the path list to Utils.getCompFile and reports the file that comes back.
 */
package obvetor.tools;

import obvetor.server.ServerMain;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.ServerConfig;
import obvetor.utils.Utils;

import java.io.File;
import java.util.Vector;

public class JspDebug {

	/**
	 * Set true only when the System.loadLibrary call in main succeeds.
	 */
	static boolean haveJni;

	/**
	 * Prints both accepted command forms and terminates with status 1, so it never returns to its
	 * caller.
	 */
	static void usage() {
		System.out.println("Usage:");
		System.out.println("  JspDebug -d <target-dir> </jsp-path.jsp> [</jsp-path2.jsp>]...");
		System.out.println("  JspDebug -d <target-dir> -c <config-file> </jsp-path.jsp> [</jsp-path2.jsp>]...");
		System.exit(1);
	}

	public static void main(String args[]) {
		// First create an instance of the server config
		ServerConfig sc = new ServerConfig(args);

		// Check if we got a config file
		if (sc.getParameters().noConfigFile()) {
			System.err.println("Could not find initialization file, exiting");
			System.exit(1);
		}

		// Check the contents of the ini file
		if (!sc.validateIniFile(System.err)) {
			System.err.println("Initialization file errors");
			System.exit(1);
		}

		if (!sc.validate()) {
			System.err.println("Configuration errors");
			System.exit(1);
		}

		// A missing native library is not fatal; the failure is only recorded in haveJni.
		try {
			System.loadLibrary("DesiWebServer");
			haveJni = true;
		} catch (UnsatisfiedLinkError ex) {
			haveJni = false;
		}

		Vector<String> jsps = new Vector<String>();
		File dir = null;
		boolean badParm = false; // bad parameters
		for (int i = 0; i < args.length; i++) {
			// Options accept either a dash or a slash prefix, and the length guard requires a
			// following value, so a trailing "-d" with nothing after it falls through and is
			// treated as a JSP path.
			if (i < args.length - 1 && (args[i].equalsIgnoreCase("-d") || args[i].equalsIgnoreCase("/d"))) {
				i++;
				dir = new File(args[i]);
			} else if (i < args.length - 1 && (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("/c"))) {
				// The config file value is skipped here because the whole args array was already
				// passed to ServerConfig.
				i++;
			} else {
				// Every bad path is reported before the exit below, so all of them show at once.
				if (!args[i].startsWith("/")) {
					System.err.println(args[i] + " does not start with a /");
					badParm = true;
				}
				jsps.addElement(args[i]);

			}
		}

		if (badParm)
			System.exit(1);

		ServerMain.jConnect = Callbacks.getJConnect();
		ServerMain.jConnect.initContextConfig();

		// usage exits, so dir is non-null from here on.
		if (dir == null || jsps.size() == 0) {
			usage();
		}

		if (!dir.exists()) {
			System.err.println(dir.getAbsolutePath() + ": Directory does not exist");
			System.exit(1);
		}
		if (!dir.isDirectory()) {
			System.err.println(dir.getAbsolutePath() + " is not a directory");
			System.exit(1);
		}

		try {
			File wf = Utils.getCompFile(null, null, dir, null, jsps);

			if (wf != null && wf.getAbsolutePath() != null) {
				if (jsps.size() == 1) {
					System.out.println("The target java file " + wf.getAbsolutePath() + " has been created successfully");
				} else {
					System.out.println("Java files have been created in " + dir.getAbsolutePath());
					System.out.println("\"main\" is in " + wf.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
