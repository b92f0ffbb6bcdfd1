package obvetor.jms.main;

import obvetor.cluster.ClusterConfig;
import obvetor.jdbc.DataSourceMapper;
import obvetor.server.ServerMain;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.Parameters;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.DataSource;

/**
 * Parameters initialization class
 *
 * This class loads in the parameters used to configure the server.
 * It is implemented as a singleton, and retrieved with the static
 * getInstance method.
 */
public class JmsConfig implements JmsConnect {
  /**
   * Set by whichever constructor runs first; later instances never replace it.
   */
  public static JmsConfig instance = null;
  public int defaultMaxInactiveTime = 15 * 60;

  /**
   * Retrieve the singleton instance of the parameters
   */
  public static JmsConfig getInstance() {
    // The constructor registers itself as instance. This form looks for the default configuration
    // files and can exit the process if none is found.
    if (instance == null) new JmsConfig();
    return instance;
  }

  /**
   * Return the server parameters
   */
  public static Parameters getServerParameters() { return getInstance().getParameters(); }

  // This object's parameters
  static Parameters baseParams = new Parameters();
  Parameters parameters = new Parameters();
  /**
   * Resolved once when the class loads. It is null when Callbacks has no connector, and
   * checkParams, getFactory and both addParam methods need it to be non-null.
   */
  static JmsConnect jmsConnect = (Callbacks.getJConnect() == null
                                  ? null
                                  : (JmsConnect)Callbacks.getJConnect().getObject("jms.ini", baseParams));

  // Main JNDI DataSource
  static DataSource dataSource = null;

  // List of valid Configuration strings
  final static String validIniStrings[][] = {
    {"server.port", "server.address", "admin.port", "admin.password",
     "license.file", "access.logDir", "clustered", "dbms.refresh", "ack.timeout",
     "peer.reconnect", "message.check", "jms.dataSource"},
    {"dataSource", "jndiName", "driverClass", "url", "providerClass", "odbc",
      "username", "password", "param.*"}
    };

  /**
   * Initialize parameters
   */
  public JmsConfig() {
    this(null, null);
  }

  /**
   * Initialize parameters from configuration file name on command line
   */
  public JmsConfig(String[] argv) {
    this(null, argv);
  }

  /**
   * Initialize parameters from configuration file name
   */
  public JmsConfig(String resource) {
    this(resource, null);
  }

  /**
   * Initialize single JmsConfig instance
   */
  public JmsConfig(String resource, String[] argv) {
    this(resource, argv, true);
  }

  /**
   * Initialize single JmsConfig instance
   */
  public JmsConfig(String resource, String[] argv, boolean exitIfNoConfig) {
    // Register a default instance
    if (instance == null) instance = this;

    // Attempt to locate a -c flag, specifying config file name
    if (resource == null && argv != null) {
      // Stops one before the end so that a trailing -c with no value is ignored. The first "-c" or
      // "/c" wins, in any letter case.
      for (int i = 0; i < argv.length - 1; i++) {
        if (argv[i].equalsIgnoreCase("-c") || argv[i].equalsIgnoreCase("/c")) {
          resource = argv[i + 1];
          break;
        }
      }
    }

    // Look for the configuration file from either the command line
    // or from the default locations
    if (resource != null) {
      parameters.initialize(resource, null, null);
    }
    else {
      // With no explicit file, the system property name and the fallback paths go to Parameters,
      // which decides which one is used.
      parameters.initialize(null, "obvetor.jms.config",
                            new String[] {
                            "C:\\BlazixJmsServer.ini",
                            "/usr/blazix/JmsServer.ini",
                            "jms.ini"}
                            );
    }
    if (parameters.noConfigFile()) {
      // Only this path stops the process; with exitIfNoConfig false the object carries on with
      // empty parameters.
      if (exitIfNoConfig) {
        System.err.println("Could not find initialization file, exiting");
        ServerMain.exit(1);
      }
    }
    else {
      System.out.println("Configuration file: " +
                        (new File(parameters.getFileName()).getAbsolutePath()));
    }
  }

  /**
   * Create without loading a configuration file
   */
  public JmsConfig(boolean ignored) {
    // Leaves parameters empty, for client code that runs without a server configuration.
    if (instance == null) instance = this;
  }

  /**
   * Return this object's parameters
   */
  public Parameters getParameters() {
    return parameters;
  }

  /**
   * Check parameters through the registered connector
   */
  public boolean checkParams(JmsConfig jmsCfg, ClusterConfig clsCfg, boolean useClsParams) {
    return jmsConnect.checkParams(jmsCfg, clsCfg, useClsParams);
  }

  public Object getFactory(String resource) {
    return jmsConnect.getFactory(resource);
  }

  /**
   * Add parameter to JNDI local naming table
   *
   * @param map        Hashtable to insert into
   * @param name       Parameter name
   * @param id         Parameter value
   * @param str        Parameter string
   * @param type       Type of parameter
   * @return True if successful
   */
  public boolean addParam(Object map, String name, int id, String str, byte type) {
    return jmsConnect.addParam(map, name, id, str, type);
  }

  /*
   * Add JNDI server information
   *
   * @param map        Hashtable to insert into
   * @param hostname   Name of host
   * @param port       Host port for connection
   * @param serverList List of servers
   * @return True if successful
   */
  public boolean addParam(Object map, String hostname, int port, ServerInfo serverList[]) {
    return jmsConnect.addParam(map, hostname, port, serverList);
  }

  /**
   * Validate the JMS configuration file
   */
  public boolean validateIniFile(PrintStream ps) {
    // Validate configuration file strings
    boolean ret = true;
    // Every check runs even after one fails, so all problems are printed in a single pass.
    if (!parameters.validateInt(ps, "server.port")) ret = false;
    if (!parameters.validate(validIniStrings, ps)) ret = false;

    // Read in JMS dataSources, needed for local naming context
    final String sect = "jms.dataSource";
    final String dataSourceName = parameters.lookupString(sect, null);
    if (dataSourceName == null) {
      ps.println("\"" + sect + "\" was not found in JMS configuration file");
      ret = false;
    }
    else {
      // Initialize jndi tables, looking up names in main dataSource
      Hashtable dataSources = new Hashtable();
      // A count of zero or less means no dataSource is described in the file.
      if (DataSourceMapper.mapper(parameters, dataSources, ps, false) <= 0) {
        ps.println("DataSource \"" + dataSourceName + "\" must be described in the JMS configuration file");
        ret = false;
      }
      else {
        // Stored statically for getConnection, which therefore needs a successful validateIniFile
        // first.
        JmsConfig.dataSource = (DataSource)dataSources.get(dataSourceName);
        if (dataSource == null) {
          ps.println("DataSource \"" + dataSourceName + "\" was not found in the JMS configuration file");
          ret = false;
        }
      }
    }

    // Return status of configuration
    return ret;
  }

  /**
   * Validate the configuration
   */
  public boolean validate() {
    return true;
  }

  /**
   * Return the port number used to connect to the JMS server
   */
  public int getPort() {
    // The default 3050 matches the client default localhost:3050 used by JmsContext.
    return parameters.lookupInt("server.port", 3050);
  }

  /**
   * Retrieve a database connection
   */
  public Connection getConnection() throws SQLException {
    return dataSource.getConnection();
  }
}
