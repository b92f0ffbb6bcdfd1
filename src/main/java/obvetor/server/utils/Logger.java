/*
 * Copies everything written to System.out and System.err into a shared log file, and also to the
 * console unless console output is off. startLogging reads switches from the arguments, rotates
 * old log files, and then installs one Logger around each original stream. Both Loggers share the
 * static file stream and the line-start flag, so they write into one file. When date output is on,
 * each line is prefixed with a timestamp. Registered access logs are flushed and closed together
 * with the main streams.
 */
package obvetor.server.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class Logger extends PrintStream {
	/**
	 * Collects written bytes as characters while the file is being swapped, so nothing written in
	 * that window is lost; each byte becomes one char.
	 */
	private static class TempStream extends OutputStream {
		StringBuffer buf = new StringBuffer();

		public void write(int ch) throws IOException {
			buf.append((char) ch);
		}
	}

	static PrintStream log = null;
	static PrintStream oldStdout = null;
	static PrintStream oldStderr = null;
	static PrintStream logOut = null;
	static PrintStream logErr = null;
	static AccessLog[] accessLogs = null;
	static String logfileName = null;
	static String base = null;
	static boolean noConsole = false;
	static boolean delayedNoConsole = false;
	static boolean outputDateTime = false;
	/**
	 * Static, so a newline on either stream makes the next write on either one carry a stamp; it
	 * starts false, so the first line gets none.
	 */
	static boolean bLineStart = false;
	Date date = new Date();
	static DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT,
			DateFormat.MEDIUM);

	/**
	 * A "-log" switch takes the next argument as the base name and is ignored when it is the last
	 * argument.
	 */
	static public void startLogging(String[] args, String basic)
			throws FileNotFoundException, IOException {
		base = basic;
		if (args != null)
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-noConsole")
						|| args[i].equalsIgnoreCase("/noConsole"))
					noConsole = true;
				else if (args[i].equalsIgnoreCase("-delayedNoConsole")
						|| args[i].equalsIgnoreCase("/delayednoConsole"))
					delayedNoConsole = true;
				else if ((args[i].equalsIgnoreCase("-log") || args[i]
						.equalsIgnoreCase("/log")) && i < args.length - 1)
					base = args[++i];
			}
		// Must run before the println below, which needs logfileName.
		startLogFile();
		oldStdout = System.out;
		oldStderr = System.err;
		System.setOut(logOut = new Logger(oldStdout));
		System.setErr(logErr = new Logger(oldStderr));

		System.out.println("Log file: "
				+ ((new File(logfileName)).getAbsolutePath()));
	}

	/**
	 * With base "server" and a non-empty server.log, server.4 moves to server.5 (deleting the old
	 * .5) and so on down, then server.log becomes server.1, so at most five old files are kept; an
	 * empty log is simply deleted.
	 */
	static void startLogFile() throws FileNotFoundException, IOException {
		logfileName = base + ".log";
		File f = new File(logfileName);
		if (f.exists()) {
			if (f.length() == 0)
				f.delete();
			else {
				for (int i = 5; i >= 1; --i) {
					File dest = new File(base + "." + i);
					File src = new File(base + "." + (i - 1));

					if (dest.exists())
						dest.delete();
					if (src.exists())
						src.renameTo(dest);
				}

				f.renameTo(new File(base + "." + 1));
			}
		}
		log = new PrintStream(new BufferedOutputStream(new FileOutputStream(
				logfileName), 1024));
	}

	/**
	 * Needs startLogging to have run first, since log is used without a null check; text captured
	 * during the swap is written into the new file before the start line.
	 */
	public static void restartLogFiles() throws FileNotFoundException,
			IOException {
		PrintStream prevLog = log;
		TempStream bufStream = new TempStream();

		log = new PrintStream(bufStream);

		prevLog.println("Administrator switched log file at " + new Date());

		prevLog.close();

		startLogFile();

		String msg = bufStream.buf.toString();
		if (!msg.equals(""))
			log.println(msg);

		log.println("New log file started at " + new Date());
	}

	/**
	 * With the delayed switch, console output continues until this is called.
	 */
	public static void started() {
		if (delayedNoConsole)
			noConsole = true;
	}

	/**
	 * Replaces the array with a copy one element longer, so a loop already holding the old array
	 * is unaffected.
	 */
	public static void addAccessLog(AccessLog out) {
		AccessLog[] newLogs;

		if (accessLogs == null) {
			newLogs = new AccessLog[1];
			newLogs[0] = out;
		} else {
			newLogs = new AccessLog[accessLogs.length + 1];
			System.arraycopy(accessLogs, 0, newLogs, 0, accessLogs.length);
			newLogs[accessLogs.length] = out;
		}
		accessLogs = newLogs;
	}

	public static void setDateTimeOutput(boolean set) {
		outputDateTime = set;
	}

	/**
	 * Each close is guarded on its own, so one failure does not stop the rest; access log streams
	 * are nulled so later flushes skip them.
	 */
	public static void closeLogger() {
		if (logOut != null)
			try {
				logOut.close();
			} catch (Throwable t) {
			}
		if (logErr != null)
			try {
				logErr.close();
			} catch (Throwable t) {
			}
		if (log != null)
			try {
				log.close();
			} catch (Throwable t) {
			}
		if (accessLogs != null)
			for (int i = 0; i < accessLogs.length; ++i) {
				AccessLog al = accessLogs[i];
				if (al.out != null) {
					try {
						al.out.close();
					} catch (Throwable t) {
					}
					al.out = null;
				}
				if (al.toClose != null) {
					try {
						al.toClose.close();
					} catch (Throwable t) {
					}
					al.toClose = null;
				}
			}
	}

	public static void flushLogger() {
		if (logOut != null)
			try {
				logOut.flush();
			} catch (Throwable t) {
			}
		if (logErr != null)
			try {
				logErr.flush();
			} catch (Throwable t) {
			}
		if (log != null)
			try {
				log.flush();
			} catch (Throwable t) {
			}
		if (accessLogs != null)
			for (int i = 0; i < accessLogs.length; ++i) {
				AccessLog al = accessLogs[i];
				if (al.out != null)
					try {
						al.out.flush();
					} catch (Throwable t) {
					}
				if (al.toClose != null)
					try {
						al.toClose.flush();
					} catch (Throwable t) {
					}
			}
	}

	/**
	 * Flushes first so the reader sees buffered text; returns null before logging has started.
	 */
	public static InputStream getLogReader() throws IOException {
		if (logfileName == null)
			return null;
		else {
			if (log != null)
				log.flush();
			return new FileInputStream(logfileName);
		}
	}

	public Logger(PrintStream base) {
		super(base);
	}

	/**
	 * Sets the static stream, so both Loggers change.
	 */
	public void setLogFile(PrintStream base) {
		log = base;
	}

	void outputDate() {
		date.setTime(System.currentTimeMillis());
		String stamp;
		// DateFormat is not thread-safe, and both streams share dtf.
		synchronized (dtf) {
			stamp = dtf.format(date);
		}
		byte[] data = (stamp + ": ").getBytes();
		if (!noConsole)
			super.write(data, 0, data.length);
		if (log != null) {
			log.write(data, 0, data.length);
		}
	}

	/**
	 * The stamp is written before the first byte after a newline, so it shows when that line
	 * began.
	 */
	void dtmWrite(int b) {
		if (bLineStart) {
			outputDate();
			bLineStart = false;
		}
		if (!noConsole)
			super.write(b);
		if (log != null)
			log.write(b);
		if (b == '\n')
			bLineStart = true;
	}

	void writeData(byte[] buf, int off, int len) {
		if (bLineStart) {
			outputDate();
			bLineStart = false;
		}
		if (!noConsole)
			super.write(buf, off, len);
		if (log != null)
			log.write(buf, off, len);
	}

	/**
	 * Splits the buffer after each newline: for "a\nb", writeData sends "a\n", sets the flag, and
	 * then stamps before writing "b".
	 */
	public void dtmWrite(byte[] buf, int off, int len) {
		int l = 0;
		while (l < len) {
			if (buf[off + l] == '\n') {
				++l;
				writeData(buf, off, l);
				bLineStart = true;
				len -= l;
				off += l;
				l = 0;
			} else
				++l;
		}
		if (len > 0)
			writeData(buf, off, len);
	}

	public void write(int b) {
		if (outputDateTime)
			dtmWrite(b);
		else {
			if (!noConsole)
				super.write(b);
			if (log != null)
				log.write(b);
		}
	}

	public void write(byte[] buf, int off, int len) {
		if (outputDateTime)
			dtmWrite(buf, off, len);
		else {
			if (!noConsole)
				super.write(buf, off, len);
			if (log != null)
				log.write(buf, off, len);
		}
	}

	/**
	 * Closes only the wrapped console stream; the shared file is closed by closeLogger.
	 */
	public void close() {
		super.close();
	}

	public void flush() {
		super.flush();
		if (log != null)
			log.flush();
	}
}
