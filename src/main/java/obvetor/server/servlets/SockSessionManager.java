/*
 * Keeps a connection client for each cluster session backup server, and can also run as a backup
 * server itself. The static init builds the mgrs array from the configuration and gives each
 * manager a hex id made from its IP and port bytes; sessions are matched to a manager by that id's
 * suffix. Each client call opens a new socket, sends one text command ("get", "put" or "delete")
 * and reads back a one-byte reply of '1' or '0'. On the server side, runServer starts NCONNS
 * Protocol loops that accept connections and pass each command to the static backupServer handler.
 * When the balancer is not "smart", init links the managers into a ring through backup, and saves
 * and deletes also go to the next manager.
 */
package obvetor.server.servlets;

import obvetor.cluster.ClusterConfig;
import obvetor.cluster.DataXfer;
import obvetor.cluster.SessionBackupServer;
import obvetor.cluster.SessionBytes;
import obvetor.cluster.SessionStorage;
import obvetor.server.ServerMain;
import obvetor.server.common.CommData;
import obvetor.server.utils.Logger;
import obvetor.server.utils.ServerConfig;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

	// Client connection to backup server
	public class SockSessionManager implements SessionManagerInterface
	{
		static SockSessionManager mgrs[];
		static int nMgrs = 0;
		static int turn = 0;
		/**
		 * One minute (60000 ms); getConnection uses it to limit how often the unreachable-server
		 * warning is printed.
		 */
		static final long WARN_RETRY_TIME = (1000 * 60 * 1);
		static final long RETRY_PERIOD = (1000 * 60 * 2);
		static final int NCONNS = 64;
		static boolean smartBalancer = true;

		String serverId;
		String serverConnectionString;
		SessionStorage storage = null;
		SockSessionManager backup = null;
		long connectionTried = 0;
		/**
		 * Static, so the one-minute limit on warnings is shared by all managers, not kept per
		 * server.
		 */
		static long warnTime = 0;
		String serverName, serverHost;
		int serverPort;
		boolean bReadonly;

		// Server listener protocol
		private class Protocol implements Runnable
		{
			// This will be run once in its own thread
			public void run()
			{
				// Each thread keeps one DataXfer and reuses it for every socket it accepts.
				DataXfer dx = new DataXfer();

				while (true)
				{
					try
					{
						// If accept fails, for example because ssock was closed, the break ends
						// this thread for good.
						dx.setSocket(ssock.accept());
					} 
					catch (Exception e)
					{
						break;
					}
					try
					{
						// A connection can carry any number of commands; it is closed once
						// runProtocol returns false or throws.
						while (true)
						{
							if (!runProtocol(dx))
							{
								break;
							}
						}
					} catch (Exception e)
					{
					} finally
					{
						dx.close();
					}
				}

			}

			boolean runProtocol(DataXfer dx) throws IOException
			{
				String a;
				SessionBytes sb;

				// A null string ends the connection, and so does any command the chain below does
				// not recognize.
				a = dx.readString();
				if (a == null)
					return false;
				if (a.startsWith("get "))
				{
					boolean neg;
					int j = 4;
					int gensn = 0;
					char ch = a.charAt(j++);

					neg = false;
					if (ch == '-')
					{
						neg = true;
						ch = a.charAt(j++);
					}

					// The loop also reads the single space after the digits. For "get -1 abc": ch
					// is '-', then '1' gives gensn 1, the space stops the loop with j=7, and
					// substring(7) is "abc". A command with nothing after the digits makes charAt
					// throw, which closes the connection through run's catch.
					for (; Character.isDigit(ch); ch = a.charAt(j++))
					{
						gensn = gensn * 10 + Character.digit(ch, 10);
					}
					if (neg)
						gensn = -gensn;

					String sessionId = a.substring(j);
					sb = null;
					try
					{
						sb = backupServer.get(sessionId, gensn);
					} catch (Exception e1)
					{
						sb = null;
					}
					// A lookup that fails or throws is reported to the client as '0', the same as
					// a session that is missing.
					if (sb == null)
					{
						dx.writeByte('0');
						dx.flush();
					} else
					{
						dx.writeByte('1');
						dx.writeData(sb.getBytes(), sb.getLength());
						dx.flush();
					}
					return true;
				} else if (a.startsWith("delete "))
				{
					// The acknowledgement is sent before the delete is done, so the client does
					// not wait for the handler.
					dx.writeByte('1');
					dx.flush();
					backupServer.delete(a.substring(7));
					return true;
				} else if (a.startsWith("put "))
				{
					int size = dx.readData();
					dx.writeByte('1'); // Acknowledge before storing the data
					dx.flush();

					// Save a copy away of the data
					byte [] data = new byte[size];
					// The copy means the stored SessionBytes does not share dx's buffer, which
					// later reads on this connection would fill.
					System.arraycopy(dx.getDataBuffer(), 0, data, 0, size);
					
					int j = 4;
					boolean neg;
					int gensn = 0;

					neg = false;
					char ch = a.charAt(j++);
					if (ch == '-')
					{
						neg = true;
						ch = a.charAt(j++);
					}
					for (; Character.isDigit(ch); ch = a.charAt(j++))
					{
						gensn = gensn * 10 + Character.digit(ch, 10);
					}
					if (neg)
						gensn = -gensn;

					long expires = 0;
					// The expiry field begins right after the space that the gensn loop used up,
					// e.g. "put 3 1800000 abc" gives gensn 3, expires 1800000 and session id
					// "abc".
					ch = a.charAt(j++);
					neg = (ch == '-');
					if (neg)
						ch = a.charAt(j++);
					for (; Character.isDigit(ch); ch = a.charAt(j++))
					{
						expires = expires * 10 + Character.digit(ch, 10);
					}
					if (neg)
						expires = -expires;
					String sessionId = a.substring(j);
					sb = new SessionBytes();

					sb.setBytes(data, size);
					backupServer.put(sessionId, gensn, sb, expires);
					return true;
				}
				return false;

			}

		}

		public SockSessionManager()
		{
		}
		
		public SockSessionManager(String host, int port, boolean bReadonly)
		{
			this.bReadonly = bReadonly;
			StringBuffer s = new StringBuffer();
			try
			{
				InetAddress inet = InetAddress.getByName(host);
				byte[] addr = inet.getAddress();

				for (int i = 0; i < addr.length; i++)
				{
					String ipstr = Integer.toHexString(addr[i] & 0xFF);

					if (ipstr.length() < 2)
					{
						s.append('0');
					}
					s.append(ipstr);
				}
				String hexstr = Integer.toHexString(port & 0xFFFF);
				for (int i = 0; i < 4 - hexstr.length(); i++)
				{
					s.append('0');
				}
				s.append(hexstr);
				serverId = s.toString();
			} catch (Exception e)
			{
				// A host that cannot be resolved stops the whole server, since no id could be
				// formed for it.
				System.out.println("Unable to resolve cluster session backup host \"" + host + "\"");
				ServerMain.exit(1);
			}
			serverName = host + ":" + port;
			serverHost = host;
			serverPort = port;
		}

		/**
		 * Returns a DataXfer bound to a new socket for this server, or null if it cannot connect;
		 * the caller must close it.
		 */
		DataXfer getConnection()
		{
			Socket s;
			try
			{
				s = new Socket(serverHost, serverPort);
			} catch (Exception e)
			{
				// The warning prints on the first failure and then at most once per
				// WARN_RETRY_TIME across all managers; later failures just return null.
				if (warnTime == 0 || System.currentTimeMillis() > warnTime + WARN_RETRY_TIME)
				{
					System.out.println("** WARNING ** Could not access cluster backup server \"" +
							serverName + "\" **");
					warnTime = System.currentTimeMillis();
				}
				return null;
			}

			DataXfer clusterData = CommData.getClusterData();
			try
			{
				clusterData.setSocket(s);
				return clusterData;
			} catch (Exception e)
			{
				clusterData.close();
			}

			return null;
		}

		/**
		 * Returns null when the server is unreachable, does not have the requested generation, or
		 * sends data that cannot be read back; these cases are not told apart.
		 */
		Session getSession(String sessionId, int gensn)
		{
			DataXfer dx = getConnection();
			if (dx == null)
			{
				return null;
			}

			try
			{
				dx.writeString("get " + gensn + " " + sessionId);
				dx.flush();
				int code = dx.readByte();
				if (code != '1')
				{
					return null;
				}
				int size = dx.readData();

				// This is only how to do it if 1 object was serialized
				byte buffer[] = dx.getDataBuffer();
				SessionDeserialize sd = CommData.getSessionDeserialize();
				sd.init(buffer, size);
				ObjectInputStream in = new Session.In(sd);
				Session sess = (Session) in.readObject();
				in.close();

				return sess;
			} catch (StreamCorruptedException e)
			{
				System.out.println("*** Error in reading session: " + e.toString());
				System.out.println("*** Data is not correctly de-serializable ***");
			} catch (Exception e)
			{
				System.out.println("Error retrieving session from cluster server");
				System.out.println(e.toString());
			} finally
			{
				dx.close();
			}
			return null;
		}

		public void deleteSession(String sessionId)
		{
			deleteSession(sessionId, true);
		}

		public void deleteSession(String sessionId, boolean firstTime)
		{
			// Only the call with firstTime set passes the delete on, and it passes it with false,
			// so it reaches just the next manager in the ring.
			if (firstTime && backup != null)
			{
				try
				{
					backup.deleteSession(sessionId, false);
				} catch (Exception e)
				{
				}
			}
			DataXfer dx = getConnection();
			if (dx == null)
				return;
			try
			{
				dx.writeString("delete " + sessionId);
				dx.flush();
				// The reply byte is read only so the server has handled the command before the
				// socket is closed; its value is ignored.
				dx.readByte();
			} catch (Exception e)
			{

			} finally
			{
				dx.close();
			}
		}
		
		public boolean saveSession(Session s)
		{
			return saveSession(s, true);
		}

		/**
		 * Writes the serialized session to the next manager first (if there is a ring), then to
		 * this one; only this server's reply decides the result.
		 */
		boolean saveSession(Session s, boolean firstTime)
		{
			if (firstTime && backup != null)
			{
				backup.saveSession(s, false);
			}
			DataXfer dx = getConnection();
			if (dx == null)
			{
				return false;
			}
			try
			{
				SessionSerialize sessionSerialize = CommData.getSessionSerialize();
				sessionSerialize.init();
				ObjectOutputStream out = new Session.Out(sessionSerialize);
				try
				{
					out.writeObject(s);
				} catch (NotSerializableException e)
				{
					System.out.println("Error in backing up session: " + e.toString());
					s.setNotWritable();
					return false;
				}
				out.close();

				// The interval times 1000 is the expires field the server reads; the 1000L makes
				// the product a long so that it cannot overflow an int.
				dx.writeString("put " + s.generation + " " + (s.inactiveInterval * 1000L) + " " + s.id);

				dx.writeData(sessionSerialize.getBytes(), sessionSerialize.getSize());
				dx.flush();
				int code = dx.readByte();
				return (code == '1');
			} catch (Exception e)
			{
				return false;
			} finally
			{
				dx.close();
			}
		}
		
		public String getServerId()
		{
			return serverId;
		}

		/**
		 * Rotates the starting point for each call: with three managers, calls return 1, 2, 0, 1
		 * and so on.
		 */
		static int getStartingIndex()
		{
			if (nMgrs == 1)
				return 0;
			turn++;
			turn %= nMgrs;
			return turn % nMgrs;

		}

		/**
		 * Tries each manager once, beginning at the rotated index, and skips read-only ones when
		 * bNoReadonly is true; null means every candidate was skipped.
		 */
		public static SockSessionManager getSessionManager(boolean bNoReadonly)
		{
			SockSessionManager sm;
			int startIndex = getStartingIndex();

			for (int i = 0; i < nMgrs; i++)
			{
				sm = mgrs[(i + startIndex) % nMgrs];
				if (bNoReadonly && sm.bReadonly)
				{
					continue;
				}
				return sm;
			}

			return null;
		}

		// Lookup the session using the specified id to figure out the session manager
		public static SockSessionManager getSessionManager(String serverId)
		{
			SockSessionManager sm;

			for (int i = 0; i < nMgrs; i++)
			{
				sm = mgrs[i];
				// Matches by suffix because a session id ends with the serverId of the manager
				// that stores it.
				if (serverId.endsWith(sm.serverId))
				{
					return sm;
				}
			}

			return null;

		}

		// Lookup the session using the specified session id to figure out the session manager
		public static SockSessionManager lookupSessionManagerById(String sessionId)
		{
			SockSessionManager sm;

			for (int i = 0; i < nMgrs; i++)
			{
				sm = mgrs[i];
				if (sessionId.endsWith(sm.serverId))
				{
					return sm;
				}
			}

			return null;
		}
		
		static SessionBackupServer backupServer;

		/**
		 * A server counts as read-only if any listed entry equals its "host:port" or its
		 * configured name, ignoring case.
		 */
		static boolean isServerReadonly(String serverName, String serverHost, int serverPort, String[] readonlyServers)
		{
			boolean readonly = false;

			if (readonlyServers == null)
				return readonly;

			String fullName = serverHost + ":" + serverPort;

			for (int i = 0; i < readonlyServers.length; i++)
			{
				if (fullName.equalsIgnoreCase(readonlyServers[i]) || serverName.equalsIgnoreCase(readonlyServers[i]))
				{
					readonly = true;
					break;
				}
			}
			return readonly;
		}

		public static Session findSession(String sessionId, int gensn)
		{
			SockSessionManager sm;
			Session sess = null;

			sm = lookupSessionManagerById(sessionId);

			// -1 always asks for the latest version; otherwise the previous generation is requested
			if (!smartBalancer && gensn != -1)
			{
				gensn -= 1;
			}

			// In smart mode only the owning manager is asked, and a miss there is final.
			if (sm != null)
			{
				sess = sm.getSession(sessionId, gensn);
				if (sess != null)
				{
					sess.mgr = sm;
					return sess;
				}
				else if (smartBalancer)
				{
					return null;
				}

			}

			if ( sm != null && !smartBalancer)
			{
				SockSessionManager backup = sm.backup;
				// Otherwise the ring is walked from the owner's backup until it comes back to the
				// owner, so every other manager is tried once.
				while (backup != null && backup != sm)
				{
					sess = backup.getSession(sessionId, gensn);
					if (sess != null)
					{
						sess.mgr = backup;
						return sess;
					}
					backup = backup.backup;
				}
			}
			return null;
		}

		public static void server(String serverName, int port, SessionBackupServer handler)
		{
			SockSessionManager sm = new SockSessionManager();
			sm.runServer(serverName, port, handler);
		}
		static ServerSocket ssock;
		
		void runServer(String serverName, int port, SessionBackupServer handler)
		{
			try
			{
				// The listen backlog is 5 pending connections.
				ssock = new ServerSocket(port, 5);
			} catch (Exception e)
			{
				System.out.println("Could not create server port");
				System.out.println(e.toString());
				SessionBackupServer.exit(0);
			}
			backupServer = handler;

			// NCONNS-1 threads are started here, and the last Protocol runs on the calling thread,
			// so runServer does not return while that loop runs.
			for (int i = 1; i < NCONNS; i++)
			{
				new Thread(new Protocol()).start();
			}
			System.out.println("Cluster Server " + serverName + " operational at " + new Date());
			Logger.flushLogger();
			Logger.started();
			(new Protocol()).run();
		}

		public static void init(ServerConfig sc, ClusterConfig cc)
		{
			String[] serverHosts = cc.getServerHosts();

			if (serverHosts == null || serverHosts.length == 0)
			{
				System.out.println("No servers specified for server-based cluster backup");
				ServerMain.exit(0);
			}
			int[] serverPorts = cc.getServerPorts();
			String[] serverNames = cc.getServerNames();
			String[] readonlyServers = sc.getParameters().lookupAll("backup.readonly");
			
			// Smart mode is chosen when this parameter equals "smart", ignoring case; any other
			// value sets up the ring built below.
			smartBalancer = cc.getParameters().lookup("loadBalancer.type").equalsIgnoreCase("smart");

			// Check the readonly servers list for invalid servers
			if (readonlyServers != null)
			{
				// Every read-only entry must name a configured server by "host:port" or by name,
				// or startup stops and lists the valid values.
				for (int i = 0; i < readonlyServers.length; i++)
				{
					boolean found = false;
					for (int j = 0; j < serverHosts.length; j++)
					{
						String fullName = serverHosts[j] + ":" + serverPorts[j];
						if (readonlyServers[i].equalsIgnoreCase(fullName) || readonlyServers[i].equalsIgnoreCase(serverNames[j]))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						System.out.println("backup.readonly: unknown cluster backup server " + readonlyServers[i]);
						System.out.println("Valid values are:");
						for (int j = 0; j < serverHosts.length; j++)
						{
							String fullName = serverHosts[j] + ":" + serverPorts[j];
							System.out.println("\t" + fullName);
						}
						ServerMain.exit(0);
					}
				}
			}

			// Server hosts, ports and names are indexed together, so the three arrays must line
			// up.
			nMgrs = serverHosts.length;
			mgrs = new SockSessionManager[nMgrs];
			int nwritable = 0;

			for (int i = 0; i < nMgrs; i++)
			{
				String serverHost = serverHosts[i];
				int serverPort = serverPorts[i];
				boolean bReadonly = isServerReadonly(serverNames[i], serverHost, serverPort, readonlyServers);

				mgrs[i] = new SockSessionManager(serverHost, serverPort, bReadonly);
				if (!bReadonly)
				{
					nwritable++;
				}
			}

			// Without any writable storage there is no point in going on
			if (nwritable == 0)
			{
				System.out.println("Configuratin Error:  No writable cluster session backup is available");
				ServerMain.exit(1);
			}

			if (nMgrs > 1 && !smartBalancer)
			{
				// Form the ordered list
				for (int i = 0; i < nMgrs - 1; i++)
				{
					// Each manager backs up to the next one and the last goes back to the first,
					// e.g. with three servers: 0 to 1, 1 to 2, 2 to 0.
					mgrs[i].backup = mgrs[i + 1];
				}
				mgrs[nMgrs - 1].backup = mgrs[0];
			}
			Session.smartBalancer = smartBalancer;
		}
	}
