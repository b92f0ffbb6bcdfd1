/*
 * Runs an EJB server over IIOP: the remote methods forward to an EjbServer, and serverMain starts
 * everything up. serverMain builds this object and its EjbServer, initializes them and launches a
 * tnameserv child process, retrying up to MAX_REGISTRY_STARTUP times. A RegistryWatcher thread
 * reads that process's output, while the main thread binds this object as "BlazixEjbServer" in a
 * COS naming context whose ORB carries JarLoaderInterceptor. It then initializes the EJB homes,
 * starts one RegistrationThread per configured name-server and starts the admin service. The main
 * thread and the watcher share registryProcess and startup: a null process marks a dead tnameserv,
 * and startup decides whether that death is fatal.
 */
package obvetor.ejb.server;

import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejb.client.EjbLocator;
import obvetor.ejb.config.EjbConfig;
import obvetor.jdbc.DataSourceMapper;
import obvetor.server.utils.Logger;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Most remote methods pass their arguments unchanged to server, so setServer must run before any
 * call arrives.
 */
public class  EjbServerIIOP extends PortableRemoteObject implements EjbJndiRemote, EjbLocator, ServerRemoteRef, LocalServerRef,EjbNaming{

    /**
     * Set once by serverMain; every forwarding method dereferences it.
     */
    EjbServer server;
    String    connectString;

    /**
     * Assigned directly by serverMain; the watcher reads iiop.iorFile from it and the registration
     * threads read the host name and port from it.
     */
    EjbConfig config;

    /**
     * Cached results of narrowing this server's own "BlazixEjbServer" binding; they stay null
     * until a lookup succeeds.
     */
    EjbJndiRemote jndiRemoteRef = null;
    LocalServerRef localServerRef = null;

    /**
     * Written by the main thread and by RegistryWatcher, which sets it to null once tnameserv has
     * exited; serverMain reads null as a failed start.
     */
    Process registryProcess = null;
    /**
     * While true, RegistryWatcher treats tnameserv's death as retryable; once false, on the last
     * attempt or after startup, that death prints the error output and ends the JVM.
     */
    boolean startup = true;
    /**
     * The whole stdout line from tnameserv that begins with "ior", in any case.
     */
    String iorString = null;

    DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    // retry registration with a name-server every minute
    static final long REGISTER_RETRY_INTERVAL = 60000;
    // ping name-server
    static final long REGISTER_CHECK_INTERVAL = 60000;

    // number times to try to start the registry (tnameserv)
    static final int MAX_REGISTRY_STARTUP = 5;

    // shutdown delay
    static final long SHUTDOWN_PERIOD = 15000;

    /**
     * Set only after the rebind succeeds; until then, lookups in the getters throw inside their
     * try and return null, and shutDown skips its unbind and its wait.
     */
    static Context localCtx = null;

    /**
     * The PortableRemoteObject constructor exports this object, so building it can throw
     * RemoteException.
     */
    public EjbServerIIOP() throws RemoteException {
        super();
    }

    public void setServer(EjbServer server) {
        this.server = server;
    }

    public boolean initialize(String[] args, PrintStream out) throws IOException,
                                                                     ClassNotFoundException,
                                                                     IllegalAccessException,
                                                                     InstantiationException {
        return server.initialize(args, out);
    }

    public boolean initEjbEnvs(PrintStream out) {
        return server.initEjbEnvs(out);
    }

    public Object getEjbHome(String homeName, String codeBase,  String ejbName) throws
                                    RemoteException {
        return server.getEjbHome(homeName, codeBase, ejbName);
    }


    public String getEjbClass(String ejbName) throws RemoteException {
        return server.getEjbClass(ejbName);
    }

    public EJBHome getEjbHomeByClassName(String homeClassName, String codeBase, String beanClassName) throws
            RemoteException {
        return server.getEjbHomeByClassName(homeClassName, codeBase, beanClassName);

    }

    public Vector getEjbList() throws RemoteException {
        return server.getEjbList();
    }

    public String getEjbServer(String name) throws RemoteException {
        return server.getEjbServer(name);
    }

    public boolean isNamingServer() throws RemoteException {
        return server.isNamingServer();
    }

    public EJBHome locateEJBHome(EjbHandle handle, String homeName, String codeBase,  String beanName) throws
            RemoteException {
        return server.locateEJBHome(handle, homeName, codeBase, beanName);
    }

    public EJBHome locateEJBHome(EjbHandle handle, String homeName, String beanName) throws RemoteException {
        return server.locateEJBHome(handle, homeName, beanName);
    }

    public EJBObject locateEJBObject(EjbHandle handle, String homeName,String serverName) throws RemoteException {
        return server.locateEJBObject(handle, homeName,serverName);
    }

    public EJBObject locateEJBObject(EjbHandle handle, String homeName, String beanName,String serverName) throws RemoteException {
        return server.locateEJBObject(handle, homeName,beanName,serverName);
    }

    /**
     * Looks up the server's own binding and narrows it to EjbJndiRemote, caching the first
     * success; a failure returns null and leaves the cache empty, so the next call tries again.
     */
    public EjbJndiRemote getRemoteJndiRef() throws RemoteException {
        if (jndiRemoteRef == null) {
            try {
                jndiRemoteRef =
                    (EjbJndiRemote)PortableRemoteObject.narrow(localCtx.lookup(
                     "BlazixEjbServer"),EjbJndiRemote.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return jndiRemoteRef;
    }

    /**
     * Same lazy lookup as getRemoteJndiRef, narrowed to LocalServerRef and cached separately.
     */
    public LocalServerRef getLocalServerRef() throws RemoteException {
        if (localServerRef == null) {
            try {
                localServerRef =
                    (LocalServerRef)PortableRemoteObject.narrow(localCtx.lookup(
                     "BlazixEjbServer"),LocalServerRef.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return localServerRef;
    }

    public void serverFailed(String serverName,String name) throws RemoteException {
        server.serverFailed(serverName,name);
    }

    public String getHostString() {
        return connectString;
    }
    /**
     * register a home of the given server
     */
    public void registerHome(String serverName, String name) throws RemoteException {
        server.registerHome(serverName,name);
    }

    public void registerHomes(String serverName,Vector v) throws RemoteException {
        server.registerHomes(serverName,v);
    }

    public void unregisterHome(String serverName, String name) throws RemoteException {
        server.unregisterHome(serverName,name);
    }

    public void unregisterAll(String serverName) throws RemoteException {
        server.unregisterAll(serverName);
    }

    /**
     * Other servers' RegistrationThreads call this to check liveness; an unreachable server throws
     * instead of returning.
     */
    public boolean ping() throws RemoteException {
        return true;
    }

    /**
     * Serves each call to a deployed bean with its jar's loader as the thread's context class
     * loader, through which the ORB loads the types of the references passed in; registered as
     * an ORB initializer by serverMain.
     */
    public static class JarLoaderInterceptor extends LocalObject implements ORBInitializer, ServerRequestInterceptor {
        /**
         * Assigned by serverMain before the ORB is created, because receive_request dereferences
         * it on each request.
         */
        static EjbServer server;
        /**
         * Per worker thread, holds the context loader that receive_request replaced; it is empty
         * when no swap happened.
         */
        static ThreadLocal previous = new ThreadLocal();

        public void pre_init(ORBInitInfo info) {}

        /**
         * Registers this same object as a server request interceptor; a DuplicateName for the
         * fixed name is ignored, leaving the earlier registration in place.
         */
        public void post_init(ORBInitInfo info) {
            try {
                info.add_server_request_interceptor(this);
            } catch (DuplicateName e) {}
        }

        public String name() { return "JarLoaderInterceptor"; }

        public void destroy() {}

        public void receive_request_service_contexts(ServerRequestInfo ri) {}

        // the target's repository id is "RMI:<remote interface>:<hash>"
        public void receive_request(ServerRequestInfo ri) {
            String id = ri.target_most_derived_interface();
            // For an id such as "RMI:com.x.FooHome:ABC", the substring between the fourth
            // character and the last colon is "com.x.FooHome", and that name is passed to
            // jarLoader; ids not starting with "RMI:" get no loader.
            ClassLoader loader = !id.startsWith("RMI:") ? null : server.jarLoader(id.substring(4, id.lastIndexOf(':')));
            if (loader != null) {
                // Saves the current loader first so that restore can put it back when the reply
                // leaves.
                previous.set(Thread.currentThread().getContextClassLoader());
                Thread.currentThread().setContextClassLoader(loader);
            }
        }

        /**
         * Every way a request can end calls restore, so a pooled ORB thread never keeps a bean's
         * loader into its next request.
         */
        public void send_reply(ServerRequestInfo ri) { restore(); }

        public void send_exception(ServerRequestInfo ri) { restore(); }

        public void send_other(ServerRequestInfo ri) { restore(); }

        /**
         * Acts only if receive_request saved a loader; remove clears the slot so a later request
         * without a swap cannot restore a stale loader.
         */
        void restore() {
            ClassLoader loader = (ClassLoader) previous.get();
            if (loader != null) {
                previous.remove();
                Thread.currentThread().setContextClassLoader(loader);
            }
        }
    }

    /**
     * thread to monitor output from the tnameserv
     * As soon as it outputs "Ready" we assume the server has started.
     * This stops us starting when another tnameserv is already running.
     * It also gives us a place to discover the IOR
     */
    class RegistryWatcher implements Runnable {
        /**
         * Reads tnameserv's stdout until a line starting with "ready" or the end of the stream;
         * each "ior" line before that is kept and written to the iiop.iorFile file, overwriting
         * it.
         */
        public void run() {
            BufferedReader br = new BufferedReader(new InputStreamReader(registryProcess.getInputStream()));
            InputStream err = registryProcess.getErrorStream();
            try {
                try {
                    while (true) {
                        String s = br.readLine();
                        // A null line means tnameserv closed its output, which normally means it
                        // exited.
                        if (s == null || s.toLowerCase().startsWith("ready")) break;
                        else {
                            if (s.toLowerCase().startsWith("ior")) {
                                iorString = s;
                                String iorFile = config.getParameters().lookup("iiop.iorFile");
                                if (iorFile != null) {
                                    try {
                                        PrintWriter pw = new PrintWriter(new FileWriter(iorFile));
                                        pw.println(iorString);
                                        pw.close();
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {}
                // we either get an error indicated by a dead process, or are done
                // wait for the process to die and examine the results
                int c = err.read();
                // The stderr loop blocks until tnameserv closes its stream, so the watcher stays
                // alive for the life of the process; a later death after a successful startup also
                // ends the server through exit(1).
                StringBuffer sb = new StringBuffer();
                while (c != -1) {
                    sb.append((char)c);
                    c = err.read();
                }

                // Clearing the field after waitFor is what lets serverMain's check, after its
                // 5-second sleep, detect a tnameserv that quit at once.
                registryProcess.waitFor();
                registryProcess = null;
                if (!startup) {
                    System.out.println("COS Naming Server startup has failed!");
                    System.out.println(sb.toString());
                }
            } catch (Exception e) {
                if (!startup) e.printStackTrace();
            }
            if (!startup) {
                exit(1);
            }
            registryProcess = null;
        }
    }

    /**
     * Starts a new watcher for each tnameserv launch.
     */
    void startRegistryWatcher() {
        new Thread(new RegistryWatcher()).start();
    }

    class RegistrationThread implements Runnable {
        EjbNaming naming = null;
        String target;
        String connection;
        DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
        /**
         * connection is the name-server's host and port as configured; target is stored but run
         * never reads it.
         */
        RegistrationThread(String target,String connection) {
            this.target = target;
            this.connection = connection;
        }
        public void run() {
            // The thread runs until an interrupt arrives during one of its sleeps.
            while(true)
                if (naming==null) {
                String tmsg;
                try {
                    tmsg = dtf.format(new Date()) +
                                            ": Attempting registration with name-server "+connection;
                    System.out.println(tmsg);
                    Hashtable env = new Hashtable();
                    env.put(InitialContext.PROVIDER_URL, "iiop://"+connection);
                    env.put(InitialContext.INITIAL_CONTEXT_FACTORY, "org.glassfish.jndi.cosnaming.CNCtxFactory");
                    Context ic = new InitialContext(env);
                    EjbNaming found = (EjbNaming)PortableRemoteObject.narrow(ic.lookup("BlazixEjbServer"), EjbNaming.class);
                    // naming is assigned only after registerHomes succeeds, so a failure at any
                    // step leaves it null and the attempt repeats after REGISTER_RETRY_INTERVAL.
                    found.registerHomes(server.getHostNameAndPort(config), server.getHomeNames());
                    naming = found;
                    tmsg = dtf.format(new Date())+": Successfully registered with "+connection;
                    System.out.println(tmsg);
                } catch (Exception e) {
                    tmsg = dtf.format(new Date()) +
                        ": Registration with " + connection + " failed, will retry";
                    System.out.println(tmsg);
                }
                try {
                    Thread.sleep(REGISTER_RETRY_INTERVAL);
                } catch(InterruptedException ie) {
                    return;
                }
            } else {
                try {
                    // A failed ping sets naming to null without sleeping, so re-registration
                    // starts on the very next pass.
                    naming.ping();
                    try {
                        Thread.sleep(REGISTER_CHECK_INTERVAL);
                    } catch(InterruptedException ie) {
                        return;
                    }
                } catch(Exception e) {
                    System.out.println(dtf.format(new Date())+": Disconnected from name-server "+connection);
                    naming = null;
                }
            }
        }
    }

    /**
     * Does nothing when config.haveNaming() is false; otherwise starts one thread per name-server,
     * and the server parameter here is that name-server's address, not the field.
     */
    void registerWithNameServer(EjbConfig config, String server) {
        if (!config.haveNaming()) return;
        String target  = "//"+server+"/"+"BlazixEjbServer";
        new Thread(new RegistrationThread(target, server)).start();
    }

    /**
     * Calls onShutdown, removes this server's binding, waits SHUTDOWN_PERIOD (15 s), then kills
     * tnameserv and exits with status 1; if unbind throws, the wait is skipped.
     */
    public void shutDown() {
        server.onShutdown();
        try{
            localCtx.unbind("BlazixEjbServer");
            Thread.sleep(SHUTDOWN_PERIOD);
        } catch(Exception e) {}
        System.out.println("Server shutting down");
        try {
            if (registryProcess != null) registryProcess.destroy();
        } catch (Exception e) {}
        exit(1);
    }

    /**
     * Every exit path in this class comes through here, so data sources and the logger are closed
     * before the JVM stops.
     */
    public static  void exit(int code) {
        DataSourceMapper.closeAll();
        Logger.closeLogger();
        System.exit(code);
    }

    /**
     * The order matters: EjbServer and the interceptor's static server are set before the ORB
     * exists, tnameserv is running before the bind, and homes are initialized only after the
     * server is bound.
     */
    public static void serverMain(String args[],EjbConfig config) {
        System.out.println("IIOP version");
        System.out.println();

        // install a security manager
        if (System.getSecurityManager() == null) {
            // A security manager that is already installed is kept.
            System.setSecurityManager(new EjbSecurityManager());
        }

        // mark protocol type
        EjbServer.isProtoJrmp = false;

        EjbServerIIOP ejbServer = null;
        try {
            ejbServer =  new EjbServerIIOP();
            ejbServer.config = config;
            // EjbServer receives this object as its remote front end.
            ejbServer.setServer(new EjbServer(config,ejbServer));
            JarLoaderInterceptor.server = ejbServer.server;
            // A false result or any exception during construction or initialization exits with
            // status 0.
            if (!ejbServer.initialize(args, System.out)) {
                System.out.println("Initialization failed, EJB Server exiting");
                exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exit(0);
        }
        EjbServer.initProps(ejbServer.server);
        // Must be set before the loop, which builds the provider URL from it.
        ejbServer.connectString="//"+ejbServer.server.getHostNameAndPort(config);

        // attempt to start registry
        int i;
        try {
            // Each attempt sleeps 5 s, launches tnameserv, sleeps 5 s more and then tries the
            // bind, so five attempts take at least 50 s.
            for (i=0;i<MAX_REGISTRY_STARTUP;i++) {
                // On the final attempt the watcher is told that tnameserv's death is fatal.
                if (i == MAX_REGISTRY_STARTUP-1) ejbServer.startup=false;
                Thread.sleep(5000);
                // start the naming service
                try {
                    // If the launch itself fails, the server exits immediately rather than
                    // retrying.
                    ejbServer.registryProcess = Runtime.getRuntime().exec("tnameserv -ORBInitialPort "
                                    +ejbServer.server.getHostPort(config));
                } catch(Exception e) {
                    System.out.println("** Failed to start COS Naming Service ***");
                    e.printStackTrace();
                    exit(0);
                }
                ejbServer.startRegistryWatcher();
                // give an opportunity for the thread to detect the error message
                Thread.yield();
                Thread.sleep(5000);

                // A null process means the watcher saw tnameserv exit during the wait, so the next
                // attempt starts.
                if (ejbServer.registryProcess == null) continue;

                try {
                    // register
                    Hashtable<String, Object> iiopEnv = new Hashtable<String, Object>();
                    iiopEnv.put(InitialContext.PROVIDER_URL, "iiop:"+ejbServer.connectString);
                    iiopEnv.put(InitialContext.INITIAL_CONTEXT_FACTORY, "org.glassfish.jndi.cosnaming.CNCtxFactory");
                    // The RemoteToCorba state factory lets rebind store an RMI-IIOP remote object
                    // as a CORBA object reference.
                    iiopEnv.put(Context.STATE_FACTORIES, "org.glassfish.jndi.cosnaming.RemoteToCorba");
                    // the server's objects are served by the ORB of this context
                    Properties orbProps = new Properties();
                    // The key names the initializer class, and its value is left empty.
                    orbProps.put("org.omg.PortableInterceptor.ORBInitializerClass." + JarLoaderInterceptor.class.getName(), "");
                    // Passing this ORB to the context means objects bound through it are served by
                    // this ORB and its interceptor.
                    iiopEnv.put("java.naming.corba.orb", ORB.init(new String[0], orbProps));
                    localCtx = new InitialContext(iiopEnv);
                    // rebind replaces any existing "BlazixEjbServer" binding instead of failing.
                    localCtx.rebind("BlazixEjbServer", ejbServer);
                } catch (Exception e) {
                    // A bind failure is fatal only on the last attempt; otherwise tnameserv is
                    // killed, and the watcher treats that as retryable because startup is still
                    // true.
                    if (i==MAX_REGISTRY_STARTUP-1) {
                        e.printStackTrace();
                        exit(0);
                    } else {
                        try {
                            ejbServer.registryProcess.destroy();
                            Thread.sleep(5000);
                        } catch(Exception f) {}
                        continue;
                    }
                }
                // Leaves the loop after the first successful bind.
                break;
            }
            // From here on, a tnameserv that dies takes the server down through the watcher.
            ejbServer.startup=false;

            System.out.println("Listening at "+ejbServer.server.getHostNameAndPort(config));

            // start up jobs
            if (!ejbServer.initEjbEnvs(System.err)) {
                // Homes are initialized only after the bind, and a failure also kills tnameserv.
                System.out.println("Failed to initialize EJB homes, exiting");
                if (ejbServer.registryProcess != null) ejbServer.registryProcess.destroy();
                exit(0);
            }

            // register with name-servers
            String[] ns = config.getParameters().lookupAll("ejb.nameServer");
            // lookupAll may return null, and then no registration threads start.
            if (ns != null) {
                for(i=0;i<ns.length;i++) {
                    ejbServer.registerWithNameServer(config, ns[i]);
                }
            }
            // The admin service starts only after the homes and the name-server threads.
            AdminIIOP admin = new AdminIIOP(ejbServer);
            admin.init(config.getParameters());

            System.out.println();
            System.out.println("EJB Server operational at "+new Date());
            Logger.flushLogger();
            Logger.started();
            System.out.println();
        } catch(Exception e) {
            // Any exception during startup kills tnameserv and exits with status 0.
            if (ejbServer.registryProcess != null) ejbServer.registryProcess.destroy();
            e.printStackTrace();
            exit(0);
        }
    }
}
