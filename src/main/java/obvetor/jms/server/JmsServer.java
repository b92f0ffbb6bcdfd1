/*
 * Runs a clustered message server that accepts socket connections, keeps each destination's
 * delivery state in a relational database through JDBC, and coordinates with peer servers. A pool
 * of worker threads each loop on accept, read a one-byte connection type, and dispatch to a naming
 * listing, a client command loop, a long-lived peer link, or a one-shot peer contact; cleanup
 * resets each worker's instance fields so the object can serve its next connection. All threads
 * share static state: the tables array and tableMap of known destinations, the peerServers map,
 * the serverSignature that identifies this server, and the localLoad counter. Database counters
 * are advanced with compare-and-set UPDATE loops so several servers can share one database.
 * Startup goes through start, which binds the socket, opens the connection, calls initialize and
 * spawns workers, then loops on periodic refresh.
 */
package obvetor.jms.server;

import obvetor.cluster.ClusterConfig;
import obvetor.jms.MessageBase;
import obvetor.jms.main.JmsConfig;
import obvetor.jms.main.JmsMain;
import obvetor.server.ServerMain;
import obvetor.server.common.Validation;
import obvetor.server.utils.AdminServer;
import obvetor.server.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instance fields belong to the connection this worker is currently handling. messageLock guards
 * stopped and the pending list, and writeLock keeps each multi-field frame on output from
 * interleaving with frames written by other threads.
 */
public class JmsServer implements Runnable {
	static Connection dbms;              // Connection to DBMS.
	static int serverId;
	/**
	 * Seven bytes: a flag byte (1 when peers may be contacted, 0 for loopback or unspecified
	 * addresses), four IPv4 address bytes, then the port's high and low bytes. For a server
	 * without a usable address, bytes 3 and 4 hold the server id instead.
	 */
	static byte[] serverSignature = new byte[7];
	/**
	 * Dotted decimal text of serverSignature built by PeerServer.encode; it is sent to peers to
	 * identify this server and is the key they store it under.
	 */
	static String serverCode;
	static ServerSocket ssock;
	DataInputStream input;		// Input from socket.
	DataOutputStream output;	// Output to socket.
	OutputStream sockout;		// Output
	/**
	 * Reused for every message that readMessage decodes on this connection, so the next 'M'
	 * command overwrites its contents.
	 */
	MessageBase msg = new MessageBase();
	/**
	 * Head and, with msglast, tail of a FIFO of messages held back while delivery is stopped;
	 * guarded by messageLock and drained by startMessageDelivery.
	 */
	MessageList msglist = null;
	MessageList msglast = null;
	Object messageLock = new Object();
	Object writeLock = new Object();
	static Object refreshSync = new Object();
	/**
	 * Delivery starts stopped, so messages passed to writeMessage are queued until the client
	 * sends 'S'.
	 */
	boolean stopped = true;
	static boolean listenToAllAddrs = false;
	static boolean evaluationTrialExpired = false;
	String id;

	/**
	 * Set only on workers created by contactPeerServer; when non-null, run connects out to this
	 * peer instead of accepting sockets.
	 */
	PeerServer peerClient = null; 
	
	/**
	 * Slots for this connection's asynchronous readers. A slot index is sent to the client and set
	 * back to null by removeSender, so later readers reuse the first free slot.
	 */
	Vector senders = null;
	/**
	 * Temporary destination ids created on this connection; clientCleanup deletes them when it
	 * ends.
	 */
	Vector tmpids = null;
	String clientId = null;

	String remoteHost = null;
	/**
	 * Subtracted from localLoad in one step by cleanup, so readers still open at disconnect leave
	 * no load behind.
	 */
	int readerLoad = 0;	// load added by this client's readers
	
	/**
	 * Indexed directly by destination id. addNewTable grows it and only ever replaces it as a
	 * whole array; slots for unknown ids are null.
	 */
	static TableInfo[] tables = null;
	/**
	 * Keyed by lower-cased destination name; holds only named destinations loaded by readTable,
	 * never temporary ones.
	 */
	static Hashtable tableMap = new Hashtable();

	/**
	 * Lower-cased client ids in use on this server process, each mapped to the worker that claimed
	 * it.
	 */
	static Hashtable clientIds = new Hashtable();

	/**
	 * Keyed by the dotted signature code of each known peer.
	 */
	static Hashtable peerServers = new Hashtable();
	static boolean clustered = true;

	public static boolean canSetLong = false;
	public static boolean hasLongVarbinary = false;

	static String localAddr = "";
	static InetAddress localIp = null;
	static int localPort;
	/**
	 * Client connections plus active asynchronous readers; sent to peers in 'L' records and to
	 * naming clients.
	 */
	static int localLoad = 0;

	/**
	 * Connection id prefix: the startup time in hex. The counter after it starts at a random value
	 * from 0 to 999; the mask keeps the random value non-negative before the modulo.
	 */
	static String serverIdBase = Long.toHexString(System.currentTimeMillis());
	static int serverIdCount = (new Random().nextInt() & 0x7FFFFFF) % 1000;
	
	static int nActiveThreads = 0;
	static Object threadCountLock = new Object();
	static Vector jmsServerList = new Vector();
	
	/**
	 * 64 workers are started at boot, and threadActivated adds workers whenever fewer than 12
	 * remain idle.
	 */
	static final int numInitialThreads = 64;
	static final int threadLowThreshold = 12;

	static int numTotalThreads = 0;

	/**
	 * Milliseconds; init overrides it from configuration given in seconds.
	 */
	static long refreshTime = 60000;
	/**
	 * Seconds. Servers whose USED heartbeat is older than this are treated as gone and their state
	 * is cleaned.
	 */
	static final int OBSOLETE_SERVER_TIME = 3600;	// 1 hour
	static long PEER_RECONNECT_TIME = 60000;
	
	/**
	 * Load reported to naming clients for peers that are not currently connected.
	 */
	static final int MAX_LOAD = 65000;
	/**
	 * Minimum milliseconds between two 'W' wakeups sent to the same peer listener entry.
	 */
	static final long MIN_WAKEUP_DELAY = 10000;

	public static final String evaluationExpiredMessage = "Blazix JMS Evaluation trial run expired.  JMS server must be stopped and restarted to continue evaluation.";

	static long senderWaitTime = 20000;

	/**
	 * Seconds, set from the ack.timeout setting.
	 */
	static int messageAckExpiration = 300;
	
	public static final int INPUT_BUFFER_SIZE = 1024;
	public static final int OUTPUT_BUFFER_SIZE = 1024;
	
	/**
	 * A recycled destination id in JMSDELTID is reused once this many seconds (86400) have passed
	 * since DELAT, or at once when DELAT is null.
	 */
	static final int tidReuseTime = 24*60*60;	// 24 hours
	
	static int maxtid = 0;
	
	static int conId = 0;
	
	
	
	/**
	 * One other server in the cluster: its address and port decoded from a signature code, its
	 * last reported load, and the streams of the live link while connected. toConnect decides
	 * which side opens the long-lived link; it is true when this server's address bytes are not
	 * greater than the peer's.
	 */
	private static class PeerServer {
		InetAddress addr;
		int port;
		String stringAddr = null;
		public int load = 0;
		boolean connected = false;
		boolean toConnect = false;  
		// a value of true means that we will connect to the other end of the socket connection
		boolean backup = false;
		
		DataInputStream input = null;
		DataOutputStream output = null;
		
		JmsServer thread = null;
		
		Object writeLock = new Object();
		
		/**
		 * Formats all seven signature bytes as unsigned decimals joined by dots; the result is the
		 * key used in peerServers. For example, port bytes 30 and 210 end the code with ".30.210".
		 */
		static String encode(byte[] signature) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 7; ++i) {
				sb.append(signature[i] & 0xFF);
				if (i < 6) {
					sb.append('.');
				}
			}
			return sb.toString();
		}
		
		/**
		 * Builds the same code form from an address and port, with flag 1. The port splits into
		 * high and low bytes: port 7890 gives 30 (7890/256) and 210 (7890%256). Only the first
		 * four address bytes are used.
		 */
		static String encode(InetAddress addr, int port) {
			byte[] addressBytes = addr.getAddress();
			
			StringBuffer sb = new StringBuffer("1.");
			for (int i = 0; i < 4; ++i) {
				sb.append(addressBytes[i] & 0xFF);
				sb.append('.');
			}
			sb.append(port / 256);
			sb.append('.');
			sb.append(port % 256);
			return sb.toString();
		}

		/**
		 * Parses a code back into signature bytes, address text and port, where port = high*256 +
		 * low, so 30 and 210 give 7890. A flag of 0 leaves addr null so no connection is ever
		 * attempted; an unresolvable host does the same. A malformed code throws from the
		 * tokenizer or parser, and refreshTables catches that.
		 */
		PeerServer(String code) {
			byte[] signature = new byte[7];
			StringTokenizer st = new StringTokenizer(code, ".");
			signature[0] = Byte.parseByte(st.nextToken());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 4; ++i) {
				String addressSegment = st.nextToken();
				sb.append(addressSegment);
				if (i < 3) {
					sb.append('.');
				}
				signature[i+1] = (byte)(Integer.parseInt(addressSegment) & 255);
			}
			stringAddr = sb.toString();
			int segment = Integer.parseInt(st.nextToken());
			signature[5] = (byte)(segment & 255);
			int segment2 = Integer.parseInt(st.nextToken());
			signature[6] = (byte)(segment2 & 255);
			port = segment * 256 + segment2;
			if (signature[0] == 0) {
				this.addr = null;
			}
			else {
				try {
					this.addr = InetAddress.getByName(stringAddr);
				}
				catch (UnknownHostException uhe) {
					this.addr = null;
				}
			}
			
			// The comparison runs from this server's side, so the two ends of a pair normally
			// disagree and only one of them opens the link.
			if (compareSignatures(serverSignature, signature)) {
				toConnect = true;
			}
			else {
				toConnect = false;
			}
		}
		
		/**
		 * Registers this peer under code, replacing any earlier entry. The replaced entry's
		 * streams are closed, so a thread blocked reading them in peerLoop gets an IOException and
		 * ends.
		 */
		void insert(String code) {
			PeerServer old = (PeerServer)peerServers.put(code, this);
			if (old != null) {
				if (old.input != null) {
					try {
						old.input.close();
					}
					catch (Throwable t) {}
				}
				if (old.output != null) {
					try {
						old.output.close();
					}
					catch (Throwable t) {}
				}
			}
		}
	}
	
	/**
	 * Circular doubly linked list of ListenerData with top as its entry point; a single node
	 * points to itself. add inserts just after top, and remove moves top to the next node when top
	 * itself is removed.
	 */
	private static class ListenerLink {
		ListenerData top = null;
		
		synchronized void add(ListenerData ld) {
			if (top == null) {
				top = ld;
				ld.prev = ld;
				ld.next = ld;
			}
			else {
				ld.next = top.next;
				ld.prev = top;
				top.next.prev = ld;
				top.next = ld;
			}
		}
		
		synchronized void remove(ListenerData ld) {
			// A self-linked node is the only member. It is removed by clearing top only if it
			// really is top; otherwise the list is left untouched.
			if (ld.next == ld) {
				if (top == ld) {
					top = null;
				}
			}
			else {
				ld.prev.next = ld.next;
				ld.next.prev = ld.prev;
				if (top == ld) {
					top = ld.next;
				}
			}
		}
		
		boolean isEmpty() {
			return top == null;
		}
	}

	/**
	 * Node of a ListenerLink. server is set when the entry stands for a peer with readers on the
	 * destination, sender when it stands for a local reader. lastWakeup throttles 'W' notices to
	 * the peer.
	 */
	private class ListenerData {
		ListenerData prev;
		ListenerData next;
		
		PeerServer server;
		long lastWakeup;
		MessageSender sender;
	}

	/**
	 * Overrides onRunExpiration of Validation. It sets evaluationTrialExpired, which makes
	 * addMessageReader, readMessage and stopMessageDelivery refuse with the expiry message, and it
	 * calls expired on every worker registered by initiate. An exception from one worker does not
	 * stop the rest.
	 */
	private static class JmsValidation extends Validation {
		public JmsValidation(String p) {
			super(p);
		}

		public void onRunExpiration() {
			System.out.println("****************************************************");
			System.out.println("*** This Blazix JMS Server is an evaluation version.");
			System.out.println("*** This trial run has now expired.");
			System.out.println("*** The server must now be stopped and restarted.");
			System.out.println("****************************************************");
			evaluationTrialExpired = true;
			for (int i = 0; i < jmsServerList.size(); ++i) {
				try {
					JmsServer jmsServer = (JmsServer)jmsServerList.elementAt(i);
					if (jmsServer != null) {
						jmsServer.expired();
					}
				}
				catch (Exception e) {}
			}
		}
	}

	
	/**
	 * Builds a connection id from the startup-time prefix, this server's id and a hex counter;
	 * synchronized so two workers never get the same counter value. A counter of 255, for example,
	 * gives the suffix "ff".
	 */
	static synchronized String getId() {
    	return new StringBuffer().append(serverIdBase).append(".").append(serverId).append(".").append(Integer.toHexString(serverIdCount++)).toString();
	}
	
	/**
	 * Sequential consumer ids shared by all connections, starting at 1.
	 */
	static synchronized int getConid() {
		conId++;
		return conId;
	}
	
	

	/**
	 * Runs on a worker created for a peer with toConnect set. It retries every PEER_RECONNECT_TIME
	 * until the connection succeeds, announces itself with 'S' and serverCode, then runs peerLoop
	 * until the link fails. A null address returns at once. After a failure the thread ends, and
	 * refreshTables starts a new one through contactPeerServer while the peer is marked
	 * disconnected.
	 */
	void runPeerProtocol() {
		if (peerClient.addr == null) { return; }
		Socket profile = null;
		for(;;) {
			try {
				profile = new Socket(peerClient.addr, peerClient.port);
				
		    	input = new DataInputStream(new BufferedInputStream(profile.getInputStream(), INPUT_BUFFER_SIZE));
		    	output = new DataOutputStream(new BufferedOutputStream(profile.getOutputStream(), OUTPUT_BUFFER_SIZE));
				// The other side's runProtocol sees 'S' and serves its own peerLoop over this
				// socket.
				output.writeByte('S');
				output.writeUTF(serverCode);
				output.flush();
				break;
			}
			catch (Exception e1) {
				if (profile != null) {
					try {
						profile.close();
					}
					catch (Throwable t) {}
					profile = null;
				}
				try {
					Thread.sleep(PEER_RECONNECT_TIME);
				}
				catch (Exception e) {}
				continue;
			}
		}
		
		peerClient.connected = true;
		peerClient.input = input;
		peerClient.output = output;
		try {
			peerLoop(peerClient);
		}
		catch (IOException ie) {
			try {
				peerClient.input.close();
			}
			catch (Throwable t) {}
			try {
				peerClient.output.close();
			}
			catch (Throwable t) {}
			try {
				profile.close();
			}
			catch (Throwable t) {}
		}
		return;
	}
	
	/**
	 * Handles one accepted socket: assigns a fresh connection id, wraps the streams in buffered
	 * data streams, and picks the protocol from the first byte. Returns when the chosen handler
	 * returns or throws; run then calls cleanup.
	 */
	void runProtocol(Socket profile) throws IOException, SQLException {
		id = getId();
		sockout = profile.getOutputStream();
    	output = new DataOutputStream(new BufferedOutputStream(sockout, OUTPUT_BUFFER_SIZE));
    	input = new DataInputStream(new BufferedInputStream(profile.getInputStream(), INPUT_BUFFER_SIZE));
    	
		int type = input.readByte();
		switch (type) {
			case 'J':	//jndi
				processJndi();
				break;
			case 'S':	// server
				processServer();
				break;
			case 'T':	// check location
				checkServer();
				break;
			// 'C' falls into the empty default after processClient returns. Any other first byte
			// ends the connection without a reply.
			case 'C':
				processClient(profile);
			default:
				break;
		}
	}
	
	/**
	 * A null string goes out as an empty UTF string, since writeUTF rejects null.
	 */
	void writeString(String str) throws IOException {
		if (str == null) {
			output.writeUTF("");
		}
		else {
			output.writeUTF(str);
		}
	}
	
	/**
	 * Answers a naming request with one 'T' record per named destination (type, name, id), one 'S'
	 * record per known peer (address text, port, load), an 'S' record for this server, and a
	 * closing 'E'. Peers that are not connected are reported with MAX_LOAD.
	 */
	void processJndi() throws IOException {

		synchronized (writeLock) {

			// add tables

			for (Enumeration en = tableMap.elements(); en.hasMoreElements(); ) {
				TableInfo ti = (TableInfo)en.nextElement();
				output.writeByte('T');
				output.writeByte(ti.ttype);
				writeString(ti.name);
				output.writeInt(ti.tid);
			}

			// add peer servers

			for (Enumeration en = peerServers.elements(); en.hasMoreElements(); ) {
				PeerServer ps = (PeerServer)en.nextElement();
				output.writeByte('S');
				output.writeUTF(ps.stringAddr);
				output.writeInt(ps.port);
				if (!ps.connected) {
					output.writeInt(MAX_LOAD);
				}
				else {
					output.writeInt(ps.load);
				}
			}
			
			// add local server

			output.writeByte('S');
			output.writeUTF(localAddr);
			output.writeInt(localPort);
			output.writeInt(localLoad);
			
			output.writeByte('E');
		}
		output.flush();
	}
	
	/**
	 * One-shot contact from a server whose signature makes it the non-initiating side. A new code
	 * is registered and contacted, which from this side normally means opening the long-lived link
	 * back to it. Known peers are ignored here, since refreshTables contacts disconnected ones.
	 */
	void checkServer() throws IOException {

		String code = input.readUTF();
		
		PeerServer peer = (PeerServer)peerServers.get(code);
		if (peer == null) {
			peer = new PeerServer(code);
			peer.insert(code);
			contactPeerServer(peer);
		}
	}
	
	/**
	 * Inbound long-lived link from a peer. Registers the peer if it is new, marks it connected
	 * with load reset to 0 and its streams pointing at this socket, then serves peerLoop on this
	 * worker thread until the link fails.
	 */
	void processServer() throws IOException {

		String code = input.readUTF();
		PeerServer peer = (PeerServer)peerServers.get(code);
		if (peer == null) {
			peer = new PeerServer(code);
			peer.insert(code);
		}
		peer.connected = true;
		peer.load = 0;
		peer.input = input;
		peer.output = output;
		peerLoop(peer);
	}
	
	/**
	 * Runs the link with one peer. First, under the peer's write lock, it announces every
	 * destination id that has local readers ('T' id) and this server's load ('L'), so the peer can
	 * forward wakeups for those ids. Then it reads records forever: 'L' sets the load, 'T' and 'R'
	 * add or remove the peer as a listener of a destination, and 'W' wakes local readers of a
	 * destination. Other bytes are skipped without reading a payload.
	 */
	void peerLoop(PeerServer peer) throws IOException {

		peer.input = input;
		peer.output = output;
		peer.connected = true;

		try {

			synchronized (peer.writeLock) {

				// send table information to peer

				int i;
				TableInfo ti;
				for (i = 0; tables != null && i < tables.length; ++i) {
					ti = tables[i];
					// Only destinations with a non-empty local listener list are announced; the
					// peer would have nothing to wake for the others.
					if (ti != null && !((ListenerLink)ti.listenerLink).isEmpty()) {
						peer.output.writeByte('T');
						peer.output.writeInt(i);
					}
				}
				peer.output.writeByte('L');
				peer.output.writeInt(localLoad);
			}
			peer.output.flush();

			for (;;) {
				int n;
				int c = input.readByte();
				switch (c) {

				case 'L':
					peer.load = input.readInt();
					break;

				case 'T':
					n = input.readInt();
					addListener(n, peer);
					break;

				case 'R':
					n = input.readInt();
					removePeerListener(n, peer);
					break;

				case 'W':
					n = input.readInt();
					// false keeps the wakeup local, so it is not forwarded back to peers and
					// cannot echo between servers.
					wakeupListeners(n, false);
					break;
				}
			}
		}
		finally {
			// Runs on any exit, including end of stream. The peer is marked disconnected so
			// writers skip it and refreshTables may reconnect, and it is dropped from every
			// destination's peer list.
			peer.connected = false;
			removeListeners(peer);
		}
	}
	
	/**
	 * Serves one client connection. It counts the access, raises localLoad by one, reads a user
	 * name and password, sends back the connection id and this server's id, and prepares the
	 * per-connection index statements. It then dispatches one command byte at a time until the
	 * stream fails; unknown bytes are ignored. The finally block undoes the load and removes
	 * temporary destinations created by this connection before closing the statements.
	 */
	void processClient(Socket profile) throws IOException, SQLException {
		AdminServer.countAccess();
		
		remoteHost = getHostNamestring(profile);
		if (remoteHost != null && !remoteHost.equals("")) {
			System.out.println("New client: " + remoteHost);
		}
		
		ServerData srvData = null;
		try {

			// increment local load

			synchronized (localAddr) {
				++localLoad;
			}
			
			String username = input.readUTF();
			String passwd = input.readUTF();
			
			srvData = new ServerData();
			
			writeString(id);
			output.writeInt(serverId);
			output.flush();
			
			// prepare index id statements
			
			srvData.getIdStmt =
				dbms.prepareStatement("SELECT NEXTINDEX,MAXMSGSIZE FROM JMSINDEXTABLE WHERE TID=?");
			// getIdStmt reads a destination's next index and size limit. lockIdStmt advances
			// NEXTINDEX only while it still holds the value that was read, which is how
			// readMessage claims an index without a database lock.
			srvData.lockIdStmt =
				dbms.prepareStatement("UPDATE JMSINDEXTABLE SET NEXTINDEX=? WHERE NEXTINDEX=? AND TID=?");
			srvData.generalStatement = dbms.createStatement();
			
			for (;;) {
				int c = input.readByte();
				switch (c) {
					case 'A':
						readAck(srvData);
						break;
					case 'B':
						deleteSubscriber(srvData);
						break;
					case 'D':
						headerCheck();
						break;
					case 'I':
						processClientId();
						break;
					case 'L':
						lookupDestination();
						break;
					case 'M':
						readMessage(srvData);
						break;
					case 'P':
						sendTempId(srvData);
						break;
					case 'Q':
						deleteTemporaryQueue(srvData);
						break;
					case 'R':
						addMessageReader(srvData);
						break;
					case 'S':
						startMessageDelivery();
						break;
					case 't':
						acquireTempIds(srvData);
						break;
					case 'T':
						stopMessageDelivery();
						break;
					case 'U':
						removeMessageReader();
						break;
					case 'W':
						processMessageWriter(srvData);
						break;
				}
			}
		}
		finally {
			synchronized (localAddr) {
				--localLoad;
			}
			
			if (srvData != null) {
				clientCleanup(srvData);
				srvData.close();
			}
		}
	}

	/**
	 * Sends a bare 'X' frame, written under writeLock so it cannot split another frame.
	 */
	void writeExpired() throws IOException {

		synchronized (writeLock) {
			output.writeByte('X');
		}
		output.flush();
	}
	
	/**
	 * Delivers a message for consumer conid. While delivery is stopped, a copy made by
	 * MessageBase.duplicate is appended to the pending list in arrival order; otherwise it is
	 * written at once as 'M', consumer id, message index and body. Holding messageLock on both
	 * paths keeps a message from being written directly while startMessageDelivery is still
	 * draining older ones.
	 */
	void writeMessage(int conid, MessageBase msg) throws IOException {

		synchronized (messageLock) {
			if (stopped) {

				MessageList ml = new MessageList();
				ml.next = null;
				ml.index = conid;
				ml.msg = MessageBase.duplicate(msg);
				if (msglist == null) {
					msglist = ml;
				}
				else {
					msglast.next = ml;
				}
				msglast = ml;
			}
			else {

				synchronized (writeLock) {
					output.writeByte('M');
					output.writeInt(conid);
					output.writeInt(msg.messageIndex);
					msg.writeMessage(output);
				}
				output.flush();
			}
		}
	}

	/**
	 * Removes a durable subscription of this connection's client id: reads the subscription name
	 * and request index, then deletes the matching JMSSUBS rows. With no client id, no matching
	 * row or an SQL error, the client gets an 'F' reply.
	 */
	void deleteSubscriber(ServerData srvData) throws IOException {

		String subid = input.readUTF();
		int sindex = input.readInt();
		
		if (clientId == null || clientId.equals("")) {
			sendResponse(sindex, 'F', "No client ID has been specified");
			return;
		}

		try {
			PreparedStatement updateStmt = dbms.prepareStatement("DELETE FROM JMSSUBS WHERE SUBSCRIBER=? AND SUBSCRIPTION=?");
			updateStmt.setString(1, clientId);
			updateStmt.setString(2, subid);
			int status = updateStmt.executeUpdate();
			updateStmt.close();
			if (status == 0) {
				sendResponse(sindex, 'F', "Subscription not found");
			}
			else {
				sendResponse(sindex);
			}
		}
		catch (SQLException e) {
			sendResponse(sindex, 'F', "SQL Error: " + e.toString());
		}
	}
	
	

	/**
	 * Allocates a destination id. A recycled id from JMSDELTID is preferred when DELAT is null or
	 * at least tidReuseTime seconds old; otherwise NEXT_TID in JMSMAIN is advanced with a
	 * compare-and-set UPDATE, retried until this server wins. Example: NEXT_TID reads 42, and the
	 * UPDATE sets 43 only where it is still 42; if another server got there first, no row changes
	 * and the loop reads again. Throws if the NEXT_TID row is missing.
	 */
	int getNewTableId(Statement generalStmt) throws SQLException {

		int newid = -1;
		
		int currentTime = (int)(System.currentTimeMillis()/1000);
		ResultSet rs = generalStmt.executeQuery("SELECT TID FROM JMSDELTID WHERE (DELAT IS NULL) OR (DELAT < " + (currentTime-tidReuseTime) + ")");
		// Only the first recyclable row is tried. If another server deleted it first, status is 0
		// and the counter path is used instead of trying the next row.
		if (rs.next()) {
			newid = rs.getInt(1);
			// to avoid losing needed ids in case of multiple server instances accessing the same database
			// we only get the id if we succeed in removing it from the database
			int status = generalStmt.executeUpdate("DELETE FROM JMSDELTID WHERE TID=" + newid);
			if (status == 0) {
				newid = -1;
			}
		}
		rs.close();
		if (newid == -1) {
			for (;;) {
				rs = generalStmt.executeQuery("SELECT PROPVAL FROM JMSMAIN WHERE PROPNAME='NEXT_TID'");
				if (!rs.next()) {
					rs.close();
					throw new SQLException("JMS database corrupted (no tableid)");
				}
				newid = rs.getInt(1);
				rs.close();
				// the following must come after the above test to update JMSMAIN properly
				
				int t = generalStmt.executeUpdate("UPDATE JMSMAIN SET PROPVAL=" + (newid + 1) + " WHERE PROPNAME='NEXT_TID' AND PROPVAL=" + newid);
				if (t > 0) {
					break;
				}
			}
		}
		
		return newid;

	}

	/**
	 * Deletes a temporary destination by id at the client's request; no reply is sent.
	 */
	void deleteTemporaryQueue(ServerData srvData) throws IOException {

		int tid = input.readInt();		// tid
		deleteTemporaryDestination(srvData.generalStatement, tid);
	}

/**
 * Creates a temporary destination of the requested type. It allocates an id, records it in tmpids,
 * registers it in JMSDSTTMPID with the creation time and this server's id, adds an index row
 * starting at NEXTINDEX 1 with a 4096-byte limit, and installs an in-memory TableInfo under that
 * id. Replies 'R', request index, 'R', the id and the creation time; an SQL error gives an 'F'
 * reply instead.
 */
void sendTempId(ServerData srvData) throws IOException {

		byte ttype = input.readByte();
		int sindex = input.readInt();
		int tid = -1;
		
		int created_at;
		try {
			tid = getNewTableId(srvData.generalStatement);

			// add to temporary id vector

			if (tmpids == null) {
				tmpids = new Vector();
			}
			// Recorded before the inserts, so clientCleanup still deletes and recycles an id whose
			// inserts fail.
			tmpids.addElement(new Integer(tid));

			// add to JMSDSTTMPID

			created_at = (int)(System.currentTimeMillis()/1000);

			int status = srvData.generalStatement.executeUpdate("INSERT INTO JMSDSTTMPID (TMPTID,TTYPE,CREATED_AT,CREATED_BY) VALUES (" + tid + "," + ttype + "," + created_at + "," + serverId + ")");

			// add to JMSINDEXTABLE

			status = srvData.generalStatement.executeUpdate("INSERT INTO JMSINDEXTABLE (TID,TTYPE,TNAME,NEXTINDEX,MAXMSGSIZE) VALUES (" + tid + "," + ttype + ",'<TEMP>',1,4096)");

			// add to local memory

			TableInfo ti = new TableInfo(tid, ttype, "", "JMSDSTTMP");
			ti.propNames = null;
			ti.propTypes = null;
			// Clients carry this creation time with the destination. readMessage rejects messages
			// whose time differs, which catches a destination id that has since been recycled.
			ti.creationTime = created_at;
			ti.serverLink = new ListenerLink();
			ti.listenerLink = new ListenerLink();
			// Not placed in tableMap, so lookupDestination and processJndi cannot find this
			// destination by name.
			addNewTable(ti, tid);
		}
		catch (SQLException e) {
			printStackTrace(e);
			sendResponse(sindex, 'F', "SQL Error " + e.toString());
			return;
		}

		synchronized (writeLock) {
			output.writeByte('R');
			output.writeInt(sindex);
			output.writeByte('R');
			output.writeInt(tid);
			output.writeInt(created_at);
		}
		output.flush();
	}

	/**
	 * Takes over temporary destinations listed by the client by setting CREATED_BY to this
	 * server's id, so cleanupServerId for their previous server no longer deletes them. They are
	 * not added to tmpids, so the end of this connection does not delete them. A failure is logged
	 * per id and the rest continue.
	 */
	void acquireTempIds(ServerData srvData) throws IOException {

		int n = input.readInt();
		for (int i = 0; i < n; ++i) {
			int tid = input.readInt();
			try {
				srvData.generalStatement.executeUpdate("UPDATE JMSDSTTMPID SET CREATED_BY=" + serverId + " WHERE TMPTID=" + tid);
			}
			catch (SQLException sqle) {
				printStackTrace(sqle);
			}
		}
	}

	/**
	 * Resolves a destination name case-insensitively through tableMap and replies with its id and
	 * type, or with an 'F' reply when unknown. Only names already loaded by refreshTables are
	 * found.
	 */
	void lookupDestination() throws IOException {

		String tname = input.readUTF();
		int sindex = input.readInt();
		
		TableInfo ti = (TableInfo)tableMap.get(tname.toLowerCase());
		if (ti == null) {
			sendResponse(sindex, 'F', "No such queue/topic was found");
			return;
		}

		synchronized (writeLock) {
			output.writeByte('R');
			output.writeInt(sindex);
			output.writeByte('R');
			output.writeInt(ti.tid);
			output.writeInt(ti.ttype);
		}
		output.flush();
	}
	
	/**
	 * Reads the client's version byte, product name and version code, and answers 'D' with version
	 * 1 whatever they hold. A version byte of 'Q' is mapped to 1.
	 */
	void headerCheck() throws IOException {

		int version = input.readByte();
		if (version == 'Q') {
			version = 1;
		}
		
		String productName = input.readUTF();
		
		String productVersionCode = input.readUTF();
		
		output.writeByte('D');
		output.writeByte(1);  // version 1
		output.flush();
	}

	void processMessageWriter(ServerData srvData) throws IOException {}

	/**
	 * Refreshes with a statement of its own while holding refreshSync, so it never overlaps the
	 * periodic refresh in start.
	 */
	static void refreshTables() throws SQLException {

		Statement generalStmt = dbms.createStatement();
		synchronized (refreshSync) {
			refreshTables(generalStmt);
		}
		generalStmt.close();
	}

	/**
	 * Decides whether this server initiates the link. It compares address bytes 1 to 4 in order as
	 * signed Java bytes, returning true at the first byte where this server's is lower, false
	 * where it is higher, and true when all four are equal. Ports are not compared. Because the
	 * bytes are signed, an octet of 200 (-56) counts as lower than 100.
	 */
	static boolean compareSignatures(byte[] mySig, byte[] sig) {
		
		int i;
		for (i = 1; i < 5; ++i) {
			if (mySig[i] < sig[i]) {
				return true;
			}
			else if (mySig[i] > sig[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Starts contact with a peer that is not connected and has an address. When this side
	 * initiates, a new worker thread runs runPeerProtocol; otherwise a short 'T' message carrying
	 * serverCode asks the peer to connect here, and the socket is closed at once. Does nothing
	 * when this server's own flag byte is 0. Failures are ignored, and the next refresh tries
	 * again.
	 */
	static void contactPeerServer(PeerServer peer) {

		if (serverSignature[0] == 0) { return; }

		if (!peer.connected && peer.addr != null) {
			try {
				if (peer.toConnect) {
					JmsServer jmsServer = new JmsServer();
					jmsServer.peerClient = peer;
					peer.thread = jmsServer;
					(new Thread(jmsServer)).start();
				}
				else {
					Socket profile = new Socket(peer.addr, peer.port);
					try {
						DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(profile.getOutputStream()));
						dout.writeByte('T');
						dout.writeUTF(serverCode);
						dout.flush();
						dout.close();
					}
					finally {
						profile.close();
					}
				}
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Byte-by-byte equality; both arrays must be non-null.
	 */
	static boolean signaturesEqual(byte[] x, byte[] y) {

		if (x.length != y.length) { return false; }
		for (int i = 0; i < x.length; ++i) {
			if (x[i] != y[i]) { return false; }
		}
		return true;
	}
	
	/**
	 * Syncs memory with the database. New destination ids from JMSINDEXTABLE and JMSDSTTMPID with
	 * no tables entry are collected into vectors first, because running another query on the same
	 * Statement closes the open ResultSet. JMSSERVERS rows are then scanned: this server's own row
	 * is skipped, rows whose USED is older than OBSOLETE_SERVER_TIME are queued for cleanup, rows
	 * with flag 0 are skipped, and the rest are contacted or registered. Last, stale server ids
	 * are cleaned and the new destinations are read in. Entries already in tables are never
	 * reloaded.
	 */
	static void refreshTables(Statement generalStmt) throws SQLException {

		Vector newTableIds = null;
		Vector newTempTableIds = null;
		Vector expiredServerIds = null;

		// find new index tables

		ResultSet rs = generalStmt.executeQuery("SELECT TID FROM JMSINDEXTABLE");

		while (rs.next()) {
			int n = rs.getInt(1);
			if (tables != null && n < tables.length && tables[n] != null) { continue; }

			if (newTableIds == null) {
				newTableIds = new Vector();
			}
			newTableIds.addElement(new Integer(n));

			
		}

		rs.close();
		
		// find new temp tables

		rs = generalStmt.executeQuery("SELECT TMPTID FROM JMSDSTTMPID");
		while (rs.next()) {
			int n = rs.getInt(1);
			if (tables != null && n < tables.length && tables[n] != null) { continue; }

			if (newTempTableIds == null) {
				newTempTableIds = new Vector();
			}
			newTempTableIds.addElement(new Integer(n));
		}


		// update peer servers
		
		int expirationTime = ((int)(System.currentTimeMillis()/1000)) - OBSOLETE_SERVER_TIME;
		rs = generalStmt.executeQuery("SELECT SERVERID,SERVER,USED FROM JMSSERVERS");

		int serverIdIndex = 1;
		int serverIndex = 2;
		int usedIndex = 3;
		while (rs.next()) {
			int serverId = rs.getInt(serverIdIndex);
			byte[] sig = rs.getBytes(serverIndex);
			int lastused = rs.getInt(usedIndex);
			PeerServer peer;
			
			// This server's own row is skipped before the expiry test, so it is never queued for
			// its own cleanup.
			if (signaturesEqual(sig, serverSignature)) { continue; }
			
			if (lastused < expirationTime) {

				if (expiredServerIds == null) { expiredServerIds = new Vector(); }
				expiredServerIds.addElement(new Integer(serverId));
				continue;
			}
			
			if (sig == null || sig[0] == 0) {
				// ip address is 0 - no point checking into this server
				
				continue;
			}

			String code = PeerServer.encode(sig);
			peer = (PeerServer)peerServers.get(code);
			if (peer != null) {
				if (!peer.connected) {
					contactPeerServer(peer);
				}
			}
			else {
				// A signature that does not parse as a code is skipped rather than failing the
				// whole refresh.
				try {
					peer = new PeerServer(code);
				}
				catch (Exception e) {
					continue;
				}
				peer.insert(code);
				contactPeerServer(peer);
			}
		}
		rs.close();
		
		// delete obsolete server ids

		if (expiredServerIds != null) {
			for (int i = 0 ; i < expiredServerIds.size(); ++i) {
				cleanupServerId(((Integer)expiredServerIds.elementAt(i)).intValue(), generalStmt);
			}
		}
		
		// read new destinations and queues

		if (newTableIds != null) {
			for (int i = 0 ; i < newTableIds.size(); ++i) {
				int n = ((Integer)newTableIds.elementAt(i)).intValue();
				TableInfo ti = readTable(generalStmt, n);
				if (ti == null) { continue; }
				addNewTable(ti, n);
			}
		}
		
		// read new temp queues and topics

		if (newTempTableIds != null) {
			for (int i = 0; i < newTempTableIds.size(); ++i) {
				int n = ((Integer)newTempTableIds.elementAt(i)).intValue();
				TableInfo ti = readTmpTable(generalStmt, n);
				if (ti == null) { continue; }
				addNewTable(ti, n);
			}
		}
	}

	/**
	 * Loads one temporary destination by id from JMSDSTTMPID. Returns null when the row has gone,
	 * and callers skip it.
	 */
	static TableInfo readTmpTable(Statement generalStmt, int n) throws SQLException {

		ResultSet rs = generalStmt.executeQuery("SELECT TTYPE, CREATED_AT FROM JMSDSTTMPID WHERE TMPTID = " + n);
		if (!rs.next()) {
			return null;
		}
		byte ttype = rs.getByte(1);
		int creationTime = rs.getInt(2);
		rs.close();
		TableInfo ti = new TableInfo(n, ttype, "", "JMSDSTTMP");
		ti.creationTime = creationTime;
		ti.listenerLink = new ListenerLink();
		ti.serverLink = new ListenerLink();
		return ti;
	}

	/**
	 * Stores ti at index n, growing tables to exactly n+1 slots when needed. Example: with length
	 * 5 and n 8, the new array has length 9 and slots 5 to 7 empty. The new array is filled before
	 * it is assigned, so threads reading tables see either the old array or the complete new one.
	 */
	static void addNewTable(TableInfo ti, int n) {

		// add to table map

        if (tables != null && tables.length > n) {
        	tables[n] = ti;
        }
        else {
        	// make new table map array
        	
        	TableInfo[] newTables = new TableInfo[n+1];
        	if (tables != null) {
	    		System.arraycopy(tables, 0, newTables, 0, tables.length);
	    		for (int i = tables.length; i <= n; ++i) { newTables[i] = null; }
        	}
        	else {
	    		for (int i = 0; i <= n; ++i) { newTables[i] = null; }
        	}
        	
		    newTables[n] = ti;
		    tables = newTables;
        }
	}

	/**
	 * Loads a named destination: its JMSINDEXTABLE row, then its property names and types from
	 * JMSPROPERTIES sorted by name into parallel arrays, which are null when there are none. The
	 * result gets fresh listener lists and is added to tableMap under its lower-cased name.
	 * Returns null when the row is missing.
	 */
	static TableInfo readTable(Statement generalStmt, int n) throws SQLException {

		ResultSet rs;
		// read table entry

		rs = generalStmt.executeQuery("SELECT TID, TTYPE, TNAME FROM JMSINDEXTABLE WHERE TID = " + n);
		if (!rs.next()) {
			return null;
		}
		
		TableInfo ti = new TableInfo(rs, n);
		rs.close();
		
		// read properties

		Vector propNames = null;
		Vector propTypes = null;
		// Sorting by name fixes the order getInsertStatement uses for property columns and their
		// placeholders.
		rs = generalStmt.executeQuery("SELECT PROPNAME,PROPTYPE FROM JMSPROPERTIES WHERE TID=" + n + " ORDER BY PROPNAME ASC");
		while (rs.next()) {
			if (propNames == null) { propNames = new Vector(); }
			if (propTypes == null) { propTypes = new Vector(); }
			propNames.add(rs.getString(1));
			propTypes.add(new Integer(rs.getInt(2)));
		}
		rs.close();
		
		int np;
		if (propNames == null) { np = 0; }
		else { np = propNames.size(); }
		
		if (np == 0) {
			ti.propNames = null;
			ti.propTypes = null;
		}
		else {
			ti.propNames = new String[np];
			ti.propTypes = new int[np];
			for (int i = 0; i < np; ++i) {
				ti.propNames[i] = (String)propNames.elementAt(i);
				ti.propTypes[i] = ((Integer)propTypes.elementAt(i)).intValue();
			}
		}
		ti.listenerLink = new ListenerLink();
		ti.serverLink = new ListenerLink();
		tableMap.put(ti.name.toLowerCase(), ti);
		return ti;
	}

	/**
	 * Writes a reply frame: 'R', request index, status byte, and for 'F' the error text. The frame
	 * is built under writeLock so it does not interleave with message frames from other threads;
	 * the flush comes after the lock is released.
	 */
	void sendResponse(int sindex, char status, String error) throws IOException {

		synchronized (writeLock) {
			output.writeByte('R');
			output.writeInt(sindex);
			output.writeByte(status);
			if (status == 'F') {
				writeString(error);
			}
		}
		output.flush();
	}

	void sendResponse(int sindex) throws IOException {
		sendResponse(sindex, 'S', null);
	}

	/**
	 * Validates a selector by letting the database parse it. A probe query with WHERE JMS_INDEX <
	 * 0 first checks that the destination's table is reachable; then the selector is appended as
	 * an extra AND clause and run. Either failure sends the 'F' reply itself and returns false, so
	 * the caller only has to return. Returns true when both queries run.
	 */
	boolean checkMessageSelector(ServerData srvData, int sindex, TableInfo ti, String selector) throws SQLException, IOException {

		if (srvData.generalStatement == null) {
			srvData.generalStatement = dbms.createStatement();
		}
		ResultSet rs = null;
		StringBuffer query = new StringBuffer("SELECT JMS_INDEX FROM ");
		query.append(ti.tablename);
		query.append(" WHERE JMS_INDEX < 0");

		try {
			rs = srvData.generalStatement.executeQuery(query.toString());
		}
		catch (SQLException sqlee) {

			sendResponse(sindex, 'F', "Table is not accessible");
			return false;
		}
		try {
			rs.close();
		}
		catch (Throwable t) {}

		query.append(" AND (");
		query.append(selector);
		query.append(")");

		try {
			rs = srvData.generalStatement.executeQuery(query.toString());
		}
		catch (SQLException e) {

			printStackTrace(e);
			sendResponse(sindex, 'F', "selector:" + "Invalid selector syntax");
			return false;
		}
		try {
			rs.close();
		}
		catch (Throwable t) {}

		return true;
	}

	/**
	 * Opens a reader on destination tid. After an ignored leading byte, the request carries the
	 * id, synchronous flag, subscription name, selector, prefetch count, the id of the server that
	 * last sent to it, the last index seen, and the request index. An unknown id triggers a table
	 * refresh before the request is refused. For type-1 destinations with a subscription name, the
	 * subscription is found or created in JMSSUBS and its SUBSID becomes subid2; otherwise subid2
	 * stays -1.
	 */
	void addMessageReader(ServerData srvData) throws IOException, SQLException {
        input.readByte();
		int tid = input.readInt();
		boolean synchronous = input.readBoolean();
		String subid = input.readUTF();
		String selector = input.readUTF();
		selector = selector.trim();
		int prefetchCount = input.readInt();
		int subid2 = -1;
		int lastsentby = input.readInt();
		int lastid = input.readInt();
		int sindex = input.readInt();
		
		// Checked after the whole request is read, so the stream stays aligned for the next
		// command.
		if (evaluationTrialExpired) {
			sendResponse(sindex, 'F', evaluationExpiredMessage);
			return;
		}
		if (tables == null || tid >= tables.length || tables[tid] == null) {
			refreshTables();
		}
		if (tables == null || tid >= tables.length) {
			sendResponse(sindex, 'F', "Queue/topic not found");
			return;
		}
		TableInfo ti = tables[tid];
		if (ti == null) {
			sendResponse(sindex, 'F', "Queue/topic does not exist");
			return;
		}

		if (selector != null && !selector.equals("")) {
			if (!checkMessageSelector(srvData, sindex, ti, selector))
				return;
		}

		if (ti.ttype == 1) {
			if (subid == null || subid.equals("")) {
				subid2 = -1;
			}
			else {
				if (clientId == null || clientId.equals("")) {
					sendResponse(sindex, 'F', "Client ID must be provided for non-durable subscriptions");
					return;
				}

				// The lookup matches client id, subscription name and selector. A NULL SELECTOR
				// column stands for no selector, since an SQL = comparison never matches NULL.
				try {
					PreparedStatement subidStmt;
					if (selector.equals("")) {
						subidStmt = dbms.prepareStatement("SELECT SUBSID FROM JMSSUBS WHERE SUBSCRIBER=? AND SUBSCRIPTION=? AND SELECTOR IS NULL");
					}
					else {
						subidStmt = dbms.prepareStatement("SELECT SUBSID FROM JMSSUBS WHERE SUBSCRIBER=? AND SUBSCRIPTION=? AND SELECTOR=?");
					}

					subidStmt.setString(1, clientId);
					subidStmt.setString(2, subid);
					if (!selector.equals("")) {
						subidStmt.setString(3, selector);
					}
					ResultSet rs = subidStmt.executeQuery();
					if (rs.next()) {
						subid2 = rs.getInt(1);
						rs.close();
						subidStmt.close();
					}
					else {
						// need to first delete subscriptions that have the same client ID and subscription ID but are different in some ways
						// such as message selector

						rs.close();
						subidStmt.close();
						PreparedStatement pstmt = dbms.prepareStatement("DELETE FROM JMSSUBS WHERE SUBSCRIBER=? AND SUBSCRIPTION=?");
						pstmt.setString(1, clientId);
						pstmt.setString(2, subid);
						pstmt.executeUpdate();
						pstmt.close();

						Statement stmt = dbms.createStatement();
						// NEXT_SUBSID is advanced by compare-and-set, like NEXT_TID; subid2 starts
						// at 1 when no row is returned.
						for (;;) {
							subid2 = 1;
							rs = stmt.executeQuery("SELECT PROPVAL FROM JMSMAIN WHERE PROPNAME='NEXT_SUBSID'");
							if (rs.next()) {
								subid2 = rs.getInt(1);
							}
							rs.close();
							int t = stmt.executeUpdate("UPDATE JMSMAIN SET PROPVAL=" + (subid2 + 1) + " WHERE PROPNAME='NEXT_SUBSID' AND PROPVAL=" + subid2);
							if (t > 0) { break; }
						}
						stmt.close();
						
						// the following must come after the above test to update JMSMAIN properly

						subidStmt = dbms.prepareStatement("INSERT INTO JMSSUBS (SUBSID,TID,SUBSCRIBER,SUBSCRIPTION,LASTINDEX,SELECTOR) VALUES (?,?,?,?,0,?)");
						subidStmt.setInt(1, subid2);
						subidStmt.setInt(2, ti.tid);
						subidStmt.setString(3, clientId);
						subidStmt.setString(4, subid);
						if (selector.equals("")) {
							subidStmt.setNull(5, Types.VARCHAR);
						}
						else {
							subidStmt.setString(5, selector);
						}
						subidStmt.executeUpdate();
						subidStmt.close();
						// a new subscription gets what is published from now on
						subidStmt = dbms.prepareStatement("UPDATE JMSSUBS SET LASTINDEX=? WHERE SUBSID=?");
						// lastIndex returns NEXTINDEX-1, so messages already stored are skipped.
						subidStmt.setInt(1, lastIndex(srvData, ti.tid));
						subidStmt.setInt(2, subid2);
						subidStmt.executeUpdate();
						subidStmt.close();
					}
				}
				catch (SQLException sqle) {
					printStackTrace(sqle);
					sendResponse(sindex, 'F', "SQL Error, could not validate client ID");
					return;
				}
			}
		}
		// A reader that last received from another server has that server's sent marks cleared on
		// this destination, which makes those messages deliverable again.
		if (lastid > 0 && lastsentby != serverId) {
			srvData.generalStatement.executeUpdate("UPDATE " + ti.tablename + " SET JMS_SENT=0,JMS_SENTBY=NULL WHERE JMS_SENTBY=" + lastsentby);
		}
		
		MessageSender sender = new MessageSender(dbms, this, ti, srvData, subid2, selector, prefetchCount, getConid(), synchronous);
		// Readers without a subscription id (subid2 < 0) take the client's lastid; those with one
		// do not.
		if (subid2 < 0) {
			sender.lastid = lastid;
			if (lastid < 0 && ti.ttype == 1) {
				// a new non-durable subscriber gets what is published from now on
				sender.lastid = lastIndex(srvData, ti.tid);
			}
		}
		
		// A synchronous reader runs to completion on this thread and gets a plain success reply.
		// It takes no slot, listener entry or load.
		if (synchronous) {
			sender.run();
			sendResponse(sindex);
			return;
		}
		if (senders == null) {
			senders = new Vector();
		}

		int senderIndex = -1;
		// The first freed slot is reused; if none is free the sender is appended. Example: slots
		// [A, null, C] give index 1.
		for (int i = 0; i < senders.size(); ++i) {
			if (senders.elementAt(i) == null) {
				senders.setElementAt(sender, i);
				senderIndex = i;
				break;
			}
		}
		if (senderIndex == -1) {
			senders.addElement(sender);
			senderIndex = senders.size() - 1;
		}
		
		sender.sindex = senderIndex;
		sender.listenerData = addListener(ti.tid, sender);
		
		// The reply carrying the slot index and subscription id is flushed before sender.start
		// runs.
		synchronized (writeLock) {
			output.writeByte('R');
			output.writeInt(sindex);
			output.writeByte('R');
			output.writeInt(senderIndex);
			output.writeInt(subid2);
		}
		output.flush();
		
		sender.start();
		// Counted once in readerLoad and once in localLoad; removeMessageReader and cleanup undo
		// both.
		++readerLoad;
		
		// increment local load

		synchronized (localAddr) {
			++localLoad;
		}
		
	}
	
	/**
	 * The index of the last message stored in a destination.
	 */
	int lastIndex(ServerData srvData, int tid) throws SQLException {
		srvData.getIdStmt.setInt(1, tid);
		ResultSet rs = srvData.getIdStmt.executeQuery();
		int n = rs.next() ? rs.getInt(1) - 1 : 0;
		rs.close();
		return n;
	}

	/**
	 * Registers a peer as interested in destination n by adding it to the destination's peer list,
	 * serverLink. An unknown id causes one table refresh; null is returned if the id is still
	 * unknown or the refresh fails.
	 */
	ListenerData addListener(int n, PeerServer peerClient) {
        if (tables == null || n >= tables.length || tables[n] == null) {
        	try {
        		refreshTables();
        	}
        	catch (SQLException sqle) {
        		// should never get here, unless the db is down
        		
        		return null;
        	}
        	if (tables == null || n >= tables.length || tables[n] == null) {
        		return null;
        	}
        }
        ListenerData listenerData = new ListenerData();
        listenerData.server = peerClient;
        listenerData.sender = null;
        listenerData.lastWakeup = 0;
        ((ListenerLink)tables[n].serverLink).add(listenerData);
        return listenerData;
	}
	
	/**
	 * Drops the peer's entry from every destination; called when the peer's link ends.
	 */
	void removeListeners(PeerServer peer) {
		
		for (int i = 0; tables != null && i < tables.length; ++i) {
			removePeerListener(i, peer);
		}
	}
	
	/**
	 * Removes the first entry for this peer from destination n's peer list; other peers and empty
	 * slots are left alone. The list lock is held across the walk and the reentrant remove.
	 */
	void removePeerListener(int n, PeerServer peer) {

        TableInfo ti = tables[n];
        if (ti == null) { return; }
        ListenerLink listeners = (ListenerLink)ti.serverLink;
        synchronized (listeners) {
        	if (listeners.top != null) {
		        ListenerData listener = listeners.top;
		        do {
		        	if (listener.server == peer) {
		        		listeners.remove(listener);
		        		break;
		        	}
		        	listener = listener.next;
		        } while (listener != listeners.top);
        	}
        }
	}
	
	/**
	 * Adds a local reader to destination n. When it is the first reader there, every connected
	 * peer is sent 'T' n so it starts forwarding wakeups for n; a peer whose write fails is
	 * skipped.
	 */
	ListenerData addListener(int n, MessageSender sender) {
		ListenerData listenerData = new ListenerData();
        listenerData.server = null;
        listenerData.sender = sender;
        listenerData.lastWakeup = 0;
        ListenerLink listeners = ((ListenerLink)tables[n].listenerLink);
        boolean needToInform = listeners.isEmpty();
        listeners.add(listenerData);
        
        if (needToInform) {
        	for (Enumeration en = peerServers.elements(); en.hasMoreElements(); ) {
        		PeerServer peer = (PeerServer)en.nextElement();
        		if (peer.connected && peer.output != null) {
        			try {
						synchronized (peer.writeLock) {
	        				peer.output.writeByte('T');
	        				peer.output.writeInt(n);
						}
        				peer.output.flush();
        			}
        			catch (IOException ie) {}
        		}
        	}
        }
        
        return listenerData;
	}
	
	/**
	 * Detaches a local reader. It removes the listener entry, sends 'R' tid to connected peers
	 * when no local reader remains so they stop forwarding wakeups, and frees the reader's slot in
	 * senders. The slot is cleared under the senders lock, and only while senders still exists,
	 * since cleanup may have detached it.
	 */
	void removeSender(MessageSender sender) {

		int n = sender.sindex;
		int tid = sender.tinfo.tid;
        ListenerLink listeners = (ListenerLink)tables[tid].listenerLink;
        listeners.remove((ListenerData)sender.listenerData);
        
        if (listeners.isEmpty()) {
        	for (Enumeration en = peerServers.elements(); en.hasMoreElements(); ) {
        		PeerServer peer = (PeerServer)en.nextElement();
        		if (peer.connected && peer.output != null) {
        			try {
						synchronized (peer.writeLock) {
	        				peer.output.writeByte('R');
	        				peer.output.writeInt(tid);
						}
        				peer.output.flush();
        			}
        			catch (IOException ie) {}
        		}
        	}
        }
        
		if (senders != null) {
			synchronized (senders) {
				if (senders != null && senders.size() > n) {
					senders.setElementAt(null, n);
				}
			}
		}
	}

	/**
	 * Stops a reader by slot index and replies to the request index, which is read into subid.
	 * Both load counters go down whether or not the slot index was in range.
	 */
	void removeMessageReader() throws IOException {

		int sindex = input.readInt();
		int subid = input.readInt();
				
		if (sindex >= 0 && sindex < senders.size()) {
			MessageSender ms = (MessageSender)senders.elementAt(sindex);
			ms.stopSender();
		}
		sendResponse(subid);
		--readerLoad;
		// decrement local load
		synchronized (localAddr) {
			--localLoad;
		}
		
	}

	/**
	 * Resumes delivery. It takes the pending list, marks delivery running and writes every held
	 * message in arrival order as 'M' frames, all under messageLock so writeMessage cannot slip a
	 * newer message ahead of them. msglast keeps a stale value, but writeMessage checks msglist
	 * first. Returns at once if delivery is already running.
	 */
	void startMessageDelivery() throws IOException {

		if (!stopped) { return; }
		synchronized (messageLock) {
			MessageList ml = msglist;
			msglist = null;
			stopped = false;
			synchronized (writeLock) {
				while (ml != null) {
					output.writeByte('M');
					output.writeInt(ml.index);
					output.writeInt(ml.msg.messageIndex);
					ml.msg.writeMessage(output);
					ml = ml.next;
				}
			}
		}
		output.flush();
	}

	/**
	 * Handles acknowledgements. Mode 1 moves the LASTINDEX of subscription conid forward to mid; a
	 * negative conid does nothing. Mode 3 deletes every message of the destination up to index
	 * mid, and any other mode deletes the single message mid. A destination that is no longer
	 * known is ignored.
	 */
	void readAck(ServerData srvData) throws IOException, SQLException {

		int tid = input.readInt();
		int mid = input.readInt();
		byte mode = input.readByte();
		int conid = 0;
		if (mode == 1) {
			conid = input.readInt();
		}
		if (mode != 1) {

			String tableName = getTableName(tid);
			if (tableName == null || tableName.equals("")) {
				// Destination doesn't exist, probably because we are in a 
				// clustered environment and the destination has been deleted. 
				// Acknowledged messages are deleted automatically when the 
				// destination itself is deleted.

				return;
			}
			// Messages of temporary destinations carry a TID column (see getInsertStatement), so
			// these deletes filter on TID: always in mode 3, and for ttype above 1 in the
			// single-message delete.
			if (mode == 3) {

				// Delete messages from 'queue' until index 'id'.
				// This used when a client has a queue session, is staying
				// resumed, and needs to not receive any more messages that
				// what is in its receive queue.

				srvData.generalStatement.executeUpdate("DELETE FROM " + tableName +
						" WHERE TID=" + tid +
						" AND JMS_INDEX <=" + mid);
			}
			else {

				// This is either an acknowledgement of message consumption,
				// or a notice that the message was expired.

				srvData.generalStatement.executeUpdate("DELETE FROM " + tableName +
						" WHERE JMS_INDEX=" + mid + (tables[tid].ttype > 1 ? " AND TID=" + tid : ""));
			}

		}
		else if (conid >= 0) {
			int lastindex = mid;
			// The LASTINDEX < lastindex condition only moves it forward: with LASTINDEX 10, an ack
			// for 8 changes nothing and an ack for 12 sets 12.
			srvData.generalStatement.executeUpdate("UPDATE JMSSUBS SET LASTINDEX=" + lastindex + ",JMS_SENT=0 WHERE SUBSID=" + conid + " AND LASTINDEX < " + lastindex);
		}
	}
	
	/**
	 * Claims a client id for this connection, case-insensitively. The check and insert happen
	 * under one lock, so two connections cannot both claim the same id. The registry covers this
	 * server process only, and the local clientId shadows the field until it is stored.
	 */
	void processClientId() throws IOException {

		String clientId = input.readUTF();
		int sindex = input.readInt();
		
		// make sure client ID is not in use

		String key = clientId.toLowerCase();
		boolean inUse;
		synchronized (clientIds) {
			inUse = clientIds.get(key) != null;
			if (!inUse) {
				clientIds.put(key, this);
			}
		}
		if (inUse) {

			sendResponse(sindex, 'F', "Client ID is in use");
		}
		else {
			this.clientId = clientId;
			sendResponse(sindex);
		}
	}
	
	/**
	 * Pauses delivery, after which writeMessage queues messages until 'S'. Refused once
	 * evaluationTrialExpired is set.
	 */
	void stopMessageDelivery() throws IOException {

		int sindex = input.readInt();
		
		if (evaluationTrialExpired) {
			sendResponse(sindex, 'F', evaluationExpiredMessage);
			return;
		}

		synchronized (messageLock) {
			stopped = true;
		}
		sendResponse(sindex);
	}

	/**
	 * Stores a message from the client. After decoding into msg, it resolves the destination
	 * (refreshing once if unknown), rejects temporary destinations whose creation time no longer
	 * matches, and treats a resend whose id already exists as done. It then claims the next index
	 * with a compare-and-set on NEXTINDEX, checks the size limit, inserts through the cached
	 * statement, replies success and wakes readers locally and on peers.
	 */
	void readMessage(ServerData srvData) throws IOException, SQLException {

		int id = input.readInt();
		int sindex = input.readInt();
		msg.readMessage(input);
		
		if (evaluationTrialExpired) {
			sendResponse(sindex, 'F', evaluationExpiredMessage);
			return;
		}

		int tid = msg.JMSDestination.tableid;
		if (tables == null || tid >= tables.length || tables[tid] == null) {
			refreshTables();
			if (tables == null || tid >= tables.length || tables[tid] == null) {
				sendResponse(sindex, 'F', "Destination does not exist");
				return;
			}
		}
		TableInfo ti = tables[tid];
		if (ti.ttype > 1) {
			if (ti.creationTime != msg.JMSDestination.creationTime) {
				sendResponse(sindex, 'F', "Temporary queue/topic destination no longer exists");
				return;
			}
		}

		// A positive id marks a resend of a message whose index was assigned earlier; finding that
		// index already stored means the first insert succeeded.
		if (id > 0) {

			// Transaction retry - check if message already exists in database

			try {
				ResultSet rs = srvData.generalStatement.executeQuery("SELECT JMS_INDEX FROM " + ti.tablename + " WHERE JMS_INDEX=" + id);
				boolean exists = rs.next();
				rs.close();
				if (exists) {
					sendResponse(sindex);
					return;
				}
			}
			catch (SQLException sqle) {
				printStackTrace(sqle);
			}
		}
		
		// Create a message index and insert the message 
		PreparedStatement getIdStmt = srvData.getIdStmt;
		
		int maxsize;
		// Loops until the UPDATE wins, which sets NEXTINDEX to id+1 only where it still equals id.
		// Example: two writers both read 7; one moves it to 8, and the other updates no row and
		// reads 8 on its next pass.
		for (;;) {
			getIdStmt.clearParameters();
			getIdStmt.setInt(1, tid);
			ResultSet irs = getIdStmt.executeQuery();
			if (!irs.next()) {

				irs.close();
				sendResponse(sindex, 'F', "Destination not found");
				return;
			}
			id = irs.getInt(1);
			
			srvData.lockIdStmt.clearParameters();
			srvData.lockIdStmt.setInt(1, id+1);
			srvData.lockIdStmt.setInt(2, id);
			srvData.lockIdStmt.setInt(3, tid);
			if (srvData.lockIdStmt.executeUpdate() > 0) {
				
				// In clustered mode the assigned index goes to the client early, as an 'R' frame
				// with status '1', before the final reply.
				if (clustered) {
					synchronized (writeLock) {

						output.writeByte('R');
						output.writeInt(sindex);
						output.writeByte('1');
						output.writeInt(id);
					}
					output.flush();
				}
				
				// Named destinations use MAXMSGSIZE from the index row. Temporary ones have no
				// limit when the database has long binary columns, and 4096 otherwise. A limit of
				// 0 disables the check below.
				if (ti.ttype < 2) {
					maxsize = irs.getInt(2);
				}
				else if (hasLongVarbinary) {
					maxsize = 0;
				}
				else {
					maxsize = 4096;
				}
				irs.close();
				break;
	        }
			irs.close();
		}

		// Example: with a limit of 4096, a 4096-byte message is already refused. The index claimed
		// above is not given back, so a refused message leaves a gap.
		if (maxsize > 0 && msg.dataSize >= maxsize) {
			sendResponse(sindex, 'F', "Message size too large");
			return;
		}
		
		
		PreparedStatement addStmt = getInsertStatement(srvData, tid, msg, id);
		
		try {
			addStmt.executeUpdate();
		}
		catch (SQLException sqle) {
			sendResponse(sindex, 'F', "Invalid message (check properties)");
			return;
		}
		sendResponse(sindex);
		wakeupListeners(tid, true);
	}

	/**
	 * Wakes every local reader of the destination. For messages written on this server
	 * (fromLocal), it also sends 'W' to each connected peer listed for the destination, at most
	 * once per MIN_WAKEUP_DELAY per entry. Example: now 100000 gives limit 90000, so an entry last
	 * woken at 95000 is skipped and one at 0 is sent. A write error to a peer is ignored and
	 * leaves lastWakeup unchanged.
	 */
	void wakeupListeners(int tableIndex, boolean fromLocal) {
		ListenerLink listeners = (ListenerLink)tables[tableIndex].listenerLink;
		synchronized (listeners) {
			if (listeners.top != null) {
				ListenerData listener = listeners.top;
				do {
					if (listener.sender != null) {
						listener.sender.wakeup();
					}
					listener = listener.next;
				} while (listener != listeners.top);
			}
		}
		if (fromLocal) {
			long now = System.currentTimeMillis();
			long limit = now - MIN_WAKEUP_DELAY;
	
			listeners = (ListenerLink)tables[tableIndex].serverLink;
			if (listeners.top != null) {
				ListenerData listener = listeners.top;
				do {
					if (listener.server != null && listener.server.connected && listener.server.output != null) {
						if (listener.lastWakeup < limit) {
							try {
								synchronized (listener.server.writeLock) {
									listener.server.output.writeByte('W');
									listener.server.output.writeInt(tableIndex);
								}
								listener.server.output.flush();
								listener.lastWakeup = now;
							}
							catch (IOException ie) {}
						}
					}
					listener = listener.next;
				} while (listener != listeners.top);
			}
		}
	}

	/**
	 * Returns null for ids past the end of tables or for empty slots.
	 */
	String getTableName(int tableIndex) {
		if (tableIndex >= tables.length) { return null; }
		TableInfo ti = tables[tableIndex];
		if (ti == null) { return null; }
		return ti.tablename;
	}
	
	public String getName(int tableIndex) {

		if (tableIndex >= tables.length) { return null; }
		TableInfo ti = tables[tableIndex];
		if (ti == null) { return null; }
		return ti.name;
	}

	/**
	 * Returns the insert statement for destination tid, building and caching it in srvData.inserts
	 * on first use. The columns are TID (temporary destinations only, with the id inlined as a
	 * literal), the index, the message type, the header fields, one column per property named with
	 * a trailing underscore, the property types and the body. JMS_SENTBY is inlined as 0, plus
	 * JMS_SENT and JMS_CONID as 0 for type-0 destinations. Example: property color becomes column
	 * color_. msg.setFields then binds this message's values.
	 */
	PreparedStatement getInsertStatement(ServerData srvData, int tid, MessageBase msg, int id) throws SQLException {
		
		PreparedStatement addStmt;
		// Find (or prepare) an insertion statement
		
		if (srvData.inserts.size() <= tid ||
			(addStmt = (PreparedStatement)srvData.inserts.elementAt(tid)) == null) {
			
			TableInfo ti = tables[tid];
			StringBuffer query = new StringBuffer("INSERT INTO ");
			query.append(ti.tablename);
			query.append(" (");
			if (ti.ttype > 1) {
				query.append("TID,");
			}
			query.append("JMS_INDEX,JMS_MSGTYPE,");
			
			query.append("JMSDestinationName,JMSDestinationTid,JMSDestinationTtype,JMSDestinationCreationTime,JMSDeliveryMode,JMSExpiration,JMSPriority,JMSMessageID,JMSTimestamp,JMSCorrelationID,");
			query.append("JMSReplyToName,JMSReplyToTid,JMSReplyToTtype,JMSReplyToCreationTime,JMSType,JMSRedelivered,");
			query.append("JMSXUserID,JMSXAppID,JMSXDeliveryCount,JMSXGroupID,JMSXGroupSeq,JMSXProducerTXID,JMSXConsumerTXID,JMSXRcvTimestamp,JMSXState,");

			StringBuffer allocVals = new StringBuffer();
			if (ti.ttype > 1) {
				allocVals.append(tid);
				allocVals.append(",");
			}
			allocVals.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,");

			if (ti.propNames != null) {
				for (int i = 0; i < ti.propNames.length; ++i) {
					query.append(ti.propNames[i]);
					query.append("_,");
					allocVals.append("?,");
				}
			}
			query.append("JMS_PROPTYPES,JMS_Message,JMS_SENTBY");
			if (ti.ttype == 0) {
				query.append(",JMS_SENT,JMS_CONID");
			}
			query.append(") VALUES (");

			query.append(allocVals.toString());
			query.append("?,?,0");
			if (ti.ttype == 0) {
				query.append(",0,0");
			}
			query.append(")");

			// Prepared outside the srvData lock; only the vector updates are locked. inserts is
			// padded with nulls up to tid so the slot can be set by index, and props is padded to
			// the same length.
			addStmt = dbms.prepareStatement(query.toString());
			synchronized (srvData) {
				for (int i = srvData.inserts.size(); i <= tid; ++i) {
					srvData.inserts.addElement(null);
				}
				srvData.inserts.setElementAt(addStmt, tid);
				
				for (int i = srvData.props.size(); i <= tid; ++i) {
					srvData.props.addElement(null);
				}
			}
		}

		msg.setFields(addStmt,
				tables[tid].propNames, tables[tid].propTypes, id);

		return addStmt;
	}

	/**
	 * Deletes and recycles every temporary destination this connection created. It runs from
	 * processClient's finally block before the statements are closed, since it uses
	 * generalStatement.
	 */
	void clientCleanup(ServerData srvData) {

		// delete temporary destinations
		
		if (tmpids != null) {
			for (int i = 0; i < tmpids.size(); ++i) {
				deleteTemporaryDestination(srvData.generalStatement, ((Integer)tmpids.elementAt(i)).intValue());
			}
			tmpids = null;
		}
	}

	/**
	 * Resets this worker after a connection so the object can serve the next one. It stops all
	 * senders, closes the streams, drops pending messages, returns to the stopped state, releases
	 * the client id and removes this connection's reader load from localLoad.
	 */
	void cleanup() {
	
		// Stop senders
		Vector sendersv = null;
		int oldn = 0;
		if (senders != null) {
			// The vector is detached under its own lock, so removeSender, which checks senders for
			// null, leaves it alone while the senders are stopped.
			synchronized (senders) {
				sendersv = senders;
				senders = null;
				oldn = 0;
			}

			for (int i = oldn; i < sendersv.size(); ++i) {
				MessageSender ms = (MessageSender)sendersv.elementAt(i);
				if (ms != null) {
					ms.stopSender();
				}
			}
			sendersv.removeAllElements();
		}

		if (input != null) {
			try { input.close(); }
			catch (Throwable t) {}
		}
		if (output != null) {
			try { output.close(); }
			catch (Throwable t) {}
		}
		input = null;
		output = null;
		synchronized (messageLock) {
			stopped = true;
			msglist = null;
			msglast = null;
		}

		if (clientId != null && !clientId.equals("")) {
			clientIds.remove(clientId.toLowerCase());
		}
		clientId = null;

		synchronized (localAddr) {
			localLoad -= readerLoad;
		}
		readerLoad = 0;
	}
	
	
	
	
	/**
	 * Removes a temporary destination: its registration, all its messages, its index row, then
	 * queues the id for reuse in JMSDELTID with no DELAT given. The in-memory tables entry stays
	 * until sendTempId reuses the id, and readMessage's creation time check rejects writes to it
	 * meanwhile. Errors are logged; a failure skips the remaining statements.
	 */
	static void deleteTemporaryDestination(Statement generalStmt, int tid) {
		
		try {
			generalStmt.executeUpdate("DELETE FROM JMSDSTTMPID WHERE TMPTID=" + tid);
			generalStmt.executeUpdate("DELETE FROM JMSDSTTMP WHERE TID=" + tid);
			generalStmt.executeUpdate("DELETE FROM JMSINDEXTABLE WHERE TID=" + tid);

			generalStmt.executeUpdate("INSERT INTO JMSDELTID (TID) VALUES (" + tid + ")");
		}
		catch (SQLException sqle) {
			printStackTrace(sqle);
		}
	}
	
	
	
	/**
	 * Marks a worker busy and keeps at least threadLowThreshold idle workers by starting new ones.
	 * Example: 64 total with 53 busy leaves 11 idle, so one worker is started and the total
	 * becomes 65. initiate raises the total, which ends the loop.
	 */
	void threadActivated() {
		
		synchronized (threadCountLock) {
			++nActiveThreads;

			while ((numTotalThreads - nActiveThreads) < threadLowThreshold) {
				JmsServer jmsServer = new JmsServer();
				jmsServer.initiate();
			}
		}
	}

	void threadDeactivated() {
		
		synchronized (threadCountLock) {
			--nActiveThreads;
		}
	}

	/**
	 * IP text of the remote end, or null if it cannot be read.
	 */
	String getHostNamestring(Socket s) {
		try {
			return s.getInetAddress().getHostAddress();
		}
		catch (Exception e1) {}
		return null;
	}

	/**
	 * Passes trial expiry on to every reader of this connection; an error from one sender does not
	 * stop the others.
	 */
	void expired() {

		if (senders == null) { return; }
		for (int i = 0; i < senders.size(); ++i) {
			MessageSender ms;
			try {
				ms = (MessageSender)senders.elementAt(i);
			}
			catch (Exception e) {
				continue;
			}
			if (ms != null) {
				try {
					ms.expired();
				}
				catch (Throwable t) {}
			}
		}
	}

	
	/**
	 * Worker body. A peer worker runs the outgoing link once and ends. Other workers accept
	 * connections forever and count themselves busy for each one; an IOException is treated as a
	 * normal disconnect and other exceptions are logged. cleanup and the socket close follow each
	 * connection. If accept fails, the thread ends.
	 */
	public void run() {
		Socket profile;
		
		remoteHost = null;

		if (peerClient != null) {
			runPeerProtocol();
			return;
		}
		
		for(;;) {
			try {
				profile = ssock.accept();
			}
			catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
			threadActivated();
			try {
				runProtocol(profile);
			}
			catch (IOException eio) {}
			catch (Exception e) {
				printStackTrace(e);
			}
			if (remoteHost != null && !remoteHost.equals("")) {
				System.out.println("Client disconnected: " + remoteHost);
			}
			cleanup();
			try { profile.close(); }
			catch (Throwable t) {}
			threadDeactivated();
		}
	}
	
	
/**
 * Clears what a server left behind: delivery marks in type-0 destinations, in temporary messages
 * and in subscriptions, then its temporary destinations and its JMSSERVERS row, so that other
 * servers can deliver those messages again. Each step ignores its own SQL error so the rest still
 * run.
 */
static void cleanupServerId(int serverId, Statement generalStmt) {
	
		// reset delivery state of queue messages sent by this server
		
		if (tables != null) {
			for (int i = 0; i < tables.length; ++i) {
				if (tables[i] != null && tables[i].ttype == 0) {
					try {
						generalStmt.executeUpdate("UPDATE " + tables[i].tablename + " SET JMS_SENT=0,JMS_SENTBY=NULL,JMS_CONID=NULL WHERE JMS_SENTBY=" + serverId);
					}
					catch (SQLException sqle) {}
				}
			}
		}
		
		// reset delivery state of temporary queue and topic messages
		
		try {
			generalStmt.executeUpdate("UPDATE JMSDSTTMP SET JMS_SENT=0,JMS_SENTBY=NULL,JMS_CONID=NULL WHERE JMS_SENTBY=" + serverId);
		}
		catch (SQLException sqle) {}

		// reset message subscription information
		
		try {
			generalStmt.executeUpdate("UPDATE JMSSUBS SET JMS_SENT=0,JMS_SENTBY=NULL WHERE JMS_SENTBY=" + serverId);
		}
		catch (SQLException sqle) {}
		
		// for each temporary queue and topic id, delete
		
		try  {
			Vector tids = new Vector();
			ResultSet rs = generalStmt.executeQuery("SELECT TMPTID FROM JMSDSTTMPID WHERE CREATED_BY=" + serverId);
			while (rs.next()) {
				tids.addElement(new Integer(rs.getInt(1)));
			}
			rs.close();
			for (int i = 0; i < tids.size(); ++i) {
				deleteTemporaryDestination(generalStmt, ((Integer)tids.elementAt(i)).intValue());
			}
		}
		catch (SQLException sqle) {}

		
		try {
			generalStmt.executeUpdate("DELETE FROM JMSSERVERS WHERE SERVERID=" + serverId);
		}
		catch (SQLException sqle) {}
	}
	
	/**
	 * The same reset applied to every server at once, used when clustering is off: all delivery
	 * marks are cleared, all temporary destinations deleted and JMSSERVERS emptied.
	 */
	static void cleanupAll(Statement generalStmt) {
		
		if (tables != null) {
			for (int i = 0; i < tables.length; ++i) {
				if (tables[i] != null && tables[i].ttype == 0) {
					try {
						generalStmt.executeUpdate("UPDATE " + tables[i].tablename + " SET JMS_SENT=0,JMS_SENTBY=NULL,JMS_CONID=NULL");
					}
					catch (SQLException sqle) {}
				}
			}
		}
		try {
			generalStmt.executeUpdate("UPDATE JMSDSTTMP SET JMS_SENT=0,JMS_SENTBY=NULL,JMS_CONID=NULL");
		}
		catch (SQLException sqle) {}

		try {
			generalStmt.executeUpdate("UPDATE JMSSUBS SET JMS_SENT=0,JMS_SENTBY=NULL");
		}
		catch (SQLException sqle) {}
		try  {
			Vector tids = new Vector();
			ResultSet rs = generalStmt.executeQuery("SELECT TMPTID FROM JMSDSTTMPID");
			while (rs.next()) {
				tids.addElement(new Integer(rs.getInt(1)));
			}
			rs.close();
			for (int i = 0; i < tids.size(); ++i) {
				deleteTemporaryDestination(generalStmt, ((Integer)tids.elementAt(i)).intValue());
			}
		}
		catch (SQLException sqle) {}

		try {
			generalStmt.executeUpdate("DELETE FROM JMSSERVERS");
		}
		catch (SQLException sqle) {}
	}

	/**
	 * Database startup, run after serverSignature has its flag, address and port. Loads
	 * destinations; when clustered, it drops this address's previous server entry and any stale
	 * ones, and otherwise clears all delivery state. It then allocates a server id, writes this
	 * server's JMSSERVERS row and reads the CAN_SETLONG and HAS_LONGVARBINARY flags.
	 */
	static void initialize(Statement generalStmt) throws SQLException {

		refreshTables(generalStmt);

		// check own server entry

		boolean realServer = true;
		if ((serverSignature[1] == 127 && serverSignature[2] == 0 && serverSignature[3] == 0 && serverSignature[4] == 1) ||
			(serverSignature[1] == 0 && serverSignature[2] == 0 && serverSignature[3] == 0 && serverSignature[4] == 0)) {
			
			realServer = false;
			serverSignature[0] = 0;
		}

		if (realServer) {
			serverCode = PeerServer.encode(serverSignature);

			if (clustered) {
				
				// for a real IP address, check if we have been assigned a server ID before
				
				PreparedStatement pstmt = dbms.prepareStatement("SELECT SERVERID FROM JMSSERVERS WHERE SERVER=?");
				pstmt.setBytes(1, serverSignature);
				ResultSet rs = pstmt.executeQuery();
				// A row with this server's exact signature belongs to an earlier run on the same
				// address and port; its state is cleaned before a new id is taken.
				if (rs.next()) {
					int myserverId = rs.getInt(1);
					rs.close();
					cleanupServerId(myserverId, generalStmt);
				}
				else {
					rs.close();
				}
				pstmt.close();
			}
		}
		
		if (clustered) {

			// check old servers

			int minusedtime = ((int)(System.currentTimeMillis()/1000)) - OBSOLETE_SERVER_TIME;
			ResultSet rs = generalStmt.executeQuery("SELECT SERVERID FROM JMSSERVERS WHERE USED<" + minusedtime);
			Vector stmps = new Vector();
			while (rs.next()) {
				stmps.addElement(new Integer(rs.getInt(1)));
			}
			rs.close();
			for (int i = 0 ; i < stmps.size(); ++i) {
				int serverId = ((Integer)stmps.elementAt(i)).intValue();
				cleanupServerId(serverId, generalStmt);
			}
		}
		
		if (!clustered) {

			// in non-clustered environment, clear all delivery state
			
			cleanupAll(generalStmt);
		}

        // SERVER_INDEX is advanced by compare-and-set. When the row is missing, a random id from
        // 201 to 300 is chosen and stored; a random value of 0.42, for example, gives 243.
        for (;;) {
        	ResultSet rs = generalStmt.executeQuery("SELECT PROPVAL FROM JMSMAIN WHERE PROPNAME='SERVER_INDEX'");
        	if (!rs.next()) {
        		rs.close();
        		serverId = 201 + (int)(100*Math.random());

        		generalStmt.executeUpdate("INSERT INTO JMSMAIN (PROPNAME,PROPVAL) VALUES ('SERVER_INDEX'," + serverId + ")");
        		break;
        	}
        	serverId = rs.getInt(1);
        	rs.close();
        	
        	int t = generalStmt.executeUpdate("UPDATE JMSMAIN SET PROPVAL=" + (serverId+1) + " WHERE PROPNAME='SERVER_INDEX' AND PROPVAL=" + serverId);
        	if (t > 0) {
        		break;
        	}
        }
        
        // Without a usable address, the server id fills address bytes 3 and 4 so the signature
        // stays distinct: id 300 gives 1 and 44, with bytes 1 and 2 zero.
        if (!realServer) {
    		serverSignature[1] = 0;
    		serverSignature[2] = 0;
    		serverSignature[3] = (byte)(serverId/256);
    		serverSignature[4] = (byte)(serverId%256);
			serverCode = PeerServer.encode(serverSignature);
        }
        
        // create server entry

        PreparedStatement pstmt = dbms.prepareStatement("INSERT INTO JMSSERVERS (SERVERID,SERVER,USED) VALUES (?,?,?)");
        pstmt.setInt(1, serverId);
        pstmt.setBytes(2, serverSignature);
        pstmt.setInt(3, (int)(System.currentTimeMillis()/1000));
        pstmt.executeUpdate();
        pstmt.close();
        
        ResultSet rs = generalStmt.executeQuery("SELECT PROPVAL FROM JMSMAIN WHERE PROPNAME='CAN_SETLONG'");
        if (rs.next()) {
        	if (rs.getInt(1) != 0) {
        		canSetLong = true;
        	}
        }
        rs.close();

        rs = generalStmt.executeQuery("SELECT PROPVAL FROM JMSMAIN WHERE PROPNAME='HAS_LONGVARBINARY'");
        if (rs.next()) {
        	if (rs.getInt(1) != 0) {
        		hasLongVarbinary = true;
        	}
        }
        rs.close();
	}
	/**
	 * Logs an exception's stack trace, printing only lines that contain obvetor.jms.server and not
	 * JmsCheck; the message line appears only if it contains that text. Falls back to printing
	 * toString if the filtering fails.
	 */
	static void printStackTrace(Exception e) {

		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
	
			pw.flush();
			sw.flush();
	
			BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
			
			String line;
			while ((line = br.readLine()) != null) {
				if (line.indexOf("obvetor.jms.server") != -1 && line.indexOf("JmsCheck") == -1) {
					System.err.println(line);
				}
			}
		}
		catch (Exception iex) {
			System.err.println("Exception: " + e.toString());
		}
	}
	
	/**
	 * Reads configuration: the listening address (none means all addresses, named after the local
	 * host), cluster peers from "host:port" entries, and the refresh, reconnect and message check
	 * intervals, converted from seconds to milliseconds. An unresolvable address or a missing
	 * local host ends the process. Peers from the configuration are only registered here, keyed by
	 * their code with flag 1.
	 */
	static void init(JmsConfig config, ClusterConfig clusterConfig) {
		
		localAddr = config.getParameters().lookup("server.address");
		localPort = config.getPort();
		
		if (localAddr != null) {
			try {
				listenToAllAddrs = false;
				localIp = InetAddress.getByName(localAddr);
			}
			catch (Exception u) {
				System.out.println("Unknown host " + localAddr);
				JmsMain.exit(0);
			}
		}
		else {
			listenToAllAddrs = true;
			try {
				localIp = InetAddress.getLocalHost();
			}
			catch (Exception e) {
				System.out.println("No IP address could be found for the local host");
				JmsMain.exit(0);
			}
			localAddr = localIp.getHostName();
		}

		boolean clusteringEnabled = true;
		System.out.println("Server clustering is enabled");
		if (clusteringEnabled) {
			String[] addrs = clusterConfig.getJmsAddrs();
			if (addrs != null) {
				for (int i = 0; i < addrs.length; ++i) {
					
					String serverName = addrs[i];
					int colon = serverName.indexOf(':');
					// A missing colon (-1) or one at the start leaves no host part, so the entry
					// is skipped with a message.
					if (colon <= 0) {
						System.out.println(serverName + ": Incorrectly formatted value in cluster configuration file");
						continue;
					}
					String clusteredAddressName = serverName.substring(0, colon).trim();
					int portNumber;
					String portStr = serverName.substring(colon+1).trim();
					try {
						portNumber = Integer.parseInt(portStr);
					}
					catch (Exception e) {
						System.out.println(serverName + ": Incorrectly formatted port number in cluster configuration file");
						continue;
					}
					InetAddress clusteredAddress;
					try {
						clusteredAddress = InetAddress.getByName(clusteredAddressName);
					}
					catch (Exception e) {
						System.out.println(serverName + ": Failed to locate host " + clusteredAddressName);
						continue;
					}
					// This server's own address and port in the list are skipped.
					if (clusteredAddress.equals(localIp) && portNumber == localPort) {
						continue;
					}
					try {
						String code = PeerServer.encode(clusteredAddress, portNumber);
						PeerServer peerServer = (PeerServer)peerServers.get(code);
						if (peerServer == null) {
							peerServer = new PeerServer(code);
							peerServer.insert(code);
						}
					}
					catch (Throwable t) {}
				}
			}
		}

		refreshTime = config.getParameters().lookupInt("dbms.refresh", 240);
		refreshTime *= 1000;
		
		PEER_RECONNECT_TIME = config.getParameters().lookupInt("peer.reconnect", 120);
		PEER_RECONNECT_TIME *= 1000;

		senderWaitTime = config.getParameters().lookupInt("message.check", 20);
		senderWaitTime *= 1000;

		messageAckExpiration = config.getParameters().lookupInt("ack.timeout", 300);

		AdminServer.startStatsKeeper("Queue/topic client connection");

		ServerMain.setSleepBeforeExit(false);

		new JmsAdmin().init(config.getParameters());
	}
	
	/**
	 * Registers the worker for expiry notices and starts its thread. threadActivated calls this
	 * under threadCountLock; start calls it at boot without the lock.
	 */
	void initiate() {
		
		++numTotalThreads;
		jmsServerList.addElement(this);
		(new Thread(this)).start();
	}
	
	/**
	 * Boots the server. It reads configuration, binds the listening socket with a backlog of 200,
	 * builds serverSignature from the local address and bound port, initializes the database,
	 * starts numInitialThreads workers, then loops forever on refreshTime. Each pass refreshes
	 * tables, stamps USED so peers do not treat this server as stale (the default 240 seconds is
	 * well under OBSOLETE_SERVER_TIME), and sends 'L' with localLoad to every peer that has a
	 * stream. Returns false only if an exception reaches the outer catch.
	 */
	public static boolean start(JmsConfig config, ClusterConfig clusterConfig) {
		
		init(config, clusterConfig);

		try {
			try {
				if (listenToAllAddrs) {
					ssock = new ServerSocket(localPort, 200, null);
				}
				else {
					ssock = new ServerSocket(localPort, 200, localIp);
				}
			}
			catch (IOException ie) {
				if (ie instanceof BindException) {
					System.out.println("The server could not be started because port " + localPort + " appears to be in use.");
					System.out.println("If you are running another server on this port, shut down that server");
					System.out.println("or run the JMS server on a different port.");
					System.out.println();
					System.out.println("The error string is: " + ie.toString());
				}
				else {
					System.out.println(ie.toString());
				}
    			JmsMain.exit(0);
			}

			dbms = config.getConnection();
	    		
    		
			serverSignature[0] = 1;
			// Only the first four bytes of the local address are copied, into positions 1 to 4.
			System.arraycopy(localIp.getAddress(), 0, serverSignature, 1, 4);
			// The port comes from the bound socket and is split into high and low bytes, as in
			// PeerServer.encode.
			serverSignature[5] = (byte)(ssock.getLocalPort()/256);
			serverSignature[6] = (byte)(ssock.getLocalPort()%256);
	
			Statement generalStmt = dbms.createStatement();
			initialize(generalStmt);

			// create working threads
			
			numTotalThreads = 0;
			for (int i = 0; i < numInitialThreads; ++i) {
				JmsServer jmsServer = new JmsServer();
				jmsServer.initiate();
			}
			
			System.out.println("JMS Server is operational at " + new Date());
			Logger.flushLogger();
			Logger.started();

			for (;;) {
	
				try {Thread.sleep(refreshTime); }
				catch (InterruptedException ie) {}

				try {
					synchronized (refreshSync) {
						refreshTables(generalStmt);
					}
				}
				catch (SQLException sqle) {
					printStackTrace(sqle);
				}
				int tm = (int)(System.currentTimeMillis()/1000);
				try {
					generalStmt.executeUpdate("UPDATE JMSSERVERS SET USED=" + tm + " WHERE SERVERID=" + serverId);
				}
				catch (Exception e) {}

				for (Enumeration en = peerServers.elements(); en.hasMoreElements(); ) {
					PeerServer peer = (PeerServer)en.nextElement();
					if (peer.output != null) {

						try {
							synchronized (peer.writeLock) {
								peer.output.writeByte('L');
								peer.output.writeInt(localLoad);
							}
							peer.output.flush();
						}
						catch (IOException ie) {}
					}
				}
			}
		}
		catch (Exception e) {
			printStackTrace(e);
			return false;
		}
	}
}
