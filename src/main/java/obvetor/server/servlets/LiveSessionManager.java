/*
 * Keeps sessions on remote storage servers reached through RMI, with one instance per configured
 * server held in a static array. init builds the array from the cluster configuration, marks the
 * listed servers read-only and requires at least one writable server. Unless the load balancer
 * type is "smart", init also links the managers into a ring through backup. Each instance turns
 * its host address bytes and port into a hex serverId, and the static lookups match that against
 * the end of a session id. A failed remote call sets storage to null, and checkStorage then
 * reconnects at most once per retry period.
 */
package obvetor.server.servlets;

import obvetor.cluster.ClusterConfig;
import obvetor.cluster.SessionBytes;
import obvetor.cluster.SessionStorage;
import obvetor.server.ServerMain;
import obvetor.server.common.CommData;
import obvetor.server.utils.ServerConfig;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.rmi.Naming;

public class LiveSessionManager implements SessionManagerInterface {

    /**
     * Filled once by init; every static lookup assumes init has already run.
     */
    static LiveSessionManager[] mgrs = null;
    static int nMgrs = 0;
    /**
     * Round-robin cursor shared by all callers of getStartingIndex.
     */
    static int turn = 0;

    /**
     * 600,000 ms, so ten minutes between "none available" warnings.
     */
    static final long WARN_RETRY_TIME = 10*60*1000;
    /**
     * 120,000 ms, so two minutes between reconnect attempts to one server.
     */
    static final long RETRY_PERIOD = 2*60*1000;

    /**
     * True when loadBalancer.type is "smart"; that disables the backup ring and the version
     * decrement in findSession.
     */
    static boolean smartBalancer = true;

    String serverId;
    String serverConnectionString;
    SessionStorage storage = null;
    /**
     * Next manager in the ring, or null when there is no ring.
     */
    LiveSessionManager backup = null;
    /**
     * Time of the last failed lookup or remote failure; 0 if none has been recorded.
     */
    long connectionTried = 0;
    /**
     * Static, so the warning throttle is shared by all managers.
     */
    static long warnTime = 0;
    String serverName;
    boolean bReadonly;

    public LiveSessionManager(String serverHost,
			      int port,
			      boolean bReadonly) {
	this.bReadonly = bReadonly;
	StringBuffer sb = new StringBuffer();

	try {
	    InetAddress ia = InetAddress.getByName(serverHost);
	    byte[] b = ia.getAddress();
	    for (int i = 0; i < b.length; i++) {
		String hb = Integer.toHexString((int)b[i]&0xff);
		if (hb.length()<2) {
		    sb.append('0');
		}
		sb.append(hb);
	    }
	    // port is maximum 0xFFFF
            String hp = Integer.toHexString(port & 0xffff);
	    // Pads the port to four hex digits: port 80 gives "50", which becomes "0050".
	    for (int i = 0; i < 4-hp.length(); i++) {
		sb.append('0');
	    }
	    sb.append(hp);
	    serverId = sb.toString();
	} catch (Exception e) {
	    System.out.println("Unable to resolve cluster session backup host \""+
		serverHost + 
		"\"");
	    ServerMain.exit(1);
	}

	serverName = serverHost + ":" + port;
	sb.setLength(0);
	sb.append("//");
	sb.append(serverName);
	sb.append("/BlazixSessionClusterBackup");
 	// RMI registry URL made of "//host:port/" and the name the storage server is bound under.
 	serverConnectionString = sb.toString();

	try {
	    storage = 
	        (SessionStorage)Naming.lookup(serverConnectionString);
	    if (bReadonly) {
		System.out.println("Connected to backup server " + serverName +
				   " (read only)");
	    }
	    else {
		System.out.println("Connected to backup server " + serverName);
	    }
	} catch (Exception e) {
	    storage = null;
	    connectionTried = System.currentTimeMillis();
	    System.out.println("Backup server " + serverName +
	               " is not accessible at this time (will retry)");
	}
    }

    /**
     * Returns true when a stub is held. Within RETRY_PERIOD of the last failure it returns false
     * without reconnecting, and warns if no manager in mgrs holds storage. Example: after a
     * failure at 1,000,000 ms, no lookup is tried before 1,120,000. After that a fresh
     * Naming.lookup is attempted.
     */
    boolean checkStorage() {
	if (storage!=null) {
	    return true;
	}
	// Not tried again within the retry period; warn if all are down
	if (connectionTried!=0 &&
	    connectionTried+RETRY_PERIOD>System.currentTimeMillis()) {
	    // Check to see if all are down
	    for (int i = 0; i < mgrs.length; i++) {
		// Any live manager is enough to suppress the warning.
		if (mgrs[i].storage!=null) return false;
	    }
	    System.out.println(
	    "*** Warning:  No cluster backup servers are available ***");
	    return false;
	}
	try {
	    System.out.println("Retrying connection to " + serverName);
	    storage = 
	        (SessionStorage)Naming.lookup(serverConnectionString);	
            if (bReadonly) {
		System.out.println("Connected to backup server " + serverName +
				   " (read only)");
	    }
	    else {
		System.out.println("Connected to session backup server " + 
				   serverName);
	    }
	    return true;
	} catch (Exception e) {
	    storage = null;
	    connectionTried = System.currentTimeMillis();
	    System.out.println("Backup server " + serverName +
			       " is not accessible");
    	}
	return false;
    }

    /**
     * Fetches the stored bytes for id and generation, then deserializes them with Session.In over
     * a SessionDeserialize obtained from CommData.
     */
    Session getSession(String id, int generation) {
	if (!checkStorage()) {
	    return null;
	}
	SessionBytes b;
	try {
	    b = storage.get(id, generation);
	} catch (Exception e) {
	    // Drops the stub without updating connectionTried, so the next checkStorage may reconnect
	    // at once if the last failure is older than the retry period.
	    storage = null;
	    return null;
	}

	if (b == null) {
	    return null;
	}
	SessionDeserialize sd = CommData.getSessionDeserialize();
	sd.init(b.getBytes(), 
		b.getLength());

	try {
            ObjectInputStream os = new Session.In(sd);
	    Session rc = (Session)os.readObject();
	    os.close();
	    return rc;
	} catch (StreamCorruptedException e) {
	    System.out.println("*** Error in reading session: " +
			       e.toString());
	    System.out.println("*** Data is not correctly de-serializable ***");
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Corrupt or unreadable data yields null, the same as a missing session.
	return null;
    }

    /**
     * Deletes on the backup first, ignoring any error there, and then on this server; a failure on
     * this server marks it down.
     */
    public void deleteSession(String id) {
	if (backup!=null) {
	    try {
		if (backup.checkStorage()) {
		    backup.storage.delete(id);
		}
	    } catch (Exception e) {
		// Ignore all errors for backup
	    }
	}
	if (!checkStorage()) {
	    return;
	}
	try {
	    storage.delete(id);
	} catch (Exception e) {
            storage = null;
          connectionTried = System.currentTimeMillis();
	  System.out.println("Backup server " + serverName +
			       " is not accessible");
	}
    }

    public boolean saveSession(Session sess) {

	// When this server is down but has a backup, the save goes on so that at least the backup can
	// store a copy.
	if (!checkStorage()) {
	    if (backup!=null) {
		// OK, we will try just one backup;
	    }
	    else {
		return false;
	    }
	}

	SessionSerialize s = CommData.getSessionSerialize();

	s.init();
        try {
            ObjectOutputStream os = new Session.Out(s);
            try {
                os.writeObject(sess);
            } catch (NotSerializableException e) {
                System.out.println("Error in backing up session: " +
                                   e.toString());

                // Nothing is sent to any server for a session that cannot be serialized.
                sess.setNotWritable();
		return false;
            }
            os.close();

	    // Wraps the serialized buffer and its size for transfer.
	    SessionBytes b = CommData.getSessionBytes();
	    b.setBytes(s.getBytes(),
		       s.getSize());

	    boolean backupSaved = false;
	    if (backup!=null) {
		try {
		// Errors from the backup do not reset storage
		backup.storage.put(sess.id, 
				   sess.generation, 
				   b, 
				   sess.inactiveInterval * 1000L);
		backupSaved = true;
		} catch (Exception e) {
		    // Ignore all errors for backup
		}
	    }

	    // storage is null here only when checkStorage failed on entry, so the result depends on
	    // the backup alone.
	    if (storage==null) {
		return backupSaved;
	    }

	    try {
                storage.put(sess.id, 
			    sess.generation, 
			    b, 
			    sess.inactiveInterval * 1000L);
		// Success on this server returns true whatever happened on the backup.
		return true;
	    } catch (Exception e2) {
		// A failed put marks this server down and starts its retry period.
		storage = null;
		connectionTried = System.currentTimeMillis();
		System.out.println("Backup server " + serverName +
				       " is not accessible");
	    }
	    return false;

	} catch (Exception e) {
  	    return false;
	}
    }

    public String getServerId() {
        return serverId;
    }    

    /**
     * Rotates the start index: with 3 managers, successive calls return 1, 2, 0, 1 and so on. A
     * single manager always gives 0.
     */
    static int getStartingIndex() {
	if (nMgrs==1) {
	    return 0;
	}
	turn++;
	turn = turn % nMgrs;
	return (turn%nMgrs);
    }

    /**
     * Scans all managers from the rotating start and returns the first whose storage is reachable.
     * When bWritable is true, read-only servers are skipped. Returns null, and may print a
     * throttled warning, if none qualifies.
     */
    public static LiveSessionManager getSessionManager(boolean bWritable) {

	int startIndex = getStartingIndex();
	LiveSessionManager mgr = null;
	for (int i = 0; i < nMgrs; i++) {
	    // The modulo wraps the scan: starting at 2 of 3 visits 2, 0, 1.
	    mgr = mgrs[(startIndex+i)%nMgrs];
	    if (bWritable) {
		if (mgr.bReadonly) continue;
	    }
	    if (mgr.checkStorage()) {
		return mgr;
	    }
	}
	// Warn the user, at most once per WARN_RETRY_TIME
	if (warnTime==0 || 
	    warnTime + WARN_RETRY_TIME < System.currentTimeMillis()) {
	    warnTime = System.currentTimeMillis();
	    if (bWritable) {
		System.out.println(
	"** WARNING ** No cluster session backup servers are available for writing **");
	    }
	    else {
		System.out.println(
	"** WARNING ** No cluster session backup servers are available **");
	    }
	}
	return null;
    }

    /**
     * Finds the owning server by serverId suffix; if that server is unreachable it returns null
     * without trying any other manager.
     */
    public static LiveSessionManager getSessionManager(String sessionId) {
	for (int i = 0; i < nMgrs; i++) {
	    LiveSessionManager mgr = mgrs[i];
	    if (sessionId.endsWith(mgr.serverId)) {
		if (mgr.checkStorage()) {
		    return mgr;
		}
		break;
	    }
	}
	return null;
    }

    /**
     * Same suffix match as above but with no connection check, so an unreachable owner is still
     * returned.
     */
    public static LiveSessionManager lookupSessionManagerById(String id) {
	for (int i = 0; i < nMgrs; i++) {
	    LiveSessionManager mgr = mgrs[i];
	    if (id.endsWith(mgr.serverId)) {
		return mgr;
	    }
	}
	return null;
    }

    /**
     * True when "host:port" or the configured server name equals one of the read-only entries,
     * ignoring case.
     */
    static boolean isServerReadonly(String serverName,
			     String serverHost,
			     int port,
			     String validServerNames[]) {
	if (validServerNames==null) {
	    return false;
	}
	String sn = serverHost + ":" + port;
	for (int i = 0; i < validServerNames.length; i++) {
	    if (sn.equalsIgnoreCase(validServerNames[i]) ||
		serverName.equalsIgnoreCase(validServerNames[i])) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Looks up the owner by suffix and asks it first. Without the smart balancer, a version other
     * than -1 is reduced by one before the lookup, so version 5 asks storage for generation 4. In
     * that mode, if the owner has nothing, the managers reached through backup are tried in turn.
     */
    public static Session findSession(String fullSID, int fullVersion) {
	Session sess = null;
	LiveSessionManager mgr = lookupSessionManagerById(fullSID);
	if (!smartBalancer && fullVersion!=-1) {
	    fullVersion--;
	}
	if (mgr!=null && mgr.checkStorage()) {
	    sess = mgr.getSession(fullSID,
				  fullVersion);
        }
	if (sess!=null) {
	    sess.mgr = mgr;
	    return sess;
	}
	if (smartBalancer) {
	    // Do not do any backup lookup for the smart balancer
	    return null;
	}
	// Try the backup servers in turn until we are back at the start
	if (mgr!=null) {
	    LiveSessionManager first = mgr;
 	    mgr = mgr.backup; 
	    // The walk stops on returning to the owner or on a null link; in the ring init builds, it
	    // visits each other manager once.
	    while (mgr!=null && mgr!=first) {
	        if (mgr.checkStorage()) {
		    sess =
		        mgr.getSession(
		            fullSID, 
			    fullVersion);
		    if (sess!=null) {
			sess.mgr = mgr;
			return sess;
		    }
		}
		mgr = mgr.backup;
		if (mgr==null) break;
	    }
	}
	return null;
    }

    /**
     * Exits with status 0 when no hosts are configured or a read-only entry names an unknown
     * server. Exits with status 1 when every server is read-only.
     */
    public static void init(ServerConfig serverConfig, 
			    ClusterConfig clusterConfig) {

	String serverHosts[] = clusterConfig.getServerHosts();
	if (serverHosts==null || serverHosts.length==0) {
	    System.out.println("No servers specified for server-based cluster backup");
	    ServerMain.exit(0);
	}
	int serverPorts[] = clusterConfig.getServerPorts();
	String serverNames[] = clusterConfig.getServerNames();
	String readonly[]   =
	    serverConfig.getParameters().lookupAll("backup.readonly");

	String lbType = 
	    clusterConfig.getParameters().lookup("loadBalancer.type");

	// The comparison ignores case, so "SMART" also selects the smart balancer.
	smartBalancer = lbType.equalsIgnoreCase("smart");

	// Validate names
	if (readonly!=null) {
	    for (int i = 0; i < readonly.length; i++) {
		boolean bFound = false;
	        for (int j = 0; j < serverHosts.length; j++) {
		    if (readonly[i].equalsIgnoreCase(serverHosts[j] + ":" + 
						     serverPorts[j]) || 
			readonly[i].equalsIgnoreCase(serverNames[j]) ) {
			bFound=true;
			break;
		    }
		}
		if (!bFound) {
		    System.out.println(
			"backup.readonly: unknown cluster backup server " +
			readonly[i]);
		    System.out.println("Valid values are:");
		    for (int j = 0; j < serverHosts.length; j++) {
			System.out.println("\t" + serverHosts[j] + ":" + 
						     serverPorts[j]);
		    }
		    ServerMain.exit(0);
		}
	    }
	}

	// serverHosts, serverPorts and serverNames are read by the same index, so the arrays are
	// expected to line up.
	nMgrs = serverHosts.length;
	mgrs = new LiveSessionManager[nMgrs];
	int nWritable = 0;
	for (int i = 0; i < nMgrs; i++) {
	    String serverHost = serverHosts[i];
	    int port = serverPorts[i];
	    boolean mgrReadonly = 
	        isServerReadonly(serverNames[i],
				 serverHost, 
			         port, 
			         readonly);
	    // Each constructor tries to connect right away; an unreachable server is only logged and
	    // retried later.
	    mgrs[i] =
	        new LiveSessionManager(serverHost, port, mgrReadonly);
	    if (!mgrReadonly) nWritable++;
	}

	if (nWritable==0) {
	    System.out.println(
		"Configuratin Error:  No writable cluster session backup " +
		"is available");
	    ServerMain.exit(1);
	}

	// With 3 managers the ring is 0→1, 1→2, 2→0; a single manager gets no backup.
	if (nMgrs>1 && !smartBalancer) {
	    for (int i = 0; i < nMgrs-1; i++) {
	    	mgrs[i].backup = mgrs[i+1];
	    }
	    mgrs[nMgrs-1].backup = mgrs[0];
        }

	// Copies the balancer mode into Session as well.
	Session.smartBalancer = smartBalancer;
    }
}
