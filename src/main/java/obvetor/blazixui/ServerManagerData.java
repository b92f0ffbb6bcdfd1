/*
 * Holds one socket connection to a remote server manager, the list of servers it reports, and the
 * status sink that hears about connection results. The object runs twice as a Runnable. In its
 * first mode, run performs initialConnect, which sends the password, reads the server list and, on
 * success, switches runType and starts a second thread on the same object. That second run loops
 * over event messages from the manager, updating each ServerData's running flag and posting
 * messages or opening viewers. Commands such as startServer write to the shared output stream
 * under its monitor, and close releases the streams and socket.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Vector;

/** Class to represent a Server Manager instance */
public class ServerManagerData implements Runnable {
    /**
     * The socket and its two buffered streams are opened by initialConnect and set back to null by
     * close; the command methods read out once and return early when it is null.
     */
    Socket sock = null;
    DataInputStream in = null;
    DataOutputStream out = null;
    /**
     * Slots are filled by the index each server record carries, not by arrival order; the field is
     * null when the manager lists no servers.
     */
    ServerData[] serverData;
    int nServers;
    /**
     * 1 means the next run call performs initialConnect; initialConnect sets it to 2 before
     * starting the listener thread, so that thread's run enters the event loop instead.
     */
    int runType = 1;
    boolean connected = false;
    /**
     * connected tells whether the password was accepted and the list was read; startupFinished
     * becomes true once the connection attempt has ended, whatever the outcome.
     */
    boolean startupFinished = false;
    boolean isLocal = false;
    /**
     * Text of the last failure, reported through setStatus when connected is false.
     */
    String error = null;
    String host;
    String pwd;
    int port;
    /**
     * Receives connection messages; the event loop replaces it with BlazixUi.instance when the
     * connection drops after the main window exists.
     */
    UpdateStatus status = null;

    ServerManagerData(String host, int port, String pwd) {
        this.host = host;
        this.port = port;
        this.pwd = pwd;
    }

    /**
     * Returns null for an index outside the array, so events naming an unknown server are read but
     * otherwise ignored; with three servers, index 3 or -1 gives null.
     */
    ServerData lookupServerData(int index) {
        if (index >= 0 && index < serverData.length) {
            return serverData[index];
        } else {
            return null;
        }
    }

    public void run() {
        if (runType == 1) {
            initialConnect();
        } else {
            try {
                // Each event starts with an action string and the server index. shutdown, started
                // and failed also carry a string, which only failed uses, while alreadyrunning
                // carries the index alone. An unlisted action has no further fields read. The loop
                // ends only on mgrexit or when a read throws.
                while (true) {
                    String action = in.readUTF();
                    if (action.equals("mgrexit")) {
                        // mgrexit marks every known server as stopped and leaves the loop, after
                        // which finally closes the connection.
                        for (int i = 0; i < serverData.length; i++) {
                            serverData[i].setRunning(false);
                        }
                        break;
                    } else if (action.equals("shutdown")) {
                        ServerData data = lookupServerData(in.readInt());
                        in.readUTF();
                        if (data != null) {
                            data.setRunning(false);
                            if (data.status != null) {
                                data.status.addMessage(data.type + " server at " + data.host + ":" + data.port + " has stopped");
                            }
                        }
                    } else if (action.equals("started")) {
                        ServerData data = lookupServerData(in.readInt());
                        in.readUTF();
                        if (data != null) {
                            data.setRunning(true);
                            if (data.status != null) {
                                data.status.addMessage(data.type + " server at " + data.host + ":" + data.port + " has been started");
                            }
                        }
                    } else if (action.equals("failed")) {
                        ServerData data = lookupServerData(in.readInt());
                        String error = in.readUTF();
                        if (data != null) {
                            data.setRunning(false);
                            if (data.status != null) {
                                data.status.addMessage("Error: " + data.type + " server at " + data.host + ":" + data.port + ": " + error);
                            }
                        }
                    } else if (action.equals("alreadyrunning")) {
                        ServerData data = lookupServerData(in.readInt());
                        if (data != null) {
                            data.setRunning(true);
                            if (data.status != null) {
                                data.status.addMessage(data.type + " server at " + data.host + ":" + data.port + " is already running");
                            }
                        }
                    } else if (action.equals("logfile")) {
                        ServerData data = lookupServerData(in.readInt());
                        BlazixUi parent = BlazixUi.instance;
                        boolean flag = in.readBoolean();
                        if (!flag) {
                            // A false flag means the manager could not supply the file and sent an
                            // error string instead of the text.
                            new Message(parent, "Connection error", "Error: " + in.readUTF()).setVisible(true);
                        } else {
                            // The viewer is modal, so setVisible blocks this thread while the
                            // viewer's own reader thread takes the file lines from this same input
                            // stream.
                            TextViewer text = new TextViewer(parent, in, "Log File for " + (data == null ? "unknown server" : data.type + " server at " + data.host + ":" + data.port));
                            text.setVisible(true);
                        }
                    } else if (action.equals("configfile")) {
                        ServerData data = lookupServerData(in.readInt());
                        BlazixUi parent = BlazixUi.instance;
                        boolean flag = in.readBoolean();
                        if (!flag) {
                            new Message(parent, "Connection error", "Error: " + in.readUTF()).setVisible(true);
                        } else {
                            TextViewer text = new TextViewer(parent, in, "Configuration File for " + (data == null ? "unknown server" : data.type + " server at " + data.host + ":" + data.port));
                            text.setVisible(true);
                        }
                    } else if (action.equals("configload")) {
                        // configload reports the result of an upload sent with sendConfig: the
                        // flag tells success and name is the uploaded file.
                        ServerData data = lookupServerData(in.readInt());
                        boolean flag = in.readBoolean();
                        String name = in.readUTF();
                        BlazixUi parent = BlazixUi.instance;
                        if (data == null) {
                            // An unknown index is ignored; its fields have already been read.
                        } else if (flag) {
                            parent.addMessage(data.type + " server at " + data.host + ":" + data.port + ": Uploaded " + name);
                        } else {
                            parent.addMessage(data.type + " server at " + data.host + ":" + data.port + ": Upload failed: " + name);
                        }
                    }
                }
            } catch (Exception e) {
                // Any read failure, including the stream ending, lands here: the error is
                // recorded, connected is cleared, and every server is shown as not running.
                error = "Connection lost: " + e.toString();
                connected = false;
                // The start-up window is gone once the main window is up.
                if (BlazixUi.instance != null) {
                    status = BlazixUi.instance;
                }
                setStatus();
                for (int i = 0; serverData != null && i < serverData.length; i++) {
                    serverData[i].setRunning(false);
                }
            } finally {
                close();
            }
        }
    }

    void startServer(int index) {
        // The field is copied so a concurrent close that nulls it cannot intervene between the
        // check and the writes. The stream's monitor keeps this command from interleaving with
        // commands sent from other threads. Write errors are ignored.
        DataOutputStream out = this.out;
        if (out == null) {
            return;
        }
        synchronized (out) {
            try {
                out.writeUTF("start");
                out.writeInt(index);
                out.flush();
            } catch (Exception e) {
            }
        }
    }

    void getLog(int index, int lines) {
        DataOutputStream out = this.out;
        if (out == null) {
            return;
        }
        synchronized (out) {
            try {
                // The reply arrives as a logfile event in the listener loop, not here.
                out.writeUTF("viewlog");
                out.writeInt(index);
                out.writeInt(lines);
                out.flush();
            } catch (Exception e) {
            }
        }
    }

    void getConfig(int index) {
        DataOutputStream out = this.out;
        if (out == null) {
            return;
        }
        synchronized (out) {
            try {
                // The reply arrives as a configfile event in the listener loop.
                out.writeUTF("viewconfig");
                out.writeInt(index);
                out.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends newconfig, then the indices of the servers in v that belong to this manager, ended by
     * -1, then length bytes of data. Matching entries are removed from v. For v holding A (this
     * manager, index 0), B (another manager) and C (this manager, index 2), it writes 0, 2, -1 and
     * leaves only B in v. Returns false if any write throws.
     */
    boolean sendConfig(Vector v, int length, byte[] data) {
        synchronized (out) {
            try {
                out.writeUTF("newconfig");
                int i = 0;
                // i advances only when nothing is removed, because a removal shifts the next
                // element into slot i.
                while (i < v.size()) {
                    ServerData sData = (ServerData) v.elementAt(i);
                    if (sData.manager == this) {
                        out.writeInt(sData.index);
                        v.removeElementAt(i);
                    } else {
                        i++;
                    }
                }
                out.writeInt(-1);
                out.writeInt(length);
                out.write(data, 0, length);
                out.flush();
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    void initialConnect() {

        // Any IOException, whether a refused connection, a rejected server index or a closed
        // stream, skips the rest and becomes an error text below.
        try {
            sock = new Socket(host, port);
            in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
            // The password goes first, and the manager answers with a boolean before any command
            // is sent.
            out.writeUTF(pwd);
            out.flush();
            boolean flag = in.readBoolean();
            if (!flag) {
                error = "Invalid password";
                connected = false;
            } else {
                out.writeUTF("list");
                out.flush();
                nServers = in.readInt();
                // With no servers the method reports success and returns here before runType
                // changes, so no listener thread is started for this manager.
                if (nServers <= 0) {
                    serverData = null;                                 // there is no server defined through this mgr
                    connected = true;
                    startupFinished = true;
                    setStatus();
                    return;
                }
                serverData = new ServerData[nServers];
                // Each record is read in this order: index, type name, host, port, admin password,
                // admin port, running flag, and the long stored in last.
                for (int i = 0; i < nServers; i++) {
                    ServerData data = new ServerData();
                    data.index = in.readInt();
                    // An index outside 0..nServers-1 would not fit the array, so it aborts the
                    // whole connection as an IO error.
                    if (data.index < 0 || data.index >= nServers) {
                        throw new IOException("Invalid server index " + data.index);
                    }
                    serverData[data.index] = data;
                    // Type names are matched by prefix, ignoring case; a name with none of these
                    // prefixes leaves type unset.
                    String typ = in.readUTF().toLowerCase();
                    if (typ.startsWith("web")) {
                        data.type = "Web";
                    } else if (typ.startsWith("ejb")) {
                        data.type = "EJB";
                    } else if (typ.startsWith("jms")) {
                        data.type = "JMS";
                    } else if (typ.startsWith("cluster")) {
                        data.type = "Cluster";
                    }
                    data.host = in.readUTF();
                    // An empty host means the server runs on the manager's own host.
                    if (data.host.equals("")) {
                        data.host = host;
                    }
                    data.port = in.readInt();
                    data.adminPwd = in.readUTF();
                    data.adminPort = in.readInt();
                    data.running = in.readBoolean();
                    data.last = in.readLong();
                    data.manager = this;
                    data.isLocal = isLocal;
                }
                connected = true;
            }
        } catch (IOException e) {
            // ConnectException is the usual result when nothing listens on the port, so it gets a
            // specific hint.
            if (e instanceof ConnectException) {
                error = "Could not connect, make sure server-manager is running";
            } else {
                error = "IO Error: " + e.toString();
            }
            connected = false;
        }
        // Reached on every path except the empty-list return, so the result is reported before any
        // listener starts.
        startupFinished = true;
        setStatus();
        if (connected) {
            // runType must change before start, since the new thread runs this same object's run
            // method.
            runType = 2;
            new Thread(this).start();
        } else {
            close();
        }
    }

    void setStatus() {
        if (status != null) {
            if (connected) {
                status.addMessage("ServerManager " + host + " contacted successfully");
                status.setStatus(true);
            } else {
                status.addMessage("Error:  ServerManager " + host + ": " + error);
                status.setStatus(false);
            }
        }
    }

    /**
     * Synchronized so that two closing threads do not interleave. Each field is nulled after
     * closing, so later calls skip it and the command methods see out as null. Close failures are
     * ignored.
     */
    synchronized void close() {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable e) {
            }
            in = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (Throwable e) {
            }
            out = null;
        }
        if (sock != null) {
            try {
                sock.close();
            } catch (Throwable e) {
            }
            sock = null;
        }
    }
}
