package obvetor.ejb.server;

import obvetor.deploy.AuthCheck;
import obvetor.ejb.EjbJarLoader;
import obvetor.ejb.EjbObjectBase;
import obvetor.ejb.EjbTls;
import obvetor.ejb.HomeObject;
import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.client.Misc;
import obvetor.ejb.config.EjbConfig;
import obvetor.ejb.utils.XmtEncode;
import obvetor.jndi.DelayedLookup;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.Logger;
import obvetor.server.utils.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * The EJB server proper. EjbServerJRMP and EjbServerIIOP hold it in their field server and pass
 * the remote calls on to it. Homes are kept by JNDI name, by home interface name and, in homes,
 * by their refnum. A name server also keeps the homes other servers registered with it.
 */
public class EjbServer {
  public static boolean isProtoJrmp = true;
  public static boolean evaluationExpired = false;
  // filled by main from the dataSource.* settings, keyed by JNDI name
  static Hashtable dataSources = new Hashtable();

  EjbConfig config;
  ServerRemoteRef wrapper;
  ServerContext ctx;
  AuthCheck authCheck;
  XmtEncode encoder;
  boolean isNameServer = false;
  Vector homes = new Vector();
  Hashtable homesByName = new Hashtable();
  Hashtable homesByClass = new Hashtable();
  Hashtable jars = new Hashtable();         // jar path -> EjbJarLoader
  Hashtable remoteHomes = new Hashtable();  // JNDI name -> Vector of "host:port"

  public EjbServer(EjbConfig config, ServerRemoteRef wrapper) {
    this.config = config;
    this.wrapper = wrapper;
  }

  /**
   * Stubs handed out name this host, so it must be set before anything is bound.
   */
  static void initProps(EjbServer srv) {
    String host = srv.config.getParameters().lookup("server.address");
    if (host != null)
      System.setProperty("java.rmi.server.hostname", host);
  }

  public boolean initialize(String[] args, PrintStream out) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
    Parameters p = config.getParameters();
    EjbTls.initializeEjbResources();
    // A bean's java:comp/env names resolve in its home's naming map, which the container sets on
    // the calling thread, through the server's JNDI context as in the web server.
    if (System.getProperty("java.naming.factory.initial") == null)
      System.setProperty("java.naming.factory.initial", "obvetor.server.jndi.ServerContextFactory");
    obvetor.server.jndi.ServerContext.setContextLookup(new obvetor.server.jndi.Lookup() {
      public Object lookup(String name) {
        Hashtable env = EjbTls.getNamingMap();
        if (env == null)
          return null;
        if (name.startsWith("java:comp/env/"))
          name = name.substring("java:comp/env/".length());
        Object o = env.get(name);
        return o instanceof DelayedLookup ? ((DelayedLookup) o).lookup(name) : o;
      }
    });

    ctx = (ServerContext) Callbacks.getJConnect().getObject("ejb.ini", config);
    ctx.setParams(homes, new Hashtable(), new Vector(), config);
    EjbObjectBase._ds_setCtx(ctx);
    Misc.setContext(ctx);

    authCheck = (AuthCheck) Class.forName(p.lookupString("authClass", "obvetor.deploy.EjbFileAuthenticator")).newInstance();
    Hashtable authParams = new Hashtable();
    String[] keys = p.getProps().getKeyList();
    for (int i = 0; i < p.getProps().getSize(); i++)
      if (keys[i].startsWith("authParam."))
        authParams.put(keys[i].substring(10), p.lookup(keys[i]));
    authCheck.initialize(authParams);
    EjbObjectBase._ds_setAuthCheck(authCheck);

    encoder = new XmtEncode();
    encoder.setTimeout(config.getUnuseTimeout(), config.getUnuseInterval());
    EjbObjectBase._ds_setEncoder(encoder);

    isNameServer = p.lookupBoolean("isNameServer", false);
    if (deployJars(out, new Vector()) < 0)
      return false;

    p.processStartups();
    return true;
  }

  /**
   * Loads the jars named by ejbJar and those in ejbDir that are new or changed since the last
   * pass. The home of each bean is the class ejb.NAME.homeClass, by default the name of its home
   * interface with "Impl" added, as the EJB compiler generates it. Returns the number of jars
   * deployed, or -1 when one failed.
   */
  int deployJars(PrintStream out, Vector added) {
    Parameters p = config.getParameters();
    Vector files = new Vector();
    String[] names = p.lookupAll("ejbJar");
    if (names != null)
      for (int i = 0; i < names.length; i++)
        files.addElement(new File(names[i]));
    String dir = p.lookup("ejbDir");
    File[] list = dir == null ? null : new File(dir).listFiles();
    if (list != null)
      for (int i = 0; i < list.length; i++)
        if (list[i].getName().toLowerCase().endsWith(".jar"))
          files.addElement(list[i]);

    int n = 0;
    for (int i = 0; i < files.size(); i++) {
      File f = (File) files.elementAt(i);
      EjbJarLoader old = (EjbJarLoader) jars.get(f.getAbsolutePath());
      if (old != null && old.getLastModified() == f.lastModified())
        continue;
      try {
        EjbJarLoader loader = new EjbJarLoader(f);
        Vector ejbs = loader.getEjbNames();
        for (int j = 0; j < ejbs.size(); j++) {
          String name = (String) ejbs.elementAt(j);
          String homeClass = loader.getEjbHomeClass(name);
          HomeObject home = (HomeObject) loader.loadClass(p.lookupString("ejb." + name + ".homeClass", homeClass + "Impl")).newInstance();
          String jndiName = p.lookupString("ejb." + name + ".jndiName", name);
          HomeObject replaced = (HomeObject) homesByName.get(jndiName);
          home._ds_ejbName = name;
          home.setServer(this, jndiName);
          if (replaced == null) {
            home.setRefnum(homes.size());
            homes.addElement(home);
          } else {
            home.setRefnum(replaced.getRefnum());
            homes.setElementAt(home, replaced.getRefnum());
          }
          homesByName.put(jndiName, home);
          homesByClass.put(homeClass, home);
          added.addElement(home);
          out.println("Deployed EJB \"" + name + "\" at JNDI name \"" + jndiName + "\"");
        }
        jars.put(f.getAbsolutePath(), loader);
        n++;
      } catch (Exception e) {
        out.println("Failed to deploy EJB jar " + f.getAbsolutePath() + ": " + e.toString());
        return -1;
      }
    }
    return n;
  }

  public boolean initEjbEnvs(PrintStream out) {
    return setEnvironments(homes, out);
  }

  boolean setEnvironments(Vector list, PrintStream out) {
    boolean ok = true;
    for (int i = 0; i < list.size(); i++)
      if (!((HomeObject) list.elementAt(i)).setEnvironment(homesByClass, dataSources, out))
        ok = false;
    return ok;
  }

  /**
   * The admin "refresh": deploys new and changed jars. Returns their number, or -1 on failure.
   */
  int rescan(PrintStream out) {
    Vector added = new Vector();
    int n = deployJars(out, added);
    if (!setEnvironments(added, out) || n < 0)
      return -1;
    return n;
  }

  void authorize(HomeObject home, String user, String pwd) throws RemoteException {
    if (evaluationExpired)
      throw new RemoteException("EJB Server evaluation trial run expired, the server must be stopped and restarted");
    if (!authCheck.authorize(home._ds_ejbName, user, pwd, null))
      throw new AccessException("User \"" + user + "\" is not authorized for EJB \"" + home._ds_ejbName + "\"");
  }

  EJBHome homeFor(HomeObject home, String user, String pwd) throws RemoteException {
    authorize(home, user, pwd);
    return home.getHomeCtx(encoder.encodeObject(user), null);
  }

  HomeObject findHome(EjbHandle handle) throws RemoteException {
    HomeObject home = (HomeObject) homesByName.get(handle.getHomeName());
    if (home == null)
      throw new NoSuchObjectException("EJB \"" + handle.getHomeName() + "\" not found");
    return home;
  }

  /**
   * The loader of the deployed jar that holds the class, or null.
   */
  EjbJarLoader jarLoader(String className) {
    for (Enumeration e = jars.elements(); e.hasMoreElements(); ) {
      EjbJarLoader loader = (EjbJarLoader) e.nextElement();
      if (loader.hasClass(className))
        return loader;
    }
    return null;
  }

  /**
   * The first server registered for the name, when this is a name server; else null.
   */
  String remoteServer(String jndiName) {
    Vector v = (Vector) remoteHomes.get(jndiName);
    if (!isNameServer || v == null || v.isEmpty())
      return null;
    return (String) v.firstElement();
  }

/* remote side */

  public Object getEjbHome(String jndiName, String user, String pwd) throws RemoteException {
    HomeObject home = (HomeObject) homesByName.get(jndiName);
    if (home == null)
      return remoteServer(jndiName);
    return homeFor(home, user, pwd);
  }

  public String getEjbClass(String jndiName) throws RemoteException {
    HomeObject home = (HomeObject) homesByName.get(jndiName);
    return home == null ? null : home.getRemoteClass().getName();
  }

  /**
   * For the EJB references between beans of this server (LocalEjbLookup): the credentials are
   * those the server encoded for the calling bean's user, so no password is asked again.
   */
  public EJBHome getEjbHomeByClassName(String className, String encodedCreds, String user) throws RemoteException {
    HomeObject home = (HomeObject) homesByClass.get(className);
    if (home == null)
      return null;
    if (evaluationExpired || encoder.getObject(encodedCreds) == null)
      authorize(home, null, null);
    return home.getHomeCtx(encodedCreds, null);
  }

  public Vector getEjbList() throws RemoteException {
    Vector v = getHomeNames();
    for (Enumeration e = remoteHomes.keys(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      if (!v.contains(name) && remoteServer(name) != null)
        v.addElement(name);
    }
    return v;
  }

  public String getEjbServer(String jndiName) throws RemoteException {
    if (homesByName.get(jndiName) != null)
      return getHostNameAndPort(config);
    return remoteServer(jndiName);
  }

  public boolean isNamingServer() throws RemoteException {
    return isNameServer;
  }

  public EJBHome locateEJBHome(EjbHandle handle, String user, String pwd, String id) throws RemoteException {
    return locateEJBHome(handle, user, pwd);
  }

  public EJBHome locateEJBHome(EjbHandle handle, String user, String pwd) throws RemoteException {
    return homeFor(findHome(handle), user, pwd);
  }

  public EJBObject locateEJBObject(EjbHandle handle, String user, String pwd, String id) throws RemoteException {
    return locateEJBObject(handle, user, pwd);
  }

  public EJBObject locateEJBObject(EjbHandle handle, String user, String pwd) throws RemoteException {
    HomeObject home = findHome(handle);
    authorize(home, user, pwd);
    return (EJBObject) home.locateObject(handle);
  }

  /**
   * A client could not reach the server given for the name: it is dropped for that name.
   */
  public void serverFailed(String jndiName, String serverName) throws RemoteException {
    unregisterHome(jndiName, serverName);
  }

  public void registerHome(String jndiName, String serverName) throws RemoteException {
    synchronized (remoteHomes) {
      Vector v = (Vector) remoteHomes.get(jndiName);
      if (v == null)
        remoteHomes.put(jndiName, v = new Vector());
      if (!v.contains(serverName))
        v.addElement(serverName);
    }
  }

  public void registerHomes(String serverName, Vector homeNames) throws RemoteException {
    for (int i = 0; i < homeNames.size(); i++)
      registerHome((String) homeNames.elementAt(i), serverName);
  }

  public void unregisterHome(String jndiName, String serverName) throws RemoteException {
    Vector v = (Vector) remoteHomes.get(jndiName);
    if (v != null)
      v.removeElement(serverName);
  }

  public void unregisterAll(String serverName) throws RemoteException {
    for (Enumeration e = remoteHomes.elements(); e.hasMoreElements(); )
      ((Vector) e.nextElement()).removeElement(serverName);
  }

/* local side */

  public Vector getHomeNames() {
    return new Vector(homesByName.keySet());
  }

  public void onShutdown() {
    System.out.println("EJB Server shutdown started at " + new Date());
  }

  public EjbConfig getConfig() {
    return config;
  }

  public String getHostNameAndPort(EjbConfig config) {
    return ctx.initEjbServer() + ":" + getHostPort(config);
  }

  public int getHostPort(EjbConfig config) {
    return config.getPort(2050);
  }

  public String getHostString() {
    return wrapper.getHostString();
  }

  public LocalServerRef getLocalServerRef() throws RemoteException {
    return wrapper.getLocalServerRef();
  }

/* admin */

  File getUploadDir(String[] error) {
    String dir = config.getParameters().lookup("ejbDir");
    if (dir == null)
      error[0] = "\"ejbDir\" not configured in the EJB configuration file";
    return dir == null ? null : new File(dir);
  }

  /**
   * "refresh" answers true and a message, or false, a message and the error text; "checkdir"
   * answers true, or false and the reason. Only a good "checkdir" keeps the connection.
   */
  boolean processAdminLine(String line, DataInputStream in, DataOutputStream out) throws IOException {
    if (line.equalsIgnoreCase("refresh")) {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      PrintStream msg = new PrintStream(bs, true);
      int n = rescan(msg);
      out.writeBoolean(n >= 0);
      if (n < 0) {
        out.writeUTF("(Re-)Deployment(s) Failed");
        out.writeUTF(bs.toString());
      }
      else
        out.writeUTF(n == 1 ? "1 EJB jar file was (re)deployed" : n + " EJB jar files were (re)deployed");
    }
    else if (line.equalsIgnoreCase("checkdir")) {
      in.readUTF();
      String[] error = new String[1];
      if (getUploadDir(error) != null) {
        out.writeBoolean(true);
        return true;
      }
      out.writeBoolean(false);
      out.writeUTF(error[0]);
    }
    return false;
  }

  /**
   * java obvetor.ejb.server.EjbServer [-c ejb.ini] [-log base] [-noConsole]
   */
  public static void main(String[] args) {
    try {
      Logger.startLogging(args, "Ejblog");
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }

    EjbConfig config = new EjbConfig();
    if (!config.initialize(System.err, args, dataSources, false) || !config.validate(System.err))
      EjbServerJRMP.exit(1);

    if (config.useIiop())
      EjbServerIIOP.serverMain(args, config);
    else
      EjbServerJRMP.serverMain(args, config);
  }
}
