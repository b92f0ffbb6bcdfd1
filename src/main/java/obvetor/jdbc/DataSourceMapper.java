/*
 * Reads data source definitions from a Parameters object and puts one DsConnectionPool per data
 * source into the caller's map, keyed by JNDI name. For each name listed under dataSource.name, a
 * configured provider class implementing JdbcResourceFactory is asked in turn for an XA, a pooled,
 * then a plain DataSource, and finally for a driver class and URL. Without a provider, the
 * configured driver class and URL, or an ODBC name, are used. The first failure prints a message
 * to out and returns -1, leaving any pools already added in the map; success returns the number of
 * names. The map is kept in lastMap so closeAll can later close every pool in it.
 */
package obvetor.jdbc;

import obvetor.deploy.JdbcResourceFactory;
import obvetor.server.utils.Parameters;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/*
 * Searches the parameters for dataSource.name entries to find out
 * all DataSource resources and puts a connection pool for each of
 * them into the given map under its JNDI name.
 *
 * A set of properties will be also looked up. They are used to locate
 * the resource/ DataSource
 *
 * dataSource.<datasource>.driverClass
 * dataSource.<datasource>.username
 * dataSource.<datasource>.password
 * dataSource.<datasource>.url
 * dataSource.<datasource>.odbc
 * dataSource.<datasource>.providerClass
 * dataSource.<datasource>.jndiName
 *
 * dataSource.<datasource>.param.<name>
 * ...
 *
 * If desiFileDatasourceTags is set, the JNDI name is prefixed
 * with "jdbc/" when it does not already start with it.
 */
public class DataSourceMapper
{
	/**
	 * Replaced, not merged, by each call that finds at least one name; it is set before any pool
	 * is added, so pools from a call that failed partway are still reachable by closeAll.
	 */
	static Hashtable lastMap = null;	// in case needed to close previous connection pool

	// Used to dynamically resolve JdbcResourceFactory class
	private static Class jdbcResourceFactoryClass;

	public static int mapper(Parameters parse,
	                  Hashtable containerMap,
	                  PrintStream out,
	                  boolean desiFileDatasourceTags)
	{
		// A null result means no data sources are configured; the call then returns 0 without
		// touching lastMap.
		String nmList[] = parse.lookupAll("dataSource.name");
		if (nmList == null)
			return 0;

		lastMap = containerMap;

		int nmNum = nmList.length;
		for(int ii = 0; ii < nmNum; ++ii) {
			String dsName = nmList[ii];
			final String prefix = "dataSource." + dsName + ".";
			String driverClass = parse.lookup(prefix + "driverClass");
			String url = parse.lookup(prefix + "url");
			String jndiName = parse.lookup(prefix + "jndiName");
			// A missing or empty JNDI name falls back to the data source name.
			if (jndiName == null || jndiName.equals(""))	// default
				jndiName = dsName;
			// Example: name "orders" with the flag set becomes "jdbc/orders", while "jdbc/orders"
			// stays unchanged.
			if (desiFileDatasourceTags && !jndiName.startsWith("jdbc/"))
				jndiName = "jdbc/" + jndiName;
			String providerClass = parse.lookup(prefix + "providerClass");
			String uid = parse.lookup(prefix + "username");
			String pwd = parse.lookup(prefix + "password");
			String odbc = parse.lookup(prefix + "odbc");
			/********************************************************/
			/* Create a hashtable with parameters                   */
			/********************************************************/
			Hashtable dsParams = new Hashtable();

			String allKeys[] = parse.getProps().getKeyList();
			// Keys are matched ignoring case, because both the key and the prefix are lowercased,
			// but the stored name keeps its original case; "DataSource.Orders.param.MaxConn" is
			// stored as "MaxConn".
			final String paramPrefix = "datasource."+dsName.toLowerCase()+".param.";
			for(int jj = 0; jj < parse.getProps().getSize(); ++jj) {
				if (allKeys[jj].toLowerCase().startsWith(paramPrefix))
					dsParams.put(allKeys[jj].substring(paramPrefix.length()),
						   parse.getProps().get(allKeys[jj]));
			}

			// Put after the param loop, so a non-empty username replaces any param entries named
			// username and password; a missing password becomes "".
			if (uid != null && !uid.equals("")) {	// use by default ...
				if (pwd == null)
				pwd = "";
				dsParams.put("username", uid);
				dsParams.put("password", pwd);
			}

			// Each successful step below continues to the next data source, skipping the
			// driver/URL handling after this block.
			if (providerClass != null) {
				/** using JdbcResourceFactory plugin ... load now and get DataSource */
				try {
					Class javaClass = Class.forName(providerClass);
					// The interface class is resolved once and cached; classForName turns a lookup
					// failure into an unchecked NoClassDefFoundError.
					if (jdbcResourceFactoryClass == null)
						jdbcResourceFactoryClass =
						   classForName("obvetor.deploy.JdbcResourceFactory");

					// Checked before newInstance, so the cast below cannot fail.
					if (!jdbcResourceFactoryClass.isAssignableFrom(javaClass)) {
						out.println("DataSource provider class \"" +
							   providerClass + "\" must implement the " +
							   "JdbcResourceFactory interface");
						return -1;
					}
					JdbcResourceFactory jdbc = (JdbcResourceFactory)
						javaClass.newInstance();
					// The first non-null result in the order XA, pooled, plain, then driver plus
					// URL decides the pool type.
					XADataSource xads = jdbc.getXADataSource(jndiName,
						   dsParams);
					if (xads != null) {
						containerMap.put(jndiName, new DsConnectionPool(xads));
						continue;
					}
					ConnectionPoolDataSource cpds = jdbc.
						   getConnectionPoolDataSource(jndiName, dsParams);
					if (cpds != null) {
						containerMap.put(jndiName, new DsConnectionPool(cpds));
						continue;
					}
					DataSource ds = jdbc.getDataSource(jndiName, dsParams);
					if (ds != null) {
						containerMap.put(jndiName, new DsConnectionPool(ds));
						continue;
					}
					String driver = jdbc.getDriverManagerClass(jndiName,
						   dsParams);
					// The factory's URL replaces the configured one, but only on this path.
					url = jdbc.getUrl(jndiName, dsParams);
					if (driver != null && url != null) {
						DsConnectionPool dscp = new DsConnectionPool(driver,
							   url);
						// pwd is non-null here whenever the username is non-empty, because of the
						// default set above.
						if (uid != null && !uid.equals(""))
							dscp.setLogin(uid,pwd);
						containerMap.put(jndiName, dscp);
						continue;
					}
					// A factory that supplies none of the four options fails the whole call.
					out.println("No factory found for DataSource " + jndiName);
					return -1;
				} catch (java.lang.ClassNotFoundException e) {
					out.println("DataSource provider class \"" + providerClass + "\" not found");
					return -1;
				} catch (java.lang.InstantiationException e) {
					out.println("DataSource provider class \"" + providerClass + "\" could not be instantiated (zero-arg constructor missing?)");
					return -1;
				} catch (java.lang.IllegalAccessException e) {
					out.println("DataSource provider class \"" + providerClass + "\" could not be instantiated (constructor not public?)");
					return -1;
				} catch (SQLException e) {
					out.println("Could not deploy DataSource factory for \"" + jndiName + "\": " + e.toString());
					return -1;
				}
			}
			// Without a provider, either an ODBC name or both a driver class and a URL must be
			// configured.
			if (odbc == null && (driverClass == null || url == null)) {
				out.println("No resource factory (provider class or driver class+url) provided for DataSource " + jndiName);
				return -1;
			}

			// An ODBC name overrides any configured driver class and URL with the ODBC bridge
			// driver.
			if (odbc != null) {
				driverClass = "sun.jdbc.odbc.JdbcOdbcDriver";
				url = "jdbc:odbc:" + odbc;
			}
			try {
				DsConnectionPool dscp = new DsConnectionPool(driverClass, url);
				if (uid != null && !uid.equals(""))
					dscp.setLogin(uid,pwd);
				containerMap.put(jndiName, dscp);
			} catch (java.lang.ClassNotFoundException e) {
				out.println("DataSource DriverManager class \"" + driverClass + "\" not found");
				return -1;
			}
		}
		return nmNum;
	}

	public static void closeAll()
	{
		if (lastMap == null)
			return;
		// Only DsConnectionPool values are closed; other entries in the map are left alone.
		// lastMap is not cleared, so a later call closes the same pools again.
		for (Enumeration en=lastMap.elements(); en.hasMoreElements(); ) {
			Object val = en.nextElement();
			if (val instanceof DsConnectionPool)
				((DsConnectionPool)val).closeAll();
		}
	}

	static Class classForName(String classname)
	{
		try{
			return Class.forName(classname);
		}
		catch(ClassNotFoundException e){
			// Converting to an Error means mapper's catch clauses do not handle it, and it
			// propagates to the caller.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
