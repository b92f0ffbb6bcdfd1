package obvetor.ejb.config;

import obvetor.jdbc.DataSourceMapper;
import obvetor.server.utils.Parameters;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Holds the parsed server configuration. initialize must run first, because every getter and
 * validate read parameters.
 */
public class EjbConfig {
    Parameters parameters;

    /**
     * Returns null until initialize has run.
     */
    public Parameters getParameters() {
        return parameters;
    }

    /** The following is a list of all valid Ini file props:
     *  The first box is EJB server properties, the second EJB properties,
     *  the third DataSource properties
     */
    final static String [][] validIniStrings = {
        {"ejbJar", "ejbDir", "authClass", "authParam.*", "tempDir", "unuse.timeout", "unuse.interval",
           "server.address", "admin.port", "admin.password", "server.port", "license.file",
           "ejb.protocol", "startup.synchronous", "startup.asynchronous", "ejb.startRegistry",
           "ejb.nameServer", "ejb.loadCaching", "ejb.storeCaching", "defaultDataSource",
           "isNameServer", "jms.nameServer1", "jms.nameServer2", "jms.nameServer3", "jms.nameServer4",
           "jms.nameServer5", "jms.nameServer6", "jms.nameServer7", "jms.nameServer8", "jms.nameServer9",
           "iiop.iorFile"},
        {"ejb", "jndiName", "dataSource", "homeClass",
          "table", "upcaseColumnNames", "loadCache", "storeCache", "field.*"},
        {"dataSource", "jndiName", "driverClass",
          "url", "providerClass", "odbc", "username",
          "password", "param.*"}
    };

    /** Initialize all params
     * @return true if successful
     * @param out Where to put warning/error messages
     * @param args Application args which must be scanned for config file
     * @param mapDs DataSources in persistence descriptor mapped to real ones for EJB
     * @param addToApp Datasources should be added to application
     */
    public boolean initialize(PrintStream out, String [] args, Hashtable mapDs, boolean addToApp) {
        /**
         * Get altInit parm (from "-c" arg) if any
         */
        String altInit = null;
        // The loop stops one short of the end, so args[ii + 1] always exists. A trailing "-c" with
        // no path is ignored, and the first match wins.
        if (args != null) {
            for (int ii = 0; ii < args.length - 1; ii++) {
                // Both "-c" and "/c" are accepted, in any letter case.
                if (args[ii].equalsIgnoreCase("-c")
                    || args[ii].equalsIgnoreCase("/c")) {
                    altInit = args[ii + 1];    // Set to alt config file path/name
                    break;
                }
            }
        }
        /**
         * Process initialization file
         */
        parameters = new Parameters();
        // An explicit file replaces the search. Otherwise Parameters gets the property name and
        // the list of fallback files instead.
        if (altInit != null)
            parameters.initialize(altInit, null, null);
        else
            parameters. initialize(null, "obvetor.ejb.server.config", new String[]{
                    "C:\\BlazixEjbServer.ini", "/usr/blazix/EjbServer.ini",
                    "ejb.ini"});

        /**
         * Add datasoure props if provided
         */
        if (mapDs != null
            && DataSourceMapper.mapper(parameters, mapDs, out, addToApp) < 0)
            return false;
        // The path goes to standard output, not to out. If no file was found nothing is printed,
        // and true is still returned.
        if (!parameters.noConfigFile())
            System.out.println("Configuration file: "
                + (new File(parameters.getFileName())).getAbsolutePath());
        return true;
    }

    /**
     * Stops at the first problem after printing it to out. The checks run in this order: file
     * present, keys known, protocol, then caching values for the plain "ejb" prefix and for each
     * "ejb.name" entry.
     */
    public boolean validate(PrintStream out) {
        if (parameters.noConfigFile()) {
            out.println("EJB configuration file not found");
            return false;
        }

        if (!parameters.validate(validIniStrings, out)) {
            out.println("Initialization file errors!!");
            return false;
        }
        // A missing protocol is accepted. Otherwise only "jrmp" or "iiop" pass, in any case.
        String tmp = parameters.lookup("ejb.protocol");
        if (tmp != null
            && !tmp.equalsIgnoreCase("jrmp")
            && !tmp.equalsIgnoreCase("iiop")) {
            out.println("Unknown ejb.protocol: " + tmp
                + ", must be IIOP or JRMP");
            out.println("Initialization file invalid!!");
            return false;
        }

        //defaults
        if (!validateCachingTypes(out, "ejb"))
            return false;

        // Each listed name is checked under its own prefix. For example, name "Acct" checks
        // "ejb.Acct.loadCache" and "ejb.Acct.storeCache".
        String [] names = parameters.lookupAll("ejb.name");
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (!validateCachingTypes(out, "ejb." + names[i]))
                    return false;
            }
        }
        return true;
    }

    /**
     * A missing or empty value passes. Only storeCache also accepts "nochange".
     */
    boolean validateCachingTypes(PrintStream out, String base) {
        String tmp;
        tmp = parameters.lookup(base + ".loadCache");
        if (tmp != null && !tmp.equals("") && !tmp.equalsIgnoreCase("on")
            && !tmp.equalsIgnoreCase("off")) {
            out.println(base + ".loadCache: must have value of \"on\" or \"off\"");
            return false;
        }
    
        tmp = parameters.lookup(base + ".storeCache");
        if (tmp != null && !tmp.equals("") && !tmp.equalsIgnoreCase("on")
            && !tmp.equalsIgnoreCase("off") && !tmp.equalsIgnoreCase("nochange")) {
            out.println(base + ".storeCache: must have value of \"on\", \"off\" or \"nochange\"");
            return false;
        }
        return true;
    }


    /**@return Timeout for unused ctx's*/
    public int getUnuseTimeout() {
        // Gives 720 when the key is unset.
        return parameters.lookupInt("unuse.timeout", 720);
    }

    /**@return Timeout check interval in seconds*/
    public int getUnuseInterval() {
        // Gives 120 when unset. ContextManager sleeps this many seconds between sweeps.
        return parameters.lookupInt("unuse.interval", 120);
    }

    /** @return server port
     * @param defaultPort Value to default to if none set
     */
    public int getPort(int defaultPort) {
        return parameters.lookupInt("server.port", defaultPort);
    }

    /** Enabled blazix naming service
     */
    public boolean haveNaming() {
        // ContextManager.setParams adds "naming.enabled" as "true" to the properties.
        return parameters.lookupBoolean("naming.enabled", false);
    }

    public boolean useIiop() {
        // Returns false when unset, so only an explicit "iiop" selects IIOP.
        String var = parameters.lookup("ejb.protocol");
        return var != null && var.equalsIgnoreCase("iiop");
    }
}
