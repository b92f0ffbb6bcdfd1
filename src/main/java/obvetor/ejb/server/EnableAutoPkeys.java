/*
 * Command-line tool that adds an EJB name to the BLAZIX_AUTO_EJB_KEYTABLE table, which the usage
 * text describes as enabling automatic primary key generation. main parses positional arguments
 * and hands the whole argument array to EjbConfig.initialize, then looks up the named data source
 * in the table passed to it. It creates the key table when the database metadata does not list it.
 * It then inserts a row with NEXTID 1 for the upper-cased EJB name unless such a row exists. Usage
 * errors and an unknown data source exit with status 0; configuration and JDBC failures exit with
 * status 1.
 */
package obvetor.ejb.server;

import obvetor.ejb.config.EjbConfig;
import obvetor.jdbc.WrapConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.sql.DataSource;

public class EnableAutoPkeys {
    /**
     * Prints help and then terminates the JVM, so no caller continues after it.
     */
    static void printUsage () {
	System.out.println("Usage: ");
	System.out.println("  SetAutoEjbKey ejbname data-source-jndi-name " +
			   "[ds-username ds-password] [-c configfile]");
	System.out.println("Use this command to enable automatic primary key");
	System.out.println("generation for entity EJBs.");
	System.out.println("The EJB name should be specified as the first argument.");
	System.out.println("The EJB data source name should be specified as the");
	System.out.println("second argument.");
	System.out.println("If a JNDI name has been configured for the data");
	System.out.println("source, the JNDI name must be used.");
	System.exit(0);
    }

    public static void main(String[] args) {
	String ejbName = null;    
	String dsName = null;    
	String username = null;    
	String password = null;    
	// Options are only skipped here, because EjbConfig.initialize receives the full args array and
	// reads the -c file name itself. Any other option, or a fifth positional argument, ends in
	// printUsage. Example: "Order jdbc/ds -c my.cfg" gives ejbName Order and dsName jdbc/ds.
	int i = 0;
	while (i < args.length) {
	    String s = args[i++];
	    if (s.startsWith("-") || s.startsWith("/")) {
		// The option -c is used to pass the name of the config file.
		// This option is already handled, just skip the parameter 
		if (s.equalsIgnoreCase("-c") || s.equalsIgnoreCase("/c"))
		    i++;
		else
		    printUsage();
	    }
	    else if (ejbName == null)
		ejbName = s;
	    else if (dsName == null)
		dsName = s;
	    else if (username == null)
		username = s;
	    else if (password == null)
		password = s;
	    else
		printUsage();
	}
	if (ejbName == null || dsName == null)
	    printUsage();

	try {
	    EjbConfig ejbConfig = new EjbConfig();
	    Hashtable dataSources = new Hashtable();
	    if (! ejbConfig.initialize(System.err, args, dataSources, false)) 
		System.exit(1);
	    DataSource ds = (DataSource) dataSources.get(dsName);
	    if (ds == null) {
		System.out.println("Data source \"" + dsName + "\" not found");
		System.exit(0);
	    }
	    Connection conn = null;
	    // An empty user name counts as absent, so the data source's default credentials are used.
	    // A user name given without a password passes a null password.
	    if (username != null && ! username.equals(""))
		conn = ds.getConnection(username, password);
	    else
		conn = ds.getConnection();
	    // getTables matches the name as the database stores it, so the check uses lower case when
	    // unquoted identifiers are folded to lower case. The unquoted CREATE TABLE below is folded
	    // the same way.
	    DatabaseMetaData metaData = conn.getMetaData();
	    // the name as the database keeps unquoted names (PostgreSQL: in lower case)
	    ResultSet tables = metaData.getTables(null, null, 
			    metaData.storesLowerCaseIdentifiers() ? "blazix_auto_ejb_keytable" : "BLAZIX_AUTO_EJB_KEYTABLE", null);
	    if (! tables.next()) {
		tables.close();
		Statement statement = conn.createStatement();
		statement.executeUpdate(
		    "CREATE TABLE BLAZIX_AUTO_EJB_KEYTABLE (" +
		    "EJBNAME VARCHAR(255) PRIMARY KEY, " +
		    "NEXTID INTEGER NOT NULL)");
		statement.close();
	    }
	    else {
		tables.close();
	    }
	    ResultSet keyRecord;
	    int res;
	    PreparedStatement query = conn.prepareStatement(
		"SELECT COUNT(*) FROM BLAZIX_AUTO_EJB_KEYTABLE WHERE EJBNAME=?");
	    // EJB names are stored upper-cased, so Order and ORDER share one row. COUNT(*) always
	    // returns exactly one row, so the result of next() is not checked.
	    query.setString(1, ejbName.toUpperCase());
	    keyRecord = query.executeQuery();
	    keyRecord.next();
	    res = keyRecord.getInt(1);
	    keyRecord.close();
	    query.close();
	    if (res > 0) { 
		System.out.println("EJB name \"" + ejbName.toUpperCase() + 
			       "\" is already configured");
	    }
	    else {
		PreparedStatement insert = conn.prepareStatement(
		      "INSERT INTO BLAZIX_AUTO_EJB_KEYTABLE (EJBNAME, NEXTID) " + 
		      "VALUES (?,1)");
		insert.setString(1, ejbName.toUpperCase());
		res = insert.executeUpdate();
		if (res > 0) {
		    System.out.println("Automatic primary key generation " +
				   "has been enabled for EJB name \"" +
				   ejbName + "\"");
		}
		else
		    System.out.println("INSERT row operation returned 0");
		insert.close();
	    }
	    if (conn instanceof WrapConnection)
		((WrapConnection) conn).closeBaseConnection();
	    else
		conn.close();
	}
	catch (Exception e) { 
	    System.out.println("Failed to create/update table");
	    e.printStackTrace(); 
	    System.exit(1);
	}
    }
}
