/*
 * Answers commands on the administration connection: redeploying WAR files, listing and importing
 * sessions with their expiry times, and checking upload directories. processLine gets each command
 * line together with the connection's data streams and writes a binary reply. The refresh command
 * and the StringStream helper share the buf field. startShutdown stops new connections, logs who
 * asked, and starts a ResourceMaintenance thread.
 */
package obvetor.server.conn;

import obvetor.server.servlets.Context;
import obvetor.server.servlets.ResourceMaintenance;
import obvetor.server.servlets.Session;
import obvetor.server.utils.AdminServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;

/**
 * Handles the server side of the administration connection.
 */
public class ServerAdmin extends AdminServer {
    /**
     * An output stream that appends each byte, masked to 7 bits, as a char to the owning
     * ServerAdmin's buf, creating buf if needed; byte 0xE9 becomes 0x69.
     */
    static class StringStream extends OutputStream {

        private final ServerAdmin adaptee;
        
        StringStream(ServerAdmin adaptee) {
            this.adaptee = adaptee;
        }
        
        public void write(int b1) throws IOException {
            if (adaptee.buf == null) adaptee.buf = new StringBuffer();
            adaptee.buf.append((char)(b1 & 0x7f));
        }
    }
    
    /**
     * Shared between StringStream, which fills it, and the refresh command, which clears it and
     * sends its contents on failure.
     */
    StringBuffer buf = null;

    public ServerAdmin() {
        super();
    }

    /**
     * Gives the AdminServer base a fresh ServerAdmin of this same type.
     */
    protected AdminServer newInstance() {
        return new ServerAdmin();
    }

    /**
     * "classes", in any case, selects Context.classDir; every other type, even an unknown one,
     * falls back to Context.warDir. When the chosen directory is unset, the message goes into
     * errmsg[0] and null is returned, so errmsg needs at least one slot.
     */
    protected File getUploadDir(String type, String[] errmsg) {
        if (type.equalsIgnoreCase("classes")) {
            if (Context.classDir == null) {
                errmsg[0] = "\"server.classDir\" not configured in the Web configuration file";
                return null;
            }
            else
                return Context.classDir;
        }
        else {
            if (Context.warDir == null) {
                errmsg[0] = "\"warDir\" not configured in the Web configuration file";
                return null;
            }
            else
                return new File(Context.warDir);
        }
    }

    /**
     * Every download request gets null here.
     */
    protected File getDownloadFile(String fnm) {
        return null;
    }

    /**
     * Only a good "checkdir" returns true, keeping the connection; every other branch returns
     * false. Each reply is flushed before returning.
     */
    protected boolean processLine(String line, DataInputStream in, DataOutputStream out) throws IOException {
        // A refresh reply is a success flag followed by a message. Failures add a detail string
        // after the message.
        if (line.equalsIgnoreCase("refresh")) {
            StringStream st = new StringStream(this);
            if (buf == null) buf = new StringBuffer();
            buf.setLength(0);
            PrintStream msg = new PrintStream(st);
            int n = 0;
            try {
                n = Context.readWarDir();
            }
            catch(IOException e) {
                out.writeBoolean(false);
                out.writeUTF("Error in WAR file");
                out.writeUTF(e.toString());
                return false;
            }
            // A negative count from readWarDir means failure; the text gathered in buf is sent as
            // the detail.
            if (n < 0) {
                out.writeBoolean(false);
                out.writeUTF("(Re-)Deployment(s) Failed");
                msg.flush();
                out.writeUTF(buf.toString());
            }
            else {
                out.writeBoolean(true);
                // The count decides the wording: 1 gives the singular form, while 3 gives "3 WAR
                // files were (re)deployed" and 0 takes the plural.
                if (n == 1)
                    out.writeUTF("1 WAR file was (re)deployed");
                else
                    out.writeUTF(String.valueOf(n)+" WAR files were (re)deployed");
            }
            out.flush();
        }
        else if (line.equalsIgnoreCase("getSessions")) {
            // The session list is id and expiry pairs closed by an empty string; an unknown
            // context name sends just the terminator.
            String ctxName = in.readUTF();
            Context c = Context.lookupContextByName(ctxName);
            if (c != null) {
                Enumeration en = Session.getSessions();
                while (en.hasMoreElements()) {
                    Session sess = (Session)en.nextElement();
                    if (sess.getCtx() == c) {
                        out.writeUTF(sess.getId());
                        out.writeLong(sess.getExpiry());
                    }
                }
            }
            out.writeUTF("");
            out.flush();
        }
        else if (line.equalsIgnoreCase("setSessions")) {
            String ctxName = in.readUTF();
            Context c = Context.lookupContextByName(ctxName);
            // Pairs are read until an empty id. The expiry is still read for an unknown context so
            // the stream stays aligned with the sender.
            while (true) {
                String sessionId = in.readUTF();
                if (sessionId.equals("")) break;
                long expiry = in.readLong();
                if (c != null) {
                    Session.addRemoteSession(sessionId, c, expiry);
                }
            }
            out.writeBoolean(true);
            out.flush();
        }
        else if (line.equalsIgnoreCase("checkdir")) {
            String[] error = new String[1];
            // A type with a configured directory replies true and keeps the connection; otherwise
            // false is followed by the error text.
            boolean ok = getUploadDir(in.readUTF(), error) != null;
            out.writeBoolean(ok);
            if (!ok) out.writeUTF(error[0]);
            out.flush();
            return ok;
        }
        // An unrecognised command gets no reply.
        return false;
    }
    
    protected void startShutdown() {
        // New connections are disabled before anything is logged; remote is inherited and, when
        // null, the message omits the address.
        ServerThread.initiateShutdown();
        if (remote != null)
            System.out.println("Shutdown initiated by administrator from \""+remote.toString()+"\" at "+(new Date()));
        else
            System.out.println("Shutdown initiated by administrator at "+(new Date()));
        System.out.println("New connections disabled");
        (new ResourceMaintenance(1, false, false, true)).start();
    }
}
