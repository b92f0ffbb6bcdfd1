/*
 * Stores sessions as serialized files in one configured directory, one file per session, and
 * deletes old ones in the background. The constructor checks that the directory exists, is a
 * directory and is writable, and exits the server if any check fails. It then starts a
 * low-priority thread that runs cleanup every three hours. saveSession writes a Session through
 * Session.Out to "<id>.sbk", findSession reads it back through Session.In and attaches this
 * manager, and deleteSession removes the file. Lookups and deletes go through sessionFile, which
 * refuses names that resolve outside the directory.
 */
package obvetor.server.servlets;

import obvetor.cluster.ClusterConfig;
import obvetor.server.ServerMain;
import obvetor.server.utils.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class FileSessionManager implements SessionManagerInterface, Runnable {

    // Sleep for 3 hours
    final static long SLEEP_TIME = (60 * 180 * 1000L);

    // Max Inactive time 2 hours
    final static long MAX_INACTIVE = (60 * 120 * 1000L);

    /**
     * Value returned by getServerId; it is also the first part of the suffix that cleanup
     * requires.
     */
    final static String serverId = "_fb";
    final static String ext = ".sbk";
    /**
     * Evaluates to "_fb.sbk"; cleanup deletes only files whose lowercased name ends with this.
     */
    final static String trailer = serverId + ext;

    File sessionDir;

    public FileSessionManager(ServerConfig config,
			      ClusterConfig clusterConfig) {
	sessionDir = new File(clusterConfig.getSessionDir());
	if (!sessionDir.exists()) {
	    System.out.println(sessionDir.getAbsolutePath() + 
			": Session backup directory does not exists");
	    ServerMain.exit(1);
	}
	if (!sessionDir.isDirectory()) {
	    System.out.println(sessionDir.getAbsolutePath() + 
		": Session backup directory specified is not a directory");
	    ServerMain.exit(1);
	}
	if (!sessionDir.canWrite()) {
	    System.out.println(sessionDir.getAbsolutePath() + 
		": Session backup directory specified is not writable");
	    ServerMain.exit(1);
	}
	System.out.println("Clustering: file-based " +
			   sessionDir.getAbsolutePath());

	// The thread runs cleanup once at start, then after each sleep; run leaves its loop only when
	// the thread is interrupted.
	Thread clusterCleanup = 
	    new Thread(this);
	clusterCleanup.setPriority(Thread.MIN_PRIORITY);
	clusterCleanup.start();
    }

    void cleanup() {
		// If list() returns null, the exception from reading lst.length is absorbed by the
		// Throwable catch in run.
		String lst[] = sessionDir.list();
		// Example: at now = 10,000,000 ms the cutoff is 2,800,000, so a file last modified at
		// 2,000,000 is deleted and one modified at 3,000,000 is kept.
		long expires = System.currentTimeMillis() - MAX_INACTIVE;
		for (int i = 0; i < lst.length; i++) {

		    // Matching is done on the lowercased name, so "DSx_FB.SBK" also qualifies; the
		    // original name is still used to build the File.
		    String fn = lst[i].toLowerCase();
		    if (!fn.startsWith("ds"))
			continue;
		    if (!fn.endsWith(trailer))
			continue;

		    File f = new File(sessionDir, lst[i]);
		    long last = f.lastModified();
		    if (last < expires)
			f.delete();
		}
    }
    
    public void run() {
		for (;;) {
		    try {
		        // A failing pass is ignored so that the loop keeps running.
		        cleanup();
		    } catch (Throwable t) {

	            // Ignore errors
	        }
		    try {
		        Thread.sleep(SLEEP_TIME);
		    } catch (InterruptedException ie) {
		        break;
		    }
		}
    }
    
    public void deleteSession(String id) {
		// Uses the same "<id>.sbk" name that saveSession writes.
		File f = sessionFile(id + ext);
		if (f != null)
		    f.delete();
    }

    /**
     * Canonicalizes both the directory and the candidate file, and returns the file only when its
     * canonical parent is the directory. A name such as "../x.sbk" or one holding a path separator
     * therefore yields null, and so does an IOException.
     */
    private File sessionFile(String name) {
		File f = new File(sessionDir, name);
		try {
		    File base = sessionDir.getCanonicalFile();
		    File parent = f.getCanonicalFile().getParentFile();
		    if (parent != null && parent.equals(base))
			return f;
		} catch (IOException e) {
		}
		return null;
    }
    
    public String getServerId() {
        return serverId;
    }    
    
    public boolean saveSession(Session sess) {
		try {
			// Builds the path directly as "<id>.sbk", which is the name findSession and
			// deleteSession look up.
			File f = new File(sessionDir, sess.id + ".sbk" );
		    FileOutputStream ostrm = null;
		    try {	
		        ostrm = new FileOutputStream(f);
		        ObjectOutputStream objstrm = 
			    new Session.Out(ostrm);
		        try {
		            objstrm.writeObject(sess);
		        } catch (NotSerializableException e) {
		            System.out.println("Error in backing up session: " +
				       e.toString());

		            // Once the session is flagged not writable, the stream is closed and the
		            // partial file is deleted so that no truncated backup is left behind.
		            sess.setNotWritable();
		    
		            try { objstrm.close(); } catch (Throwable ig) {}
		            try { f.delete(); } catch (Throwable ig) {}
		            return false;		
		        }
		        objstrm.close();
				return true;
		    } catch (Exception e) {
				e.printStackTrace();
				System.out.println("** Error backing up session to " + 
						   f.getAbsolutePath());
				if (ostrm != null) {
				    try { ostrm.close(); } catch (Throwable ig) {}
				    try { f.delete(); } catch (Throwable ig) {}
				}
		    }
		} catch (Exception e) {
	    }
		return false;
    }
    
    public Session findSession(String raw, int version) {
		// Returns null at once when the name escapes the directory or no backup file exists.
		File f = sessionFile(raw + ".sbk");
		if (f == null || !f.exists())
		    return null;
	
		Session rc = null;
		FileInputStream fin = null;
	
		try {
	
		    fin = new FileInputStream(f);
		    ObjectInputStream objstrm = 
			new Session.In(fin);
	
		    try {
			rc = (Session)objstrm.readObject();
			// The restored session is bound to this manager.
			rc.mgr = this;
		    } catch (StreamCorruptedException e) {
			System.out.println("*** Error in reading session: " +
					   e.toString());
			System.out.println("*** Data is not correctly de-serializable ***");
			try { objstrm.close(); } catch (Throwable ig) {}
			return null;
		    } catch (Exception e) {
			e.printStackTrace();
			try { objstrm.close(); } catch (Throwable ig) {}
			return null;
		    }
		    try { objstrm.close(); } catch (Throwable ig) {}
		    return rc;
		} catch (Exception e) {
			e.printStackTrace();
			if (fin != null) {
			    try { fin.close(); } catch (Throwable ig) {}
			}
		}
	// Reached only when opening the file or building the stream fails, so rc is still null here.
	return rc;
    }
    
}
