/*
 * Reads the cluster ini file through Parameters and hands out its addresses and per-server
 * settings. The file is named by the caller or by a -t argument, or else found from a built-in
 * list of candidates. The admin and JMS address lists are read at construction. Server and manager
 * data appear only after validateIniFile succeeds, so the host and port getters give null or -1
 * before then. getLocalServerIndex picks this process's slot, first from a name on the command
 * line and otherwise by matching local addresses against the configured hosts.
 */
package obvetor.cluster;

import obvetor.server.utils.Logger;
import obvetor.server.utils.Parameters;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ClusterConfig {

    /**
     * Set by the first constructor call; configurations built later never replace it.
     */
    static ClusterConfig instance = null;

    public static ClusterConfig getInstance() {

        // The constructor stores itself in instance, so the new object needs no assignment here.
        if (instance == null)
            new ClusterConfig();

        return instance;
    }

    public static Parameters getServerParameters() {
      return getInstance().getParameters();
    }

    String[] webAdminAddrs;
    /**
     * serverNames, serverHosts, serverPorts and adminPorts are parallel arrays indexed by position
     * in the clusterServer.name list.
     */
    String[] serverNames;
    String[] ejbAdminAddrs;
    String[] jmsAdminAddrs;
    String[] jmsAddrs;
    String[] serverHosts;
    int[] serverPorts;
    int[] adminPorts;
    /**
     * Parallel arrays indexed by position in the serverManager.name list.
     */
    String[] mgrNames;
    String[] mgrHosts;
    int[] mgrPorts;

    /**
     * These defaults hold until validateIniFile reads backup.type and loadBalancer.type.
     */
    boolean smartBalancer = true;
    boolean fileBased = false;
    String  sessionDir = null;

    /**
     * Becomes true only when backup.type is "file" or "server" and its checks pass.
     */
    boolean webConfigured = false;

    Parameters parameters = new Parameters();

    public ClusterConfig() {
        this(null, null);
        }

    public ClusterConfig(String args[]) {
        this(null, args);
        }

    public ClusterConfig(String iniFileName) {
        this(iniFileName, null);
        }

    public ClusterConfig(String iniFileName, String args[]) {

      if (instance == null)
        instance = this;

      // Scanning stops one short of the end, so a final -t with no value is ignored. For example,
      // {"-t","c.ini"} selects "c.ini". An explicit iniFileName always takes precedence over the
      // arguments.
      if (iniFileName == null && args != null) {
        for (int i = 0; i < args.length-1; i++) {
          if (args[i].equalsIgnoreCase("-t") || args[i].equalsIgnoreCase("/t")){
            iniFileName = args[i+1];
            break;
            }
          }
        }

      if (iniFileName != null)
        parameters.initialize(iniFileName, null, null);
      else
        parameters.initialize(null, "obvetor.cluster.config",
            new String[] {
                "C:\\BlazixCluster.ini",
                "/usr/blazix/Cluster.ini",
                "cluster.ini"
            } );

      // The path is printed only when a file was actually found.
      if (!parameters.noConfigFile())
          System.out.println("Cluster initialization file: " +
            new File(parameters.getFileName()).getAbsolutePath());

      webAdminAddrs = parameters.lookupAll("web.admin");
      ejbAdminAddrs = parameters.lookupAll("ejb.admin");
      jmsAdminAddrs = parameters.lookupAll("jms.admin");
      jmsAddrs = parameters.lookupAll("jms.server");

      }	
	/**
	 * Matches names case-insensitively. Returns -1 when there is no match or when the names were
	 * never loaded, which happens when validation did not cover server-based backup.
	 */
	int serverIndex(String name) {
	    if (serverNames == null)
	        return -1;

		for (int i = 0; i < serverNames.length; i++)
			if (name.equalsIgnoreCase(serverNames[i]))
				return i;

		return -1;
	}

	/**
	 * The first argument that is not an option (-t/-c/-log with its value, or a flag such as
	 * -noConsole) is taken as the server name. For
	 * example, {"-t","c.ini","node2"} returns the index of "node2". An unknown name gives -1 with
	 * no host lookup.
	 */
	public int getLocalServerIndex(String args[]) {

        // If no plain argument appears, the loop ends and the local host addresses decide the
        // index. A trailing -t with no value simply ends the scan.
        int i = 0;

        // A server name may be given on the command line. Skip the
        // ini file and config directory options to find it
        while (i < args.length){

            String thisArg = args[i++];

            if (thisArg.equalsIgnoreCase("-t") ||
                thisArg.equalsIgnoreCase("/t")    )
            {
                i++;  // and ignore filename specification
                continue;
            }

            if (thisArg.equalsIgnoreCase("-c") ||
                thisArg.equalsIgnoreCase("/c") ||
                thisArg.equalsIgnoreCase("-log") ||
                thisArg.equalsIgnoreCase("/log")    )
            {
                i++;  // and ignore config directory or log name as well
                continue;
            }

            // Any argument starting with - or / counts as a flag, so a server name cannot start
            // with either character.
            if (thisArg.startsWith("-") || thisArg.startsWith("/"))
                continue;  // -noConsole and the other flags

            // a servername must have been specified, return its index
            // if it was valid (if it was not, -1 is the proper index)
            return serverIndex(thisArg);
        }

        // Host matching needs the host array that validateIniFile fills for server-based backup.
        if (serverHosts == null)
            return -1;

        try {
            String localHost = InetAddress.getLocalHost().getHostName();
            InetAddress localInetAddrs[] = InetAddress.getAllByName(localHost);

            // see if any of these addresses match one of the
            // configured cluster server hosts

			for (int j = 0; j < serverHosts.length; j++) {
                InetAddress iAddr = InetAddress.getByName(serverHosts[j]);
				for (int k = 0; k < localInetAddrs.length; k++) {
                    if (localInetAddrs[k].equals(iAddr))
						return j;
                }
			}
            return -1;
        }
        catch (Exception e) {
            // Any lookup failure ends the process with status 1 after the log is flushed.
            e.printStackTrace();
            Logger.flushLogger();
            System.exit(1);
        }
        // Reached only if no path above returns; System.exit itself does not return.
        return -1;
    }

	/**
	 * Returns "host:port", for example "b:8081" for a host b on port 8081, or null for an index
	 * out of range.
	 */
	public String getServer(int index) {
		if (index < 0 || serverHosts == null || index >= serverHosts.length)
			return null;
		return serverHosts[index] + ":" + serverPorts[index];
	}

	public String getHost(int index) {
		if (index < 0 || serverHosts == null || index >= serverHosts.length)
			return null;
		return serverHosts[index];
	}

	public int getPort(int index) {
		if (index < 0 || serverHosts == null || index >= serverHosts.length)
			return -1;
		return serverPorts[index];
	}

	public String getAdminPassword(int index) {
		if (index < 0 || serverHosts == null || index >= serverHosts.length)
			return null;
		// Looked up under the server's name on every call; nothing is cached.
		return parameters.lookup("clusterServer." +
			serverNames[index] + ".adminPassword");
	}

	public int getAdminPort(int index) {
		if (index < 0 || serverHosts == null || index >= serverHosts.length)
			return -1;
		// Gives -1 when the server has no adminPort entry.
		return parameters.lookupInt("clusterServer." +
			serverNames[index] + ".adminPort", -1);
	}

	/**
	 * Each getter returns the field itself, so a caller that changes the array changes this
	 * configuration.
	 */
	public String[] getWebAdminAddrs() {
		return webAdminAddrs;
	}

	public String[] getEjbAdminAddrs() {
		return ejbAdminAddrs;
	}

	public String[] getJmsAdminAddrs() {
		return jmsAdminAddrs;
	}

	public String[] getJmsAddrs() {
		return jmsAddrs;
	}

	public String[] getServerHosts() {
		return serverHosts;
	}

	public int[] getServerPorts() {
		return serverPorts;
	}

	public int[] getServerAdminPorts() {
		return adminPorts;
	}

	public String[] getServerNames() {
		return serverNames;
	}

	public int getNumServerManagers() {
		return mgrNames == null ? 0 : mgrNames.length;
	}

	public String[] getServerManagerNames() {
		return mgrNames;
	}

	public String[] getServerManagerHosts() {
		return mgrHosts;
	}

	public int[] getServerManagerPorts() {
		return mgrPorts;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public boolean hasSmartBalancer() {
		return smartBalancer;
	}

	/**
	 * True by default, and true after validation unless backup.type is "file".
	 */
	public boolean getLiveSessionManager() {
		return !fileBased;
	}

	public String getSessionDir() {
		return sessionDir;
	}

	public boolean isWebConfigured() {
		return webConfigured;
	}

	/**
	 * Passed to Parameters.validate. The first row lists plain keys. The other rows begin with the
	 * serverManager and clusterServer prefixes that this class combines with a name to build
	 * per-server keys.
	 */
	final static String validIniStrings[][] = {
		{"web.admin", "ejb.admin", "jms.admin", "jms.server", "loadBalancer.type",
			"backup.type", "backup.location"},
		{"serverManager", "host", "port", "password"},
		{"clusterServer", "host", "port", "adminPort", "adminPassword"}
	};

	public boolean validateIniFile(PrintStream err) {
		return validateIniFile(err, true, false);
	}

	/**
	 * Fields are filled while checking, so a false result can leave them partly set. Checking
	 * stops at the first problem after printing it to err.
	 */
	public boolean validateIniFile(PrintStream err,
			boolean checkWeb, boolean checkMgr) {

		if (parameters.noConfigFile()) {
			err.println("Cluster initialization file not found");
			return false;
		}

		if (!parameters.validate(validIniStrings, err))
			return false;

		if (checkWeb) {
			String type = parameters.lookup("backup.type");

			// A blank or missing backup.type returns true at once and skips the manager check even
			// when checkMgr is set.
			if (type == null || type.equals(""))
				return true;	// ok, not configured

			if (type.equalsIgnoreCase("file"))
				fileBased = true;
			else if (type.equalsIgnoreCase("server"))
				fileBased = false;
			else {
				err.println("Cluster file has backup.type=" + type +
					", must be \"file\" or \"server\"");
				return false;
			}

			// File-based backup needs only a location; the load balancer and server list are not
			// read.
			if (fileBased) {
				sessionDir = parameters.lookup("backup.location");
				if (sessionDir == null || sessionDir.equals("")) {
					err.println("Cluster initialization file must specify backup.location " +
						"directory for file-based backup");
					return false;
				}
			}

			if (!fileBased) {
				String load = parameters.lookup("loadBalancer.type");

				if (load == null || load.equals("")) {
					err.println("Cluster initialization file must specify loadBalancer.type " +
						"for server-based backup");
					return false;
				}

				// "random" and "dumb" both mean the non-smart balancer.
				if (load.equalsIgnoreCase("smart"))
					smartBalancer = true;
				else if (load.equalsIgnoreCase("random") ||
					load.equalsIgnoreCase("dumb"))
					smartBalancer = false;
				else {
					err.println("Cluster file has loadBalancer.type=" + load +
						", must be \"smart\" or \"random\"");
					return false;
				}
				
				serverNames = parameters.lookupAll("clusterServer.name");

				// With no names listed, all server arrays become null, so the indexed getters
				// return null or -1.
				if (serverNames == null || serverNames.length == 0) {
					serverHosts = null;
					serverPorts = adminPorts = null;
				} else {
					serverPorts = new int[serverNames.length];
					serverHosts = new String[serverNames.length];
					adminPorts = new int[serverNames.length];

					for (int i = 0; i < serverNames.length; i++) {
						String name = serverNames[i];
						String host = parameters.lookup("clusterServer." + name + ".host");
						if (host == null) {
							err.println("clusterServer." + name + ".host is not defined");
							return false;
						}
						int port = parameters.lookupInt("clusterServer." + name + ".port", -1);
						// A port of -1 counts as missing, while adminPort is optional and stays -1
						// when absent.
						if (port == -1) {
							err.println("clusterServer." + name + ".port is not defined");
							return false;
						}
						serverHosts[i] = host;
						adminPorts[i] = parameters.lookupInt("clusterServer." + name + ".adminPort", -1);
						serverPorts[i] = port;
						try {
							// A host that cannot be resolved fails validation and leaves the
							// arrays only partly filled.
							InetAddress.getByName(host);
						} catch (UnknownHostException e) {
							err.println("Unknown cluster server host \"" + host + "\"");
							return false;
						}
					}
				}
			}
			webConfigured = true;
		}
		// Each server manager needs a host and a port, and its host must resolve.
		if (checkMgr) {
			mgrNames = parameters.lookupAll("serverManager.name");
			if (mgrNames == null || mgrNames.length == 0) {
				mgrHosts = null;
				mgrPorts = null;
			} else {
				mgrPorts = new int[mgrNames.length];
				mgrHosts = new String[mgrNames.length];
	
				for (int i = 0; i < mgrNames.length; i++) {
					String name = mgrNames[i];
					String host = parameters.lookup("serverManager." + name + ".host");
					if (host == null) {
						err.println("serverManager." + name + ".host is not defined");
						return false;
					}
					int port = parameters.lookupInt("serverManager." + name + ".port", -1);
					if (port == -1) {
						err.println("serverManager." + name + ".port is not defined");
						return false;
					}
					mgrHosts[i] = host;
					mgrPorts[i] = port;
					try {
						InetAddress.getByName(host);
					} catch (UnknownHostException e) {
						err.println("Unknown Server Manager host \"" + host + "\"");
						return false;
					}
				}
			}
		}

		return true;
	}

    // This is for testing.
    public static void main(String args[]) {
      // Builds the configuration from the arguments, runs the default validation, then prints the
      // local index and its "host:port" (or null).
      ClusterConfig clusterConfig = new ClusterConfig(args);
      if (!clusterConfig.validateIniFile(System.err))
        System.exit(1);

      int index = clusterConfig.getLocalServerIndex(args);
      System.out.println("INdex = " + index);

      System.out.println("This Server = " +
          clusterConfig.getServer(index));
    }
}
