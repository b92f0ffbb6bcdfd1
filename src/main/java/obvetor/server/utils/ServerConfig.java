package obvetor.server.utils;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Parameters initialization class for the web server
 *
 * This class loads in the parameters used to configure the server.
 * The first instance created is the one getInstance returns.
 */
public class ServerConfig {
  static ServerConfig instance = null;

  /**
   * Retrieve the first instance of the parameters
   */
  public static ServerConfig getInstance() {
    if (instance == null) new ServerConfig(null);
    return instance;
  }

  /**
   * Return the server parameters
   */
  public static Parameters getServerParameters() { return getInstance().getParameters(); }

  // The first Parameters of the process runs Parameters.init()
  Parameters parameters = new Parameters();

  // List of valid Configuration strings
  final static String validIniStrings[][] = {
    {"server.*", "maxUsers", "connection.timeout", "tempDir", "warDir", "useSystemLoader",
     "admin.*", "ssl.*", "startup.*", "jsp.keepGenerated", "ejb.nameServer*", "ejb.protocol",
     "backup.readonly", "cswDir", "ionDir", "cswLogExceptions", "ionLogExceptions",
     "access.logDir", "mimeType.*", "application.default.*"},
    {"application", "url", "jarFile", "dir", "jspDir", "preload", "authType", "authLoginForm",
     "authErrorPage", "authClass", "authRealm", "authParam.*", "reloadUrl", "param.*", "virtualHost",
     "filter"},
    {"servlet", "classFile", "url", "className", "param.*", "application", "jspFile"},
    {"dataSource", "jndiName", "driverClass", "url", "providerClass", "odbc",
     "username", "password", "param.*"},
    {"role", "application", "url"},
    {"virtualHost", "addr"},
    {"csw", "url", "interface", "className", "callback", "callbackNullable", "logExceptions",
     "authClass", "authParam.*"},
    {"ion", "url", "interface", "className", "callback", "callbackNullable", "logExceptions",
     "authClass", "authParam.*"}
    };

  // Common types by extension; the ini adds or replaces them with mimeType.<ext>
  final static String mimeTable[][] = {
    {"html", "text/html"}, {"htm", "text/html"}, {"txt", "text/plain"}, {"css", "text/css"},
    {"xml", "text/xml"}, {"js", "application/x-javascript"}, {"gif", "image/gif"},
    {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"ico", "image/x-icon"},
    {"bmp", "image/bmp"}, {"pdf", "application/pdf"}, {"zip", "application/zip"},
    {"jar", "application/java-archive"}, {"class", "application/java-vm"},
    {"wav", "audio/x-wav"}, {"mp3", "audio/mpeg"}, {"mpg", "video/mpeg"},
    {"doc", "application/msword"}, {"rtf", "application/rtf"}, {"ps", "application/postscript"}
    };
  Hashtable mimeTypes = null;

  /**
   * Initialize parameters from configuration file name on command line
   */
  public ServerConfig(String[] argv) {
    if (instance == null) instance = this;

    // Attempt to locate a -c flag, specifying config file name; the last one wins
    String resource = null;
    if (argv != null) {
      for (int i = 0; i < argv.length - 1; i++) {
        if (argv[i].equalsIgnoreCase("-c") || argv[i].equalsIgnoreCase("/c"))
          resource = argv[i + 1];
      }
    }
    if (resource != null) {
      parameters.initialize(resource, null, null);
    }
    else {
      parameters.initialize(null, "obvetor.server.config",
                            new String[] {"web.ini"}
                            );
    }
    // A file given with -c that cannot be read leaves no file name
    if (!parameters.noConfigFile() && parameters.getFileName() != null) {
      System.out.println("Configuration file: " +
                        (new File(parameters.getFileName()).getAbsolutePath()));
    }
  }

  /**
   * Return this object's parameters
   */
  public Parameters getParameters() {
    return parameters;
  }

  /**
   * Validate the web server configuration file
   */
  public boolean validateIniFile(PrintStream ps) {
    if (parameters.noConfigFile() || parameters.getFileName() == null) {
      ps.println("Could not find initialization file");
      return false;
    }
    return parameters.validate(validIniStrings, ps);
  }

  /**
   * Validate the configuration values
   */
  public boolean validate() {
    boolean ret = true;
    // Every check runs even after one fails, so all problems are printed in a single pass.
    String ints[] = {"server.port", "maxUsers", "connection.timeout", "admin.port", "ssl.port", "ssl.share"};
    for (int i = 0; i < ints.length; i++)
      if (!parameters.validateInt(System.err, ints[i])) ret = false;
    String bools[] = {"jsp.keepGenerated", "ssl.showPasswordDialog", "cswLogExceptions", "ionLogExceptions"};
    for (int i = 0; i < bools.length; i++)
      if (!parameters.validateBoolean(System.err, bools[i])) ret = false;
    return ret;
  }

  /**
   * Return the port number the web server listens on
   */
  public int getServerPort() {
    return parameters.lookupInt("server.port", 80);
  }

  /**
   * Return the MIME type for a file extension (without the dot), or null
   */
  public String getMimeType(String ext) {
    if (ext == null) return null;
    ext = ext.toLowerCase();
    String s = parameters.lookup("mimeType." + ext);
    if (s != null) return s;
    if (mimeTypes == null) {
      Hashtable h = new Hashtable();
      for (int i = 0; i < mimeTable.length; i++)
        h.put(mimeTable[i][0], mimeTable[i][1]);
      mimeTypes = h;
    }
    return (String)mimeTypes.get(ext);
  }

  /**
   * Default session timeout in seconds
   */
  public int getDefaultMaxInactiveTime() {
    return 15 * 60;
  }

  /**
   * Whether sessions are terminated exactly when they time out
   */
  public boolean getPreciseSessionTermination() {
    return false;
  }

  /**
   * Temporary directory named by tempDir
   */
  public String getTmpDir() {
    return parameters.lookup("tempDir");
  }
}
