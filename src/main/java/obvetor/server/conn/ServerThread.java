/*
 * Runs a thread-per-connection HTTP server. init resolves the bind address, decides whether
 * clustering and session backup are on, reads the connection timeout and builds hostref. Then
 * either jniMain or javaMain opens the listening socket, sizes the shared threads array through
 * getNThreads, and starts one ServerThread per slot. Each thread accepts a connection, serves
 * requests on it until the connection ends, then accepts again. initiateShutdown sets the static
 * shutdown flag and closes the listening sockets, and shutdownSequence polls each thread's stopped
 * flag. init must run first, because the constructor builds threadref from hostref.
 */
package obvetor.server.conn;

import obvetor.cluster.ClusterConfig;
import obvetor.ejb.client.Misc;
import obvetor.jsp.JspDebugData;
import obvetor.server.ServerMain;
import obvetor.server.common.CommData;
import obvetor.server.common.HttpStream;
import obvetor.server.common.SocketNetwork;
import obvetor.server.common.Validation;
import obvetor.server.jni.JniNetwork;
import obvetor.server.jni.Network;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.ResourceMaintenance;
import obvetor.server.servlets.Session;
import obvetor.server.servlets.SessionManager;
import obvetor.server.utils.AdminServer;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.Logger;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;
import obvetor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

public class ServerThread extends Thread
{
  /**
   * Per-thread communication data, handed out through getTls.
   */
  CommData tls = new CommData();

  /**
   * Replaced in init by connection.timeout in seconds times 1000, so the default of 120 gives
   * 120000 ms.
   */
  public static int defaultTimeout = 60000;// 60 seconds

  public static ServerSocket serverMain = null;

  public static ServerSocket sslMain = null;

  /**
   * Passed as the interval to the ResourceMaintenance thread created in
   * startResourceMaintenanceThread.
   */
  static final int resourceCleanupInterval = 60;

  static String hostIdentifier;

  public Network net = null;

  public SocketNetwork snet = null;

  public Callbacks callbacks = null;

  public HttpStream str = null;

  static boolean listenToAllAddrs = true;

  static boolean bCluster = false;

  static String hostref = null;

  String threadref = "";

  int threadNum;

  /**
   * Starts at 1 and is bumped by each getRef call, so each call on a thread yields a different
   * suffix.
   */
  int refCount = 1;

  /**
   * Overwritten by getNThreads before any thread is created; also bounds the loops in
   * socketCleanup and shutdownSequence.
   */
  static int nThreads = 128;

  static String serverHost = null;

  static int serverPort = 80;

  static int sslPort = -1;

  static InetAddress serverIp = null;

  static boolean shutdown = false;

  /**
   * Zero means no deadline; otherwise a millisecond timestamp after which a request loop sets
   * shutdown.
   */
  static long stopat = 0;

  static ServerThread[] threads;

  static Thread resourceThread = null;

  /**
   * Set by run when its accept loop ends; shutdownSequence waits until every thread has it.
   */
  boolean stopped = false;

  boolean secure = false;

  /**
   * Number of leading thread slots bound to the SSL port; -1 when SSL is off.
   */
  static int sslThreshold = -1;

  /**
   * Upper bound on nThreads, applied only when positive.
   */
  static int nMaxThreads = -1;

  public static boolean isJspDebug = false;

  public static JspDebugData jspDebugData = null;

  /**
   * Builds a reference from threadref, the counter in hex and the counter in gEncode form; with
   * refCount 41 the suffix is "29" plus "hh".
   */
  String getRef ()
  {
    String ref = threadref + Integer.toHexString (refCount) + gEncode (refCount);
    refCount++;
    return (ref);
  }

  private static class WebValidation extends Validation
  {
    public WebValidation (String WebCohesion_IP_Addresses)
    {
      super (WebCohesion_IP_Addresses);
    }

    /**
     * Prints an expiry banner and sets Context.evaluationRunExpired.
     */
    public void onRunExpiration ()
    {
      System.out.println ("****************************************************");
      System.out.println ("*** This Blazix Server is an evaluation version.");
      System.out.println ("*** This trial run has now expired.");
      System.out.println ("*** The server must now be stopped and restarted.");
      System.out.println ("****************************************************");
      Context.evaluationRunExpired = true;
    }
  }

  /**
   * Must run before jniMain or javaMain, since those bind to serverHost or serverIp and the thread
   * constructor reads hostref.
   */
  public static void init (ServerConfig config, ClusterConfig ccfg)
  {

    serverHost = config.getParameters ().lookup ("server.address");
    serverPort = config.getServerPort ();
    // A configured server.address restricts listening to that one address; if it cannot be
    // resolved the server exits.
    if (serverHost != null)
    {
      listenToAllAddrs = false;
      try
      {
        serverIp = InetAddress.getByName (serverHost);
      }
      catch (Exception e)
      {
        System.out.println ("Unknown host " + serverHost);
        ServerMain.exit (0);
      }
    }
    else
    {
      listenToAllAddrs = true;
      try
      {
        serverIp = InetAddress.getLocalHost ();
      }
      catch (Exception e)
      {
        System.out.println ("No IP address could be found for the local host");
        ServerMain.exit (0);
      }
      // With no address configured, the local host's name is reported in greetings and URLs.
      serverHost = serverIp.getHostName ();
    }

    boolean isEnabled = true;
    boolean isEvaluation = false;

    boolean isCluster25 = isEvaluation || isEnabled;

    bCluster = false;
    if (isCluster25 == false)
    {
      // cluster not available in the build
      if (isJspDebug == false)
        System.out.println ("Clustering: not available");
    }
    else if (!(ccfg == null || ccfg.getParameters ().noConfigFile ()))
    {
      // A cluster file that fails validation ends the JVM directly with status 1; clustering is
      // enabled only when the file validates and is set up for web clustering.
      if (!ccfg.validateIniFile (System.err))
      {
        System.out.println ("Cluster initialization file has errors, exiting");
        System.exit (1);
      }
      else
      {
        if (!ccfg.isWebConfigured ())
        {
          System.out.println ("Clustering: not configured for web clustering");
        }
        else
        {
          bCluster = true;
        }
      }
    }
    else
    {
      // if we fall here the boolean will be initialized
      // to false.
      System.out.println ("Clustering: no cluster configuration file found");
    }
    if (isJspDebug)
      jspDebugInit ();

    // Session backup follows the clustering decision, and SessionManager is initialized only when
    // clustering is on.
    if (bCluster == false)
      Session.setUseBackup (false);
    else
    {
      System.out.println ("Clustering: Enabled");
      SessionManager.init (config, ccfg);
      Session.setUseBackup (true);
    }

    defaultTimeout = ServerConfig.getServerParameters ().lookupInt ("connection.timeout", 120) * 1000;
    hostref = "";
    try
    {
      byte[] addr;
      addr = serverIp.getAddress ();
      // Each byte is masked to 0..255 and zero-padded to two hex digits, so IPv4 gives 8
      // characters and IPv6 gives 32.
      for (int i = 0; i < addr.length; i++)
      {
        String s = Integer.toHexString (addr[i] & 0xFF);
        if (s.length () < 2)
          hostref += "0";
        hostref += s;
      }
      // The port is masked to 16 bits and left-padded to four digits: 80 becomes "0050" and 8080
      // becomes "1f90".
      String s = Integer.toHexString (serverPort & 0xFFFF);
      for (int i = 0; i < (4 - s.length ()); i++)
        hostref += "0";
      hostref += s;
      hostIdentifier = "ds" + hostref;
    }
    catch (Exception e)
    {
    }

  }

  /**
   * The server identity and context debug mode are set even when no debug data exists; the
   * file-case settings are applied only when it does.
   */
  static void jspDebugInit ()
  {
    // The server identity and the contexts' debug mode are set even when no debug data was given.
    HttpStream.setServerIdent ("Server: JspDebug.com JSP Debugging Server 1.2\r\n");
    Context.isJspDebug = true;

    if (jspDebugData == null)
      return;

    File jspRoot = new File (jspDebugData.jspRoot);
    File htmlRoot = new File (jspDebugData.htmlRoot);
    // A separate static root is recorded only when the HTML root differs from the JSP root.
    if (jspRoot.equals (htmlRoot) == false)
      Context.jspDebugStaticRoot = htmlRoot;

    Context.matchFileCase = !jspDebugData.ignoreFileCase;
    Context.fileCaseException = jspDebugData.fileCaseMismatchException;

  }

  /**
   * Returns a fresh per-thread reference for code running on a server thread, or "unk" on any
   * other thread.
   */
  public static String getHostThreadRef ()
  {
    Thread client = Thread.currentThread ();
    if (client instanceof ServerThread)
    {
      ServerThread t = (ServerThread)client;
      return (t.getRef ());
    }
    return ("unk");
  }

  /**
   * True only on a server thread that serves the SSL port.
   */
  public static boolean isSecureConnection ()
  {
    Thread client = Thread.currentThread ();
    if (client instanceof ServerThread)
    {
      ServerThread t = (ServerThread)client;
      return (t.secure);
    }
    return (false);
  }

  /**
   * Maps 0..19 to 'g'..'z' and 20..39 to 'G'..'Z'.
   */
  static char enc (int i)
  {
    if (i < 20)
      return ((char)('g' + i));
    return ((char)('G' + i - 20));
  }

  /**
   * Writes the value in base 40 with the least significant digit first, prefixed by "_" when
   * negative; 85 gives 'l' for 5 and then 'i' for 2, so "li".
   */
  static String gEncode (int i)
  {
    String s = "";
    int d;
    if (i < 0)
    {
      i = -i;
      s = "_";
    }
    while (i >= 40)
    {
      d = (i % 40);
      i = i / 40;
      s = s + enc (d);
    }
    s = s + enc (i);
    return (s);
  }

  /**
   * Registers itself in threads[num], so getNThreads must have allocated the array first.
   */
  public ServerThread (int num)
  {
    super ("accept.thread");
    threadNum = num;
    threadref = hostref + gEncode (num);
    threads[num] = this;
  }

  public CommData getTls ()
  {
    return tls;
  }

  /**
   * During shutdown every connection is checked with a negative limit; otherwise only non-DSAP
   * connections are checked against defaultTimeout.
   */
  public static void socketCleanup ()
  {
    for (int i = 0; i < nThreads; i++)
    {
      if (shutdown)
        threads[i].snet.checkTimeout (-120000);
      else if (!threads[i].str.isDsapConnection ())
        threads[i].snet.checkTimeout (defaultTimeout);
    }
  }

  /**
   * Returns early while any thread is still serving; from the 40th call on, it exits whether or
   * not the threads have finished.
   */
  public static void shutdownSequence (int nTimesThru)
  {
    // while there are still threads serving requests, keep waiting;
    // after 40 rounds shut down regardless.
    if (nTimesThru < 40)
    {
      for (int i = 0; i < nThreads; i++)
        if (!threads[i].stopped)
          return;
      System.out.println ("All in-progress client requests completed");
    }
    System.out.println ("Server shutting down");
    ServerMain.exit (1);
  }

  /**
   * Closing the listening sockets unblocks threads waiting in accept, so their loops end after the
   * shutdown flag is set.
   */
  public static void initiateShutdown ()
  {
    Context.onShutdown ();
    shutdown = true;
    if (ServerMain.jniMain != null)
    {
      try
      {
        ServerMain.jniMain.close ();
      }
      catch (IOException e)
      {
      }
    }
    if (serverMain != null)
    {
      try
      {
        serverMain.close ();
      }
      catch (IOException e)
      {
      }
    }
    if (sslMain != null)
    {
      try
      {
        sslMain.close ();
      }
      catch (IOException e)
      {
      }
    }
    if (resourceThread != null)
      resourceThread.interrupt ();
  }

  /**
   * Binds the stream to this thread's network once, then reuses it for every accepted connection.
   */
  public void run ()
  {
    str.setConnection (net);
    while (!shutdown)
    {
      try
      {
        // A false result or an exception from accept means the listening socket is gone, so the
        // thread stops.
        if (!net.accept ())
          break; // server socket has been closed.
      }
      catch (Exception e)
      {
        break;
      }
      try
      {
        while (!shutdown)
        {
          // Once the stopat deadline passes, the current request is still served, but neither this
          // connection nor the accept loop continues.
          if (stopat != 0 && stopat < System.currentTimeMillis ())
            shutdown = true;
          // A false result means no further request arrived on the connection.
          if (!str.readHeaders ())
            break;
          str.processRequest ();
          str.readData ();
          str.readTrailers ();
          // Persistent connections loop to read the next request on the same socket.
          if (!str.getPersistent ())
            break;
        }
      }
      catch (IOException e)
      {
      }
      catch (Exception e)
      {
        // I/O errors are treated as an ordinary disconnect, other exceptions are printed, and the
        // connection is closed in both cases so the thread can accept again.
        Utils.printStackTrace (e, System.err);
      }
      str.discardClose ();
    }
    stopped = true;
  }

  static void startResourceMaintenanceThread (ServerConfig config, boolean isSocket)
  {
    resourceThread = new ResourceMaintenance (resourceCleanupInterval, true, isSocket, false);
    resourceThread.start ();
  }

  /**
   * Reads maxUsers, defaulting to 256, or 512 on Windows, caps it by nMaxThreads, and allocates
   * the threads array.
   */
  static void getNThreads (ServerConfig config)
  {
    Parameters p = config.getParameters ();
    int dft = 256;
    if (System.getProperty ("os.name").toLowerCase ().startsWith ("windows"))
      dft = 512;
    nThreads = p.lookupInt ("maxUsers", dft);

    if (nMaxThreads > 0 && nThreads > nMaxThreads)
      nThreads = nMaxThreads;

    threads = new ServerThread[nThreads];
  }

  public static void jniMain (ServerConfig config)
  {
    try
    {
      // A null host makes the native server listen on all addresses; a creation failure prints the
      // native error and exits.
      if (!ServerMain.jniMain.createServer (listenToAllAddrs ? null : serverHost, serverPort, 2))
      {
        System.out.println ("Server creation error: " + ServerMain.jniMain.getLastError ());
        ServerMain.exit (0);
      }
    }
    catch (IOException e)
    {
      System.out.println (e.toString ());
      ServerMain.exit (0);
    }

    // See if there are any subsystems that need processing on startup
    config.getParameters ().processStartups ();

    getNThreads (config);

    for (int i = 0; i < nThreads; i++)
    {
      ServerThread t = new ServerThread (i);
      t.str = new HttpStream (1024, 2048);
      JniNetwork n = new JniNetwork ();
      t.net = n;

      // Each thread gets its own Callbacks object, wired into its JniNetwork before the thread
      // starts.
      Callbacks c = new Callbacks ();
      t.callbacks = c;
      n.init (c);
      n.setServer (ServerMain.jniMain);
      n.setTimeout (defaultTimeout);
      t.start ();
    }
    startResourceMaintenanceThread (config, true);
    greetings (serverPort);

    Misc.setDynamicAuth (new WebAuth ());
    AdminServer.startStatsKeeper ("Page access (hit-count)");
    new ServerAdmin ().init (config.getParameters ());
  }

  static void greetings (int portNum)
  {
    System.out.println ("Hostname: " + serverHost + "  IP Address: " + serverIp.getHostAddress ()
        + "  Port: " + portNum);
    // The port is left out of the index URL only when it is 80.
    if (portNum == 80)
      System.out.println ("Index URL: http://" + serverHost + "/");
    else
      System.out.println ("Index URL: http://" + serverHost + ":" + portNum + "/");

    if (isJspDebug == true)
      System.out.println ("Jspdebug.com JSP Debugging Web Server operational at " + new Date ());
    else
      System.out.println ("Blazix Web Server operational at " + new Date ());
    Logger.flushLogger ();
    Logger.started ();
  }

  /**
   * Returns how many threads serve SSL, or -1 when ssl.port is absent or ssl.share is 0. A missing
   * or out-of-range share or a missing keystore exits the server. Must run after getNThreads
   * because the result is a share of nThreads.
   */
  static int checkSsl (ServerConfig config)
  {
    Parameters p = config.getParameters ();
    sslPort = p.lookupInt ("ssl.port", -1);
    if (sslPort == -1)
      return (-1);
    boolean error = false;
    int share = p.lookupInt ("ssl.share", -1);
    if (share == -1)
    {
      System.out.println ("ssl.port specified, but ssl.share is missing, or is not a valid integer");
      error = true;
    }
    else
    {
      if (share < 0 || share > 100)
      {
        System.out.println ("ssl.port must be an integer between 0 and 100");
        error = true;
      }
    }
    if (share == 0 && !error)
      return (-1);
    String keyStore = p.lookup ("ssl.keystore");
    if (keyStore == null || keyStore.equals (""))
    {
      System.out.println ("ssl.port specified, but ssl.keystore is missing");
      error = true;
    }
    if (error)
    {
      System.out.println ("SSL Configuration Error, server exiting");
      ServerMain.exit (0);
    }
    // When no password is configured, it comes from a dialog or is read from standard input up to
    // CR, LF or end of input.
    String thePassword = p.lookup ("ssl.keystorePassword");
    if (thePassword == null || thePassword.equals (""))
    {
      if (p.lookupBoolean ("ssl.showPasswordDialog", false))
        thePassword = PasswordReader.readPassword (keyStore);
      else
      {
        // read the keystore password from standard input, up to the end of the line
        try
        {
          System.out.print ("Keystore password for " + keyStore + ": ");
          thePassword = "";
          int ch;
          while ((ch = System.in.read ()) != -1)
          {
            if (ch == 13 || ch == 10)
              break;
            thePassword = thePassword + (char)ch;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    if (listenToAllAddrs)
      sslMain = HttpsServer.createSslServerPort (sslPort, null, keyStore, thePassword, 200);
    else
      sslMain = HttpsServer.createSslServerPort (sslPort, serverIp, keyStore, thePassword, 200);
    if (sslMain == null)
    {
      System.out.println ("Failed to create SSL port, server exiting");
      ServerMain.exit (0);
    }
    // Integer percentage of the pool; 256 threads with a share of 25 gives 64 SSL threads.
    return (nThreads * share / 100);
  }

  public static void javaMain (ServerConfig config)
  {
    try
    {
      // Backlog is 200; a null address listens on all interfaces.
      if (listenToAllAddrs)
        serverMain = new ServerSocket (serverPort, 200, null);
      else
        serverMain = new ServerSocket (serverPort, 200, serverIp);
    }
    catch (IOException e)
    {
      // A port already in use gets explanatory text before the server exits.
      if (e instanceof BindException)
      {
        if (isJspDebug)
        {
          System.out.println ("The server could not be started because port " + serverPort + " appears to be in use.");
          System.out.println ("Please note that in order to run JspDebug, you must shut down your regular application server");
          System.out.println ("as well as the webserver if you are running a separate webserver.");
        }
        else
        {
          System.out.println ("The server could not be started because port " + serverPort + " appears to be in use.");
          System.out.println ("If you are running another server on this port, shut down that server");
          System.out.println ("or run Blazix on a different port.");
          System.out.println ("If you want to run two copies of Blazix itself, you can");
          System.out.println ("do so by using two different initialization files.");
          System.out.println ();
          System.out.println ("The error string is: " + e.toString ());

        }
      }
      else
        System.out.println (e.toString ());
      ServerMain.exit (0);
    }

    AdminServer.startStatsKeeper ("Page access (hit-count)");

    // See if there are any subsystems that need processing on startup
    config.getParameters ().processStartups ();

    getNThreads (config);

    // With -1 the comparison below never holds, so every thread serves the plain port.
    sslThreshold = checkSsl (config);

    for (int i = 0; i < nThreads; i++)
    {
      ServerThread t = new ServerThread (i);

      if (isJspDebug)
        t.str = new HttpStream (1024, 2048, true);
      else
        t.str = new HttpStream (1024, 2048);

      // the first sslThreshold threads serve the SSL port
      if (i < sslThreshold)
      {
        t.snet = new SocketNetwork (sslMain, 2048, 512);
        t.secure = true;
      }
      else
      {
        t.snet = new SocketNetwork (serverMain, 2048, 512);
      }
      // The socket wrapper doubles as the generic network used by run.
      t.net = t.snet;
      t.start ();
    }
    startResourceMaintenanceThread (config, true);
    greetings (serverPort);
    ServerMain.setSleepBeforeExit (false);
    Misc.setDynamicAuth (new WebAuth ());
    new ServerAdmin ().init (config.getParameters ());

  }

  public static String getServerHost ()
  {
    return (serverHost);
  }

  public static int getServerPort ()
  {
    return (serverPort);
  }

}
