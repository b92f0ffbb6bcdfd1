/*
 * Loads and checks the server manager's INI configuration and answers per-server setting lookups
 * from it. Every constructor runs initialize, which reads the -c, -javaexe and -read switches,
 * loads a Parameters object from the chosen or searched-for file, and exits the process if no file
 * is found. The first object built is kept as the shared instance. validateIniFile must run next:
 * it fills the port, host, password, global classpath and the four server-name lists, and checks
 * each named section. The getters build keys of the form type.name.field and query the same
 * Parameters object.
 */
package obvetor.tools;

import obvetor.server.utils.DefaultConnect;
import obvetor.server.utils.Parameters;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;

/**
 * Provides configuration support to the ServerManager
 */
public class ServerManagerConfig {
  /**
   * Set by the constructor of the first object created; getInstance builds one only while this is
   * null, and later objects never replace it.
   */
  static ServerManagerConfig instance = null;

  // Parameters defined in [Server Manager]Section:
  String classpath = null;
  /**
   * Default launch command. The -javaexe switch can replace it, and a non-empty javaExe entry then
   * overrides both, because validateIniFile runs after initialize.
   */
  String javaexe = "java";
  /**
   * -1 means unset; validateIniFile reports an error when server.port still yields -1.
   */
  int serverPort = -1;
  boolean readStdin = false;
  /**
   * Stays null when server.address is absent or empty.
   */
  InetAddress serverHost = null;
  /**
   * Section names from lookupAll; null or empty means no servers of that type.
   */
  String[] webServers = null;
  String[] jmsServers = null;
  String[] ejbServers = null;
  String[] clusterServers = null;
  /**
   * After validateIniFile this is never null; a missing or empty entry becomes "".
   */
  String pwd = null;

  /**
   * Index order is web, jms, ejb, cluster. Other code picks entries by index, for example 3 for
   * the cluster checks, so reordering changes which rules apply.
   */
  static String serverTypes[] = {"webServer","jmsServer","ejbServer","clusterServer"};

  static String[] getServerTypes()
  {
    return serverTypes;
  }

  public static ServerManagerConfig getInstance()
  {
    if(instance == null)
     new ServerManagerConfig();
    return instance;
  }

  /**
   * Loads the configuration through getInstance if nothing has been built yet.
   */
  public static Parameters getServerParameters()
  {
  return getInstance().getParameters();
  }

  public ServerManagerConfig()
  {
    this(null,null);
  }

  public ServerManagerConfig(String argv[])
  {
    this(null,argv);
  }
  public ServerManagerConfig(String iniFile)
  {
   this(iniFile,null);
  }
  /**
   * All constructors end here. A second object gets its own Parameters but does not become the
   * shared instance. initialize may end the JVM.
   */
  public ServerManagerConfig(String iniFile, String argv[])
  {
    if(instance == null) instance = this;
    initialize(iniFile, argv);

  }

  public Parameters getParameters(){ return parameters;}



  /**
   * Checks each section of one type and reports every problem instead of stopping at the first.
   * For type "webServer" and section "main" it looks up webServer.main.classpath, which is needed
   * only when no global classpath exists, and webServer.main.config. Cluster sections also need
   * serverName. A null list passes.
   */
  boolean validateServers(PrintStream err, String serverType, String[] localServers)
  {
    if(localServers == null) return true;
    boolean bret = true;
    for(int i=0; i < localServers.length; i++)
    {
      String section = localServers[i];
	String base = serverType + "." + section + ".";
      if( (classpath == null || classpath.equals("")) &&
        (parameters.lookup(base+"classpath")==null)) {
          err.println("No classpath for \"" + serverType + "." + section + "\"");
          bret = false;
      }
      if( (parameters.lookup(base+"config")==null)) {
          err.println("No configuration file specified for \"" + serverType + "." + section + "\"");
          bret = false;
      }
      if(serverType.equalsIgnoreCase(serverTypes[3])) {
          if( (parameters.lookup(base+"serverName")==null)) {
             err.println("clusterServer."+section + ".serverName not specified");
             bret = false;
         }
      }
    }
    return bret;
  }

  /**
   * Fills the fields read by getServers and getClasspath, so it must run before them. Each failed
   * check prints to err and clears the result, but checking continues.
   */
  public boolean validateIniFile(java.io.PrintStream err)
  {
     boolean bret = true;

    if(! parameters.validate(validIniStrings, err)) bret = false;

    serverPort = parameters.lookupInt("server.port", -1);
    if(serverPort == -1) {
      err.println("\"server.port\" was not specified in the configuration file.");
      bret = false;
    }
    String hostStr = parameters.lookupString("server.address", null);
    if(hostStr != null && !hostStr.equals("")) {
    // Resolving the name may need a lookup; on failure serverHost keeps its previous value.
    try {
        serverHost = InetAddress.getByName(hostStr);
    }catch(Exception e) {
        err.println("Unknown host \"" + hostStr + "\": " + e.toString());
        bret = false;
    }
    }
    // Must be read before the validateServers calls below, which use it to decide whether each
    // section needs its own classpath.
    classpath = parameters.lookup("classPath");

    String javaStr = parameters.lookup("javaExe");
    if(javaStr != null && !javaStr.equals("")) javaexe = javaStr;

    pwd = parameters.lookup("server.password");
    if(pwd == null || pwd.equals("")) pwd = "";


    webServers = parameters.lookupAll("webServer.name");
    ejbServers = parameters.lookupAll("ejbServer.name");
    jmsServers = parameters.lookupAll("jmsServer.name");
    clusterServers = parameters.lookupAll("clusterServer.name");
    // The error is raised only when all four lists are null or empty; otherwise each non-null list
    // is checked.
    if((webServers == null || webServers.length == 0) &&
       (ejbServers == null || ejbServers.length == 0) &&
       (jmsServers == null || jmsServers.length == 0) &&
       (clusterServers == null || clusterServers.length == 0)) {
          err.println("At lease one server must be specified");
          bret = false;
    }else{

       if(!validateServers(err, serverTypes[0], webServers)) bret = false;
       if(!validateServers(err,serverTypes[2] , ejbServers)) bret = false;
       if(!validateServers(err,serverTypes[1] , jmsServers)) bret = false;
       if(!validateServers(err,serverTypes[3] , clusterServers)) bret = false;
    }

    return bret;
  }

  /**
   * Matches case-insensitively; an unknown type returns null, and so does any type before
   * validateIniFile runs.
   */
  String[] getServers(String serverType)
  {
      if(serverType.equalsIgnoreCase(serverTypes[0])) return webServers;
      if(serverType.equalsIgnoreCase(serverTypes[2])) return ejbServers;
      if(serverType.equalsIgnoreCase(serverTypes[1])) return jmsServers;
      if(serverType.equalsIgnoreCase(serverTypes[3])) return clusterServers;
      return null;
  }


  /**
   * Switches are scanned only when no file name is passed in. For args {"-c","my.ini","-read"},
   * iniFile becomes "my.ini" and readStdin true. A trailing -c with no value is ignored, and a
   * later -c overrides an earlier one.
   */
  void initialize(String iniFile, String args[])
  {
    DefaultConnect.defaultLoad = false;
    parameters = new Parameters();

    if(iniFile == null && args != null)
    for(int i=0; (i < args.length); i++)
    {
        if(args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("/c")) {
        if(i < args.length -1) iniFile = args[i+1];
        }else if(args[i].equalsIgnoreCase("-javaexe") || args[i].equalsIgnoreCase("/javaexe")) {
        if(i < args.length -1) javaexe = args[i+1];
        }else if(args[i].equalsIgnoreCase("-read") || args[i].equalsIgnoreCase("/read")) {
          readStdin = true;
        }

    }

    // An explicit file is used alone. Otherwise the name obvetor.ServerManager.config and three
    // candidate paths go to Parameters, which picks the file.
    if(iniFile != null)
    {
       parameters.initialize(iniFile,null,null);
    }else{
        String[] files = {
        "C:\\BlazixServerManager.ini",
        "/usr/blazix/ServerManager.ini" ,
        "ServerManager.ini" ,
      };

        parameters.initialize(null, "obvetor.ServerManager.config", files );
    }

    // Exits with status 1, so no caller ever holds a configuration without a file.
    if(parameters.noConfigFile())
    {
        System.err.println("Could not find initialization file, exiting");
        System.exit(1);
    }

    System.out.println("Server Manager Configuration file: " + new File(parameters.getFileName()).getAbsolutePath());

  }

  /**
   * Falls back to the global classPath when the section value is missing or empty. If
   * webServer.main.classpath is absent, the global value is used, which is null before
   * validateIniFile.
   */
  String getClasspath(String pType, String name)
  {
  String key = pType + "." + name + ".classpath";
  String ret = parameters.lookup(key);
  if(ret == null || ret.equals("")) ret = classpath;
  return ret;
  }

  String getJavaexe() { return javaexe;}

  /**
   * Returns null when the key is absent; unlike getClasspath, there is no fallback.
   */
  String getHomeDir(String pType, String name)
  {
  String key = pType + "." + name + ".homeDir";
  String ret = parameters.lookup(key);
  return ret;
  }

  String getLogBase(String pType, String name)
  {
  String key = pType + "." + name + ".logBase";
  String ret = parameters.lookup(key);
  return ret;
  }

  String getConfigFile(String pType, String name)
  {
  String key = pType + "." + name + ".config";
  String ret = parameters.lookup(key);
  return ret;
  }


  String getClusterFile(String pType, String name)
  {
  String key = pType + "." + name + ".clusterFile";
  String ret = parameters.lookup(key);
  return ret;
  }

  /**
   * Always uses the clusterServer prefix, whatever type the caller has in hand.
   */
  String getClusterServerName(String name)
  {
  String key = "clusterServer." + name + ".serverName";
  String ret = parameters.lookup(key);
  return ret;
  }




  /**
   * Replaced with a new object on each call to initialize.
   */
  Parameters parameters = null;

  /**
   * Row 0 lists the global keys. Each other row starts with a server type name followed by its
   * allowed fields. Parameters.validate interprets the table.
   */
  static final String[][] validIniStrings = {
      {"javaExe","homeDir","javaPath","classPath","server.port","server.address","server.password"},
      { serverTypes[0],"config","classpath","homeDir","clusterFile","logBase"},
      { serverTypes[2],"config","classpath","homeDir", "clusterFile","logBase"},
      { serverTypes[1],"config","classpath","homeDir","clusterFile", "logBase"},
      { serverTypes[3],"config","classpath","homeDir","clusterFile","serverName","logBase"}
  };

  public boolean validate()
  {
  boolean bret = true;

  return bret;
  }

  public static final String defaultJspTmpDir = "jsp_temp";

  }
