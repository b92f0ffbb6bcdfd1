/*
 * Exposes an EjbServer over Java RMI. This remote object passes each lookup, locate and
 * name-server call on to the wrapped EjbServer, and serverMain starts the process. Startup
 * launches an rmiregistry child process on the configured port and watches its error stream from a
 * separate thread. It then binds this object under //host:port/BlazixEjbServer, making up to five
 * attempts. Once bound it loads the EJB homes, starts a registration thread for each configured
 * name-server and starts the admin service. The registryProcess and startup fields are shared
 * between the main thread and the watcher thread, and exit is the common path that closes data
 * sources and the logger.
 */
package obvetor.ejb.server;

import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejb.client.EjbLocator;
import obvetor.ejb.config.EjbConfig;
import obvetor.jdbc.DataSourceMapper;
import obvetor.server.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * setServer must run before any remote call arrives, because every delegating method dereferences
 * server.
 */
public class EjbServerJRMP extends UnicastRemoteObject implements EjbJndiRemote, EjbLocator, ServerRemoteRef, LocalServerRef, EjbNaming {

  /**
   * Keeps this server registered with one name-server for the life of the process: it registers,
   * then pings, and registers again whenever a ping fails.
   */
  class RegistrationThread implements Runnable
  {
    String target;
    String connection;
    EjbNaming naming = null;
    DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    public void run()
    {
      while (true) {

        // A null naming means this server is not registered, either at first or after a failed
        // ping.
        if (naming == null) {

          try {

            System.out.println(dtf.format(new Date()) + ": Attempting registration with name-server " + connection);

            EjbNaming found = (EjbNaming) Naming.lookup(target);
            // Sends the whole current home list each time, so a name-server that lost its state
            // receives everything again.
            found.registerHomes(server.getHostNameAndPort(server.config), server.getHomeNames());
            naming = found;

            System.out.println(dtf.format(new Date()) + ": Successfully registered with " + connection);

          } catch (Exception e) {

            System.out.println(dtf.format(new Date()) + ": Registration with " + connection + " failed, will retry");
          }

          // The one-minute sleep also follows a successful registration, so the first ping comes a
          // minute later.
          try {
            Thread.sleep(REGISTER_RETRY_INTERVAL);
          } catch (InterruptedException ie) {
            // An interrupt is the only way out of this loop.
            return;
          }

        } else {

          try {
            // A dead or restarted name-server makes this remote call throw, and that clears naming
            // so the next pass registers again.
            naming.ping();
            Thread.sleep(REGISTER_CHECK_INTERVAL);
          } catch (InterruptedException ie) {
            return;
          } catch (Exception e) {
            
            System.out.println(dtf.format(new Date()) + ": Disconnected from name-server " + connection);
            naming = null;
          }
        }
      }
    }

    RegistrationThread(String tgt, String conn)
    {
      target = tgt;
      connection = conn;
    }
  }

  /**
   * Detects the death of the rmiregistry child process and reports it through the registryProcess
   * field.
   */
  class RegistryWatcher implements Runnable
  {
    public void run()
    {
      // registryProcess is an object variable

      InputStream es = registryProcess.getErrorStream();

      try {

        int c;

        // Reading stderr to end-of-stream blocks until the registry closes it, normally when it
        // exits; the text is kept only to print on failure.
        c = es.read();

        StringBuffer sb = new StringBuffer();
        if (c != -1)
          sb.append((char) c);

        while ((c = es.read()) != -1)
          sb.append((char) c);

        registryProcess.waitFor();

        // Clearing registryProcess is the signal that serverMain checks after its five-second
        // wait.
        registryProcess = null;
        // While startup is true, a dead registry is silent and serverMain retries. On the last
        // attempt or after startup, its stderr is printed and the process exits with 1.
        if (!startup) {
          System.out.println("RMI Registry startup has failed!");
          System.out.println(sb.toString());
        }

      } catch (Exception exc) {
        if (!startup) exc.printStackTrace();
      }
      if (!startup) exit(1);
      registryProcess = null;
    }
  }

  /**
   * One-shot registration: waits 30 seconds before each attempt and returns after the first
   * successful registerHomes, with no ping checks afterwards.
   */
  class RetryRegister implements Runnable
  {
    String target;
    String connection;

    public void run()
    {
      // sleep some
      while (true) {

        try {

          Thread.sleep(30000L);
        }
        catch (InterruptedException ie) {
          return;
        }

        try {

          System.out.println("Retrying registration with name-server " + target);

          EjbNaming naming = (EjbNaming) Naming.lookup(target);
          naming.registerHomes(server.getHostNameAndPort(server.config), server.getHomeNames());

          System.out.println("Registration succeeded");
          return;

        } catch (Exception e) {

          System.out.println("Registration failed: " + e.toString());
        }

      }

    }

    RetryRegister(String tgt, String conn)
    {
      target = tgt;
      connection = conn;
    }
  }

  /**
   * 1 * 60 * 1000 = 60,000 ms between failed registration attempts.
   */
  static final long REGISTER_RETRY_INTERVAL = 1 * 60 * 1000; // one minute
  static final long REGISTER_CHECK_INTERVAL = 1 * 60 * 1000; // one minute

  /**
   * Each attempt sleeps at least ten seconds, so five attempts take at least 50 seconds.
   */
  static final int MAX_REGISTRY_STARTUP = 5;
  static final long SHUTDOWN_PERIOD = 1000 * 15;  // 15 seconds
  
  EjbServer server;
  String connectString;

  EjbJndiRemote jndiRemoteRef = null;
  LocalServerRef localServerRef = null;
  /**
   * Set by serverMain for each launch and set to null by the watcher thread when the process ends.
   */
  Process registryProcess = null;
  /**
   * Tells RegistryWatcher whether a registry death is still retryable.
   */
  boolean startup = true;
  DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

  public EjbServerJRMP() throws RemoteException
  {
	  super();
  }

  public void setServer(EjbServer srv) { server = srv; }

  public boolean initialize(String[] args, PrintStream out) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
    return server.initialize(args, out);
  }

  public boolean initEjbEnvs(PrintStream out) {
    return server.initEjbEnvs(out);
  }

  public Object getEjbHome(String ejbHomeName, String encodedCreds, String user) throws RemoteException {
    return server.getEjbHome(ejbHomeName, encodedCreds, user);
  }

  public String getEjbClass(String ejbName) throws RemoteException {
    return server.getEjbClass(ejbName);
  }

  public EJBHome getEjbHomeByClassName(String className, String encodedCreds, String user) throws RemoteException {
    return server.getEjbHomeByClassName(className, encodedCreds, user);
  }

  public java.util.Vector getEjbList() throws RemoteException {
    return server.getEjbList();
  }

  public String getEjbServer(String ejbName) throws RemoteException {
    return server.getEjbServer(ejbName);
  }

  public boolean isNamingServer() throws RemoteException {
    return server.isNamingServer();
  }

/* locatables */

  public EJBHome locateEJBHome(EjbHandle handle, String encodedCredentials, String id, String ipAddress) throws RemoteException {
    return server.locateEJBHome(handle, encodedCredentials, id, ipAddress);
  }
  
  public EJBHome locateEJBHome(EjbHandle handle, String encodedCredentials, String ipAddress) throws RemoteException {
    return server.locateEJBHome(handle, encodedCredentials, ipAddress);
  }

  public EJBObject locateEJBObject(EjbHandle handle, String encodedCredentials, String ipAddress) throws RemoteException {
    return server.locateEJBObject(handle, encodedCredentials, ipAddress);
  }

  public EJBObject locateEJBObject(EjbHandle handle, String encodedCredentials, String id, String ipAddress) throws RemoteException {
    return server.locateEJBObject(handle, encodedCredentials, id, ipAddress);
  }

/* END locatables */

  public EjbJndiRemote getRemoteJndiRef() throws RemoteException {
    // Looks up this server's own binding through the registry and caches it. A failed lookup
    // leaves the cache null, so the next call tries again, while this caller gets null.
    if (jndiRemoteRef == null)
      try {
        jndiRemoteRef = (EjbJndiRemote) Naming.lookup(connectString);
      } catch (Exception e) {
        // can't handle exc, too late
        e.printStackTrace();
        return null;
      }
    return jndiRemoteRef;
  }

  public LocalServerRef getLocalServerRef() throws RemoteException {
    if (localServerRef == null)
      try {
        localServerRef = (LocalServerRef) Naming.lookup(connectString);
      } catch (Exception e) {
        // can't handle exc, too late
        e.printStackTrace();
        return null;
      }
    return localServerRef;
  }

  public void serverFailed(String server, String encodedCredentials) throws java.rmi.RemoteException {
    this.server.serverFailed(server, encodedCredentials);
  }

  public String getHostString() {
    return connectString;
  }

  /* name-server */
  public void registerHome(String ejbName, String serverName) throws RemoteException {
    server.registerHome(ejbName, serverName);
  }

  public void registerHomes(String serverName, Vector homeNames) throws RemoteException {
    server.registerHomes(serverName, homeNames);
  }

  public void unregisterHome(String ejbName, String serverName) throws RemoteException {
    server.unregisterHome(ejbName, serverName);
  }

  public void unregisterAll(String serverName) throws RemoteException {
    server.unregisterAll(serverName);
  }

  /**
   * Always true; a caller learns the server is gone because the remote call throws instead.
   */
  public boolean ping() throws RemoteException {
    return true;  }

  void startRegistryWatcher()
  {
      new Thread(new RegistryWatcher()).start();
  }

  void registerWithNameServer(EjbConfig config, String svr)
  {
    if (!config.haveNaming())
      return;

    // Uses the same binding name that serverMain uses for itself, so svr names another server's
    // host and port.
    String name = "//" + svr + "/BlazixEjbServer";

    new Thread(new RegistrationThread(name, svr)).start();
  }

  /**
   * Calls onShutdown and unbinds so that no new lookups find this server, then waits 15 seconds.
   * An exception from unbind skips the wait. The process always exits with 1.
   */
  public void shutDown()
  {
    server.onShutdown();

    try {
      Naming.unbind(connectString);
      Thread.sleep(SHUTDOWN_PERIOD);
    } catch (Exception ignore) {
    }

    System.out.println("Server shutting down");

    try {
      if (registryProcess != null)
        registryProcess.destroy();
    } catch (Exception e) {
    }

    exit(1);
  }

  /**
   * Closes data sources and the logger first, because nothing runs after System.exit.
   */
  public static void exit(int code)
  {
    DataSourceMapper.closeAll();
    Logger.closeLogger();
    System.exit(code);
  }

  public static void serverMain(String[] args, EjbConfig config)
  {
	
      System.out.println("JRMP version");
      System.out.println();

	  // An existing security manager is kept. EjbSecurityManager is installed only when there is
	  // none.
	  if (System.getSecurityManager() == null)
		  System.setSecurityManager(new EjbSecurityManager());

      EjbServer.isProtoJrmp = true;

      EjbServerJRMP server = null;

      try {
        server = new EjbServerJRMP();
        // Links the two objects both ways: EjbServer gets this RMI wrapper, and the wrapper
        // delegates to it.
        server.setServer(new EjbServer(config, server));

        if (!server.initialize(args, System.out)) {
          System.out.println("Initialization failed, EJB Server exiting");
          exit(0);
        }
        
      } catch (Exception e) {
    	  e.printStackTrace();
        exit(0);
      }

      EjbServer.initProps(server.server);

      // The same string is used for rebind, for unbind at shutdown and for self-lookups.
      server.connectString = "//" + server.server.getHostNameAndPort(config) + "/BlazixEjbServer";

      int tries = 0;

      try {
        while (tries < MAX_REGISTRY_STARTUP) {

          // With tries running from 0 to 4, the fifth attempt sets startup to false, so the
          // watcher reports and exits if that registry dies.
          if (tries == MAX_REGISTRY_STARTUP - 1)
            server.startup = false;

          // Waits five seconds before launching and five seconds after, giving a registry that
          // dies at once time to be seen by the watcher.
          Thread.sleep(5 * 1000);

          // start registry

          try {

            // A launch failure ends the server at once, with no retry.
            // The registry reads the classes of bound stubs from env.class.path.
            server.registryProcess = Runtime.getRuntime().exec(new String[] {"rmiregistry", "-J-Denv.class.path=" + System.getProperty("java.class.path"), String.valueOf(server.server.getHostPort(config))});

          } catch (Exception e) {

            System.out.println("** Failed to start rmiregistry");
            e.printStackTrace();
            exit(0);
          }

          server.startRegistryWatcher();

          Thread.yield();
          Thread.sleep(5 * 1000);

          // A null here means the watcher saw the registry end during startup, and that counts as
          // a failed attempt.
          if (server.registryProcess == null) {
            ++tries;
            continue;
          }

          try {

            // rebind replaces any earlier binding under the same name instead of failing.
            Naming.rebind(server.connectString, server);

          } catch (ConnectException e) {

            // On the final attempt a refused connection ends the process. Earlier attempts kill
            // this registry and start a new one.
            if (tries == MAX_REGISTRY_STARTUP - 1) {
                e.printStackTrace();
              exit(0);
            }
            try {
              server.registryProcess.destroy();

              Thread.sleep(5 * 1000);
            } catch (Exception e2) {
            }
            ++tries;
            continue;
          }
          break;
        }

        // From this point any registry death makes the watcher print its stderr and exit.
        server.startup = false;

        System.out.println("Listening at " + server.server.getHostNameAndPort(config));

        // find saved home refs
        if (!server.initEjbEnvs(System.err)) {
          System.out.println("Failed to initialize EJB homes, exiting");
          // The registry is a separate OS process, so it is destroyed before exiting.
          if (server.registryProcess != null)
            server.registryProcess.destroy();
          exit(0);
        }

        // Each ejb.nameServer value gets its own RegistrationThread; null means none are
        // configured.
        String[] remotes = config.getParameters().lookupAll("ejb.nameServer");

        if (remotes != null)
          for (int i = 0; i < remotes.length; i++)
            server.registerWithNameServer(config, remotes[i]);

        // start admin
        new AdminJRMP(server).init(config.getParameters());

        System.out.println();
        System.out.println("EJB Server operational at " + new java.util.Date());
        Logger.flushLogger();
        Logger.started();
        System.out.println();

      } catch (Exception e) {

        // Any failure after the registry was launched destroys the child process before exiting
        // with 0.
        if (server.registryProcess != null)
          server.registryProcess.destroy();
        e.printStackTrace();
        exit(0);
      }
  }
  
}
