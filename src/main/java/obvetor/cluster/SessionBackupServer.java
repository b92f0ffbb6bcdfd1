package obvetor.cluster;

import obvetor.server.utils.Callbacks;
import obvetor.server.utils.Logger;
import obvetor.server.utils.Parameters;
import obvetor.tools.WindowsServiceHandler;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A simple RMI server for storing cluster session information
 */
public class SessionBackupServer extends UnicastRemoteObject implements SessionStorage, Runnable {

    static final int MAX_REGISTRY_STARTUP = 5;

    static final int NUM_SLOTS = 64;
    static final int SLOT_MASK = NUM_SLOTS - 1;

    Hashtable[] storage = new Hashtable[NUM_SLOTS];
    boolean startup = true;
    static Process registryProcess = null;

    static ClusterConfig cfg = null;

    /**
     * Monitor RMI registry process
     */
    class RegistryWatcher implements Runnable {
        public void run() {
            InputStream in = registryProcess.getErrorStream();

            // Keep the pipe from filling up
            try {
                in.read();
                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = in.read()) != -1) sb.append((char) c);
                registryProcess.waitFor();
                registryProcess = null;
                if (!startup) {
                    System.out.println("RMI Registry startup has failed!");
                    System.out.println(sb.toString());
                }
            } catch (Exception e) {
                if (!startup) e.printStackTrace();
            }

            // If this happened after a successful launch, exit
            if (!startup) exit(1);
            registryProcess = null;
        }
    }

    /**
     * Called to initialise the server
     */
    public SessionBackupServer() throws java.rmi.RemoteException {
        for (int i = 0; i < NUM_SLOTS; i++) storage[i] = new Hashtable();
    }

    /**
     * Delete specified session
     */
    public void delete(String sessionId) throws java.rmi.RemoteException {
        storage[sessionId.hashCode() & SLOT_MASK].remove(sessionId);
    }

    /**
     * Get session data for given session ID.  If no data is available, or a positive
     * generation is supplied and the stored generation is <= it, return null
     */
    public SessionBytes get(String sessionId, int generation) throws java.rmi.RemoteException {
        Hashtable store = storage[sessionId.hashCode() & SLOT_MASK];
        synchronized (store) {
            SessionData sd = (SessionData) store.get(sessionId);
            if (sd == null) return null;
            if (generation > 0 && sd.generation <= generation) return null;
            return sd.data;
        }
    }

    /**
     * Store session data for specified session ID. If the session data is already in
     * place, and is of a generation >= that given, then no action is taken. The timeout
     * is given as a time interval (in milliseconds) from the current time; one of 0 or
     * less keeps the data with no expiry.
     */
    public void put(String sessionId, int generation, SessionBytes data, long timeout) throws java.rmi.RemoteException {
        Hashtable store = storage[sessionId.hashCode() & SLOT_MASK];
        synchronized (store) {
            SessionData sd = (SessionData) store.get(sessionId);
            if (sd == null) {
                sd = new SessionData();
                store.put(sessionId, sd);
            } else if (generation > 0 && sd.generation >= generation) return;

            sd.data = data;
            sd.timeout = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            sd.generation = generation;
        }
    }

    /**
     * Shutdown the session backup server
     */
    public void exitServer() throws java.rmi.RemoteException {
        if (registryProcess != null) {
            try {
                registryProcess.destroy();
            } catch (Exception e) {
            }
        }
        exit(1);
    }

    /**
     * Called to periodically flush old sessions from the server. Keep sweeping every
     * ten minutes until the thread is terminated
     */
    public void run() {
        try {
            for (; ;) {
                Thread.sleep(600000);

                long t = System.currentTimeMillis();

                for (int i = 0; i < NUM_SLOTS; i++) {
                    Hashtable store = storage[i];
                    Enumeration en = store.keys();

                    while (en.hasMoreElements()) {
                        String key = (String) en.nextElement();
                        synchronized (store) {
                            SessionData sd = (SessionData) store.get(key);
                            if (sd != null && t > sd.timeout) store.remove(key);
                        }
                    }
                }
            }
        } catch (InterruptedException x) {
        }
    }

    /**
     * Called to start the registry watcher
     */
    void startRegistryWatcher() {
        (new Thread(new RegistryWatcher())).start();
    }

    /**
     * Called to exit
     */
    public static void exit(int status) {
        Logger.closeLogger();
        System.exit(status);
    }

    /**
     * Main method - launch the cluster session storage server
     */
    public static void main(String args[]) {
        WindowsServiceHandler.checkForService(args);

        try {
            Logger.startLogging(args, "Clusterlog");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.out.println("Blazix Cluster Session Storage Server 1.2");
        System.out.println("Copyright (C) Example Software, 2001-2006");
        System.out.println("All rights reserved");
        System.out.println();

        cfg = new ClusterConfig(args);
        Parameters params = cfg.getParameters();
        if (params.noConfigFile()) {
            System.err.println("Could not find cluster initialization file, exiting");
            System.exit(1);
        } else {
            System.out.println("Configuration file: "+(new File(params.getFileName())).getAbsolutePath());
        }

        // Validate the cluster configuration
        if (!cfg.validateIniFile(System.err)) {
            System.out.println("Errors in initialization file " + cfg.getParameters().getFileName());
            System.out.println("Cluster server terminating.");
            exit(0);
        }

        // If this is not going to be the server for this cluster, terminate this process
        if (!cfg.getLiveSessionManager()) {
            System.out.println("Cluster is file-backed: " + cfg.getParameters().getFileName());
            System.out.println("Cluster server terminating.");
            exit(0);
        }

        // Get our local server index
        int popIndex = cfg.getLocalServerIndex(args);
        String localHost = null;
        if (popIndex != -1) localHost = cfg.getServer(popIndex);
        if (localHost == null) {
            System.out.print("Cannot locate host ");
            try {
                System.out.print(InetAddress.getLocalHost().getHostName());
            } catch (Exception x) {
            }
            System.out.println(" in cluster initialization file (as a cluster server)");
            exit(0);
        }

        try {
            System.out.println("Starting server on " + localHost);
            SessionBackupServer sbs = new SessionBackupServer();
            int localPort = cfg.getPort(popIndex);

            // Launch the server thread
            (new Thread(sbs)).start();

            // Launch the admin interface
            (new ClusterAdmin(sbs)).init(cfg.getAdminPassword(popIndex), cfg.getAdminPort(popIndex));

            // Launch the JConnect server
            Callbacks.getJConnect().backup(localHost, localPort, sbs);

            // Register the server into the naming service
            String name = "//" + localHost + "/BlazixSessionClusterBackup";
            if (System.getSecurityManager() == null) {
                System.setSecurityManager(new RMISecurityManager());
            }
            for (int i = 0; i < MAX_REGISTRY_STARTUP; i++) {
                if (i == MAX_REGISTRY_STARTUP - 1) sbs.startup = false;
                Thread.sleep(5000);
                try {
                    registryProcess = Runtime.getRuntime().exec("rmiregistry " + localPort);
                } catch (Exception ex) {
                    System.out.println("** Failed to start rmiregistry at port " + localPort);
                    ex.printStackTrace();
                    exit(0);
                }
                sbs.startRegistryWatcher();
                Thread.yield();
                Thread.sleep(5000);
                if (registryProcess != null) {
                    try {
                        Naming.rebind(name, sbs);
                        break;
                    } catch (ConnectException rex) {
                        if (i == MAX_REGISTRY_STARTUP - 1) {
                            rex.printStackTrace();
                            exit(0);
                        }
                        try {
                            registryProcess.destroy();
                            Thread.sleep(5000);
                        } catch (Exception eee) {
                        }
                    }
                }
            }
            sbs.startup = false;
            System.out.println();
            System.out.println("Server operational at " + new Date());
            Logger.flushLogger();
            Logger.started();
        } catch (Exception e) {
            if (registryProcess != null) registryProcess.destroy();
            e.printStackTrace();
            System.exit(1);
        }
    }
}
