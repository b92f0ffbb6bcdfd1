/*
 * Declares a factory that, given a JDBC URL and a property table, supplies XA, pooled or plain
 * data sources, or a driver-manager class name and URL, each of which may throw SQLException.
 */
package obvetor.deploy;

import java.sql.SQLException;

public interface JdbcResourceFactory {

public javax.sql.XADataSource getXADataSource(String jdbcUrl, java.util.Hashtable properties)
	throws SQLException;
public javax.sql.ConnectionPoolDataSource getConnectionPoolDataSource(String jdbcUrl, java.util.Hashtable properties)
	throws SQLException;
public javax.sql.DataSource getDataSource(String jdbcUrl, java.util.Hashtable properties)
	throws SQLException;
public String getDriverManagerClass(String jdbcUrl, java.util.Hashtable properties)
	throws SQLException;
public String getUrl(String jdbcUrl, java.util.Hashtable properties)
	throws SQLException;
}
