package obvetor.tools.i18n;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scans every *.jsp below a folder for xlt tags and writes, for each xltFile named there, a
 * translation file in the folder: "ref=text" lines as the xltFile tag reads them, the lines after
 * the first of a text starting with '-'. A translator copies it to the locale's name
 * (msgs.txt to msgs_fr.txt) and translates the texts.
 */
public class TagExtractor {

	public static void main(String args[]) {
		if (args.length < 1) {
			System.err.println("Usage: java obvetor.tools.i18n.TagExtractor folder [application]");
			System.exit(1);
		}
		File folder = new File(args[0]);
		String application = args.length > 1 ? args[1] : folder.getAbsoluteFile().getName();
		if (!folder.isDirectory()) {
			System.err.println(folder.getAbsolutePath() + " is not a folder");
			System.exit(1);
		}
		WaitingWindow window = new WaitingWindow();
		window.setVisible(true);
		try {
			Hashtable allFiles = new Hashtable();
			scan(folder, application, allFiles, window);
			Vector written = write(folder, application, allFiles);
			for (int i = 0; i < written.size(); i++)
				System.out.println("Wrote " + ((File)written.elementAt(i)).getAbsolutePath());
			window.setDone();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		window.dispose();
	}

	/**
	 * Runs JspFile over every *.jsp below dir, in name order; the files are listed in allFiles
	 * under the xltFile names they open.
	 */
	static void scan(File dir, String application, Hashtable allFiles, WaitingWindow window) {
		String[] names = dir.list();
		if (names == null) return;
		java.util.Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			if (f.isDirectory()) {
				scan(f, application, allFiles, window);
			} else if (names[i].toLowerCase().endsWith(".jsp")) {
				if (window != null) window.action.setText(f.getPath());
				new JspFile(f, application, allFiles);
			}
		}
	}

	/**
	 * Writes one file per xltFile name below folder. A ref given twice keeps its first text.
	 */
	static Vector write(File folder, String application, Hashtable allFiles) throws IOException {
		Vector written = new Vector();
		for (Enumeration e = allFiles.keys(); e.hasMoreElements();) {
			String name = (String)e.nextElement();
			Vector jspFiles = (Vector)allFiles.get(name);
			File out = new File(folder, name);
			if (out.getParentFile() != null) out.getParentFile().mkdirs();
			PrintWriter pw = new PrintWriter(new FileWriter(out));
			pw.println("; Translation file " + name + " of application " + application);
			Hashtable seen = new Hashtable();
			for (int i = 0; i < jspFiles.size(); i++) {
				JspFile jsp = (JspFile)jspFiles.elementAt(i);
				if (seen.get(jsp) != null) continue;
				seen.put(jsp, jsp);
				pw.println("; " + jsp.path);
				Vector pairs = jsp.getFileData(name);
				for (int j = 0; j + 1 < pairs.size(); j += 2) {
					String ref = ((String)pairs.elementAt(j)).trim().toLowerCase();
					if (seen.get(ref) != null) continue;
					seen.put(ref, ref);
					String[] lines = ((String)pairs.elementAt(j + 1)).split("\r\n|\r|\n", -1);
					pw.println(pairs.elementAt(j) + "=" + lines[0]);
					for (int k = 1; k < lines.length; k++)
						pw.println("-" + lines[k]);
				}
			}
			pw.close();
			written.addElement(out);
		}
		return written;
	}
}
