/*
 * Manages one server that the admin UI reaches over its admin port. It holds the address and ports
 * read from a Parameters configuration, the AWT widgets that show the server in a list, and the
 * socket streams of the current admin connection. Every admin operation first calls connect(),
 * which sends the encoded password and reads a boolean reply, then writes a command string, reads
 * the reply and closes with disconnect(). Background operations set runType and the fields
 * filename, fxtype, fx or arg, then start a Thread on this object, and run() picks the operation
 * from runType.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;
import obvetor.server.utils.Parameters;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import java.util.Base64;

public class ServerData implements Runnable {
	String type;
	String host;
	int    port;
	boolean running;
	int    index;
	long last;
	String adminPwd;
	int    adminPort;
	
	/**
	 * ok and checked are set by runConnect; error holds the message from the most recent failed
	 * connect.
	 */
	boolean ok = false;
	boolean checked = false;
	String  error = null;
	boolean displayed = false;
	boolean selected = false;
	boolean isLocal = false;
	
	DataInputStream input = null;
	DataOutputStream output = null;
	Socket socket = null;
	ServerManagerData manager = null;
	UpdateStatus status = null;
	Label label  = null;
	ServerCheckBox checkBox = null;
	ImageDisplay image = null;

	String fxtype;
	String filename;
	FileTransmit fx;
	Object arg;
	/**
	 * Selects the branch run() takes: 1 checks the login (the default), 2 to 7 run the other
	 * operations, and any other value does nothing.
	 */
	int    runType = 1;
	/**
	 * Shared by all instances; connect uses it to turn the admin password bytes into MIME Base64
	 * text.
	 */
	static Base64.Encoder enc = Base64.getMimeEncoder();
	/**
	 *  Constructor
	 */
	ServerData() { }

	/**
	 *  Constructor
	 */
	ServerData(String type, Parameters params, String adminPwd) {
		this.type = type;
		// Falls back to this machine's host name, and to "localhost" if that lookup throws.
		host = params.lookup("server.address");
		if ( host == null ) try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			host = "localhost";
		}
		// Both ports default to -1 when absent: connect refuses an adminPort of -1, and runConnect
		// reports a port of -1 as unknown.
		port = params.lookupInt("server.port", -1);
		adminPort = params.lookupInt("admin.port", -1);
		this.adminPwd = adminPwd;
	}

	/**
	 * Lays out one row at offset y within width w, creating the label, status image and checkbox
	 * only on the first call and reusing them later, and returns the row height 18 so the caller
	 * can advance y. Example: w=400 with a 22-pixel checkbox leaves a 334-pixel label, puts the
	 * image at x=342 and the checkbox at x=366.
	 */
	int setComponents(int y, int w, Container target) {
		int h = 18;
		int x = 0;
		if (label == null) {
			String l = host;
			if ( port >= 0 ) l = l + ":" + port;
			if ( type != null && ! type.equals("") ) l = l + " (" + type + " Server)";
			label = new Label(l);
		}
		if (checkBox == null) checkBox = new ServerCheckBox(this);
		if (image == null) image = new ImageDisplay(this);
		// The checkbox's preferred size is cached once and raised to at least 22x16.
		if ( checkBox.prefSize == null ) {
			checkBox.prefSize = checkBox.getPreferredSize();
			if ( checkBox.prefSize.width < 22 ) checkBox.prefSize.width = 22;
			if ( checkBox.prefSize.height < 16 ) checkBox.prefSize.height = 16;
		}
		w -= checkBox.prefSize.width + 44;

		label.setBounds(x, y, w, h);
		image.setBounds(x+w+8, y, h, h);
		checkBox.setBounds(x+w+32, y, checkBox.prefSize.width, checkBox.prefSize.height );
		target.add(label);
		target.add(image);
		target.add(checkBox);
		checkBox.setVisible(true);
		return h;
	}

	/**
	 * Opens a socket to host:adminPort, wraps it in buffered data streams, and sends one UTF
	 * string made of a fixed prefix and the Base64 password, using the platform default charset. A
	 * true reply returns with the connection left open, and the caller must call disconnect. Every
	 * failure sets error, closes what was opened and returns false.
	 */
	boolean connect() {
		if ( adminPort == -1 ) {
			error = "Admin port not found in configuration file";
			return false;
		}
		try {
			socket = new Socket(host, adminPort);
		} catch (Exception e) {
			error = "Could not connect, make sure server is running";
			return false;
		}
		try {
			input = new DataInputStream( new BufferedInputStream(socket.getInputStream()));
		} catch (Exception e) {
			error = "IO Error: " + e.toString();
			// The stream fields are not assigned yet, so only the socket needs closing here.
			try { socket.close(); } catch (Exception ee) { }
			return false;
		}
		String s = "";
		try {
			output = new DataOutputStream( new BufferedOutputStream(socket.getOutputStream()));
		} catch (Exception e) {
			error = "IO Error: " + e.toString();
			try { socket.close(); } catch (Exception ee) { }
			return false;
		}
		try {
			output.writeUTF("6E" + enc.encodeToString(adminPwd.getBytes()));
			output.flush();
			boolean ok = input.readBoolean();
			// The server sends a reason string only when it refuses; a reason of "mismatch", in
			// any letter case, is shown as "Wrong password".
			if ( ! ok ) s = input.readUTF();
			if ( ok ) return true;
		} catch (Exception e) {
			error = "IO Error: " + e.toString();
			disconnect();
			return false;
		}
		if ( s.equalsIgnoreCase("mismatch") )
			error = "Wrong password";
		else
			error = s;
		disconnect();
		return false;
	}

	/**
	 * Closes and nulls each of the input, output and socket separately, ignoring close errors, so
	 * a second call does nothing.
	 */
	public void disconnect() {
		if ( input != null ) { try { input.close(); } catch (Exception e) { } input = null; }
		if ( output != null ) { try { output.close(); } catch (Exception e) { } output = null; }
		if ( socket != null ) { try { socket.close(); } catch (Exception e) { } socket = null; }
	}

	/**
	 * Logs in and then sends "close" to end the session at once. A failure while sending "close"
	 * is ignored because the login has already succeeded.
	 */
	public boolean checkPassword() {
		if ( ! connect() ) return false;
		try {
			output.writeUTF("close");
			output.flush();
		} catch (Exception e) { }
		disconnect();
		return true;
	}

	/**
	 *  Main Thread run method
	 */
	public void run() {
		switch ( runType ) {
		case 1: runConnect(); break;
		case 2: runShutdown(); break;
		case 3: runFileTransfer(); break;
		case 4: runEjbRescan(); break;
		case 5: runGetStatus(); break;
		case 6: runGetSessions(); break;
		case 7: runSetSessions(); break;
		}
	}

	/**
	 * Acts only when the flag changes: it repaints the status image and has
	 * BlazixUi.instance.setButtons refresh the button states.
	 */
	void setRunning(boolean p) {
		if (running!=p) {
			running = p;
			if ( image != null ) {
				image.invalidate();
				image.repaint();
			}
			BlazixUi.instance.setButtons();
		}
	}

	/**
	 * Sends "shutdown" and waits for the boolean acknowledgement, whose value is ignored. With no
	 * manager it marks the server as not running at once. With a manager it only logs that it is
	 * waiting, and leaves running unchanged.
	 */
	void runShutdown() {
		if ( ! connect() ) {
			if (status!=null) status.addMessage("Error: "+type+" server at "+host+":"+port+": "+ error);
			return;
		}
		try {
			output.writeUTF("shutdown");
			output.flush();
			input.readBoolean();
		} catch (Exception e) {
			if (status!=null) status.addMessage("Error: "+type+" server at "+host+":"+port+": "+ e.toString());
			disconnect();
			return;
		}
		disconnect();
		if ( manager==null ) {
			status.addMessage(type+" server at "+host+":"+port+": Shutdown initiated");
			running = false;
			if ( image != null ) {
				image.invalidate();
				image.repaint();
			}
		} else {
			status.addMessage(type+" server at "+host+":"+port+": Shutdown initiated, waiting for response");
		}
	}

	/**
	 * The reply is a boolean and one string; on success the string may hold several lines, each
	 * logged indented.
	 */
	void runGetStatus() {
		if ( ! connect() ) {
			if (status!=null) status.addMessage("Error: "+type+" server at "+host+":"+port+": "+ error);
			return;
		}
		try {
			output.writeUTF("status");
			output.flush();
			boolean succ = input.readBoolean();
			String  msg  = input.readUTF();
			// Locking status keeps the header and its lines together, apart from other ServerData
			// threads that log to the same status under its lock.
			if (status!=null) synchronized (status) {
				if ( succ ) {
					status.addMessage(type+" server at "+host+":"+port+": Status");
					BufferedReader r = new BufferedReader(new StringReader(msg));
					String s;
					while ( (s=r.readLine()) != null ) {
						status.addMessage("    "+s);
					}
				} else {
					status.addMessage(type+" server at "+host+":"+port+": Failed to retrieve status");
					status.addMessage("    "+msg);
				}
			}
		} catch (Exception e) {
			if (status!=null) status.addMessage("Error: "+type+" server at "+host+":"+port+": "+ e.toString());
			disconnect();
			return;
		}
		disconnect();
	}

	/**
	 * Sends "refresh"; the reply is a boolean and a message, followed by a multi-line error detail
	 * only when the boolean is false.
	 */
	void runEjbRescan() {
		if ( ! connect() ) {
			if (status!=null) status.addMessage("Error: "+type+" server at "+host+":"+port+": "+ error);
			return;
		}
		try {
			output.writeUTF("refresh");
			output.flush();
			boolean succ = input.readBoolean();
			String  msg  = input.readUTF();
			String  err  = null;
			if ( ! succ ) err = input.readUTF();
			if (status!=null) synchronized (status) {
				if ( succ ) {
					status.addMessage(type+" server at "+host+":"+port+": Rescan succeeded");
					status.addMessage("    "+msg);
				} else {
					status.addMessage(type+" server at "+host+":"+port+": Rescan failed");
					status.addMessage("    "+msg);
					BufferedReader r = new BufferedReader(new StringReader(err));
					String s;
					while ( (s=r.readLine()) != null ) {
						status.addMessage("    "+s);
					}
				}
			}
		} catch (Exception e) {
			if (status!=null) status.addMessage("Error: "+type+" server at "+host+":"+port+": "+ e.toString());
			disconnect();
			return;
		}
		disconnect();
	}

	/**
	 * arg must hold the Hashtable to fill. The method sends "getSessions" and filename, then reads
	 * id/expiry pairs until an empty id arrives. Each entry stores the time remaining: an expiry
	 * of 1,000,060,000 read at 1,000,000,000 ms is stored as 60000. A failed connect returns
	 * without any message, and the finally block disconnects on every other path.
	 */
	void runGetSessions() {
		Hashtable table = (Hashtable)arg;
		if ( ! connect() ) return;
		try {
			if (status!=null) status.addMessage("Checking existing sessions IDs: "+type+" server at "+host+":"+port);
			output.writeUTF("getSessions");
			output.writeUTF(this.filename);
			output.flush();
			while ( true ) {
				String s = input.readUTF();
				if ( s.equals("") ) break;
				long exp = input.readLong();
				exp -= System.currentTimeMillis();
				table.put(s, new Long(exp) );
			}
		} catch (Exception e) {
			if (status!=null) status.addMessage("Error: "+type+" server at "+host+":"+port+": "+ e.toString());
			return;
		} finally {
			disconnect();
		}
	}

	/**
	 * Writes each key and Long value, followed by an empty string as the end marker, in the same
	 * framing that runGetSessions reads. Keys must be Strings and values Longs, or the cast
	 * exception is logged. Afterwards it always runs an EJB rescan on a new connection, even if
	 * the upload failed, and then clears arg and filename.
	 */
	void runSetSessions() {
		Hashtable table = (Hashtable)arg;
		if ( ! connect() ) return;
		try {
			if (status!=null) status.addMessage("Uploading existing peer sessions IDs: "+type+" server at "+host+":"+port);
			output.writeUTF("setSessions");
			output.writeUTF(this.filename);
			Enumeration keys = table.keys();
			while ( keys.hasMoreElements() ) {
				String s = (String)keys.nextElement();
				Long exp = (Long)table.get(s);
				output.writeUTF(s);
				output.writeLong(exp.longValue());
			}
			output.writeUTF("");
			output.flush();
			input.readBoolean();
		} catch (Exception e) {
			if (status!=null) status.addMessage("Error: "+type+" server at "+host+":"+port+": "+ e.toString());
		} finally {
			disconnect();
		}
		runEjbRescan();
		arg = null;
		filename = null;
	}

	/**
	 * Sends "file", fxtype, the file's name without its directories, its length and false, then
	 * waits for the server's approval before streaming the contents. A final boolean confirms
	 * receipt, and every error is reported to fx.
	 */
	void runFileTransfer() {
		if ( ! connect() ) {
			fx.addMessage("Error: "+type+" server at "+host+":"+port+": "+ error);
			return;
		}
		FileInputStream finput = null;
		try {
			output.writeUTF("file");
			output.writeUTF(fxtype);
			File file = new File(filename);
			output.writeUTF(file.getName());
			int len = (int)file.length();
			output.writeInt(len);
			output.writeBoolean(false);
			output.flush();
			boolean success = input.readBoolean();
			if ( ! success ) {
				fx.addMessage("Error: "+type+" server at "+host+":"+port+": "+input.readUTF());
				return;
			}
			finput = new FileInputStream(file);
			// The buffer is the file length capped at 4096 bytes. A 10000-byte file goes out as
			// 4096, 4096 and 1808. An empty file sends no data bytes.
			int bufLen = len;
			if ( bufLen > 4096 ) bufLen = 4096;
			byte[] buffer = new byte[bufLen];
			while ( len > 0 ) {
				int sz = len;
				if ( sz > buffer.length ) sz = buffer.length;
				int bytes = finput.read(buffer, 0, sz);
				// A read that returns no bytes before the recorded length is reached stops the
				// transfer.
				if ( bytes <= 0 ) {
					fx.addMessage("Error: "+type+" server at "+host+":"+port+": connection failed");
					return;
				}
				output.write(buffer, 0, bytes);
				len -= bytes;
				fx.sentData(bytes);
			}
			output.flush();
			success = input.readBoolean();
			if ( ! success ) {
				fx.addMessage("Error: "+type+" server at "+host+":"+port+": "+input.readUTF());
				return;
			}
			fx.done(type+" server at "+host+":"+port+": file transmission successful");
		} catch (Exception e) {
			fx.addMessage("Error: "+type+" server at "+host+":"+port+": "+ e.toString());
			return;
		} finally {
			// Closes the file and the connection on every exit, including the early returns above.
			if ( finput != null ) try { finput.close(); } catch (Exception e) { }
			disconnect();
		}
	}

	/**
	 * Checks the login, records the outcome in ok and checked, and reports it to status.
	 */
	void runConnect() {
		ok = checkPassword();
		checked = true;
		if ( status != null ) {
			if (ok) status.addMessage(type+" server at "+host+":"+port+" contacted successfully");
			else {
				if (  port == -1 ) status.addMessage("Error: "+type+" server at "+host+" <unknown port>: "+error);
				else               status.addMessage("Error: "+type+" server at "+host+":"+port+": "+error);
			}
			status.setStatus(ok);
		}
	}

	/**
	 * fx also serves as status, so FileTransmit is an UpdateStatus. All fields are set before
	 * start() so the new thread reads them; the Thread is returned so the caller can wait on it.
	 */
	Thread startFileTransfer(FileTransmit fx, String fxtype, String filename) {
		this.fx = fx;
		this.status = fx;
		this.fxtype = fxtype;
		this.filename = filename;
		this.runType = 3;
		final Thread thread = new Thread(this);
		thread.start();
		return thread;
	}

	/**
	 * The table is filled in place by the started thread and is complete only after that thread
	 * ends.
	 */
	public Thread getSessions(Hashtable table, UpdateStatus status, String filename) {
		this.status = status;
		this.filename = filename;
		runType = 6;
		this.arg = table;
		final Thread thread = new Thread(this);
		thread.start();
		return thread;
	}

	Thread sendSessions(Hashtable table, UpdateStatus status, String filename) {
		this.status = status;
		this.filename = filename;
		runType = 7;
		this.arg = table;
		final Thread thread = new Thread(this);
		thread.start();
		return thread;
	}

	/**
	 * Runs on the calling thread. ServerLog passes -1 for lines when the whole log is wanted. On
	 * success TextViewer reads the log straight from input before "close" is sent.
	 */
	void viewLog(Frame parent, int lines) {
		if ( ! connect() ) {
			new Message(parent,"Connection failed","Could not connect to server: "+error).setVisible(true);
			return;
		}
		try {
			output.writeUTF("viewlog");
			output.writeInt(lines);
			output.flush();
			if ( ! input.readBoolean() ) {
				new Message(parent,"Connection error","Error: "+input.readUTF()).setVisible(true);
				disconnect();
				return;
			}
			new TextViewer(parent,input,"Log File for "+type+" server at "+host+":"+port).setVisible(true);
			output.writeUTF("close");
			output.flush();
			disconnect();
		} catch (Exception e) {
			new Message(parent,"Connection error","I/O Error: "+e.toString()).setVisible(true);
			disconnect();
		}
	}

	/**
	 * Sends "newlog" and shows the outcome in a dialog.
	 */
	void restartLog(Frame parent) {
		if ( ! connect() ) {
			new Message(parent,"Connection failed","Could not connect to server: "+error).setVisible(true);
			return;
		}
		try {
			output.writeUTF("newlog");
			output.flush();
			if ( ! input.readBoolean() ) {
				new Message(parent,"Connection error","Error: "+input.readUTF()).setVisible(true);
				disconnect();
				return;
			}
			new Message(parent,"Logfile Restarted","The current logfile has been closed\nand a new logfile has been started").setVisible(true);
			output.writeUTF("close");
			output.flush();
			disconnect();
		} catch (Exception e) {
			new Message(parent,"Connection error","I/O Error: "+e.toString()).setVisible(true);
			disconnect();
		}
	}

	/**
	 * Opens no connection itself, so connect() must have succeeded first. On true the connection
	 * stays open for further commands; when the server refuses, the reason is shown and the
	 * connection is closed.
	 */
	boolean checkDir(Frame parent, String name) {
		try {
			output.writeUTF("checkdir");
			output.writeUTF(name);
			output.flush();
			if ( input.readBoolean() ) return true;
			new Message(parent,"Server Configuration error","Server configuration error:\n  "+input.readUTF()).setVisible(true);
			disconnect();
		} catch (Exception e) {
			new Message(parent,"Connection error","I/O Error: "+e.toString()).setVisible(true);
			return false;
		}
		return false;
	}
}
