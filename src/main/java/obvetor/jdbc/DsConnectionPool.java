/*
 * Keeps a list of DsConnectionInfo entries, each flagged inPool while free, and hands out logical
 * connections from them. getConnection first tries to reuse a free entry with the same login that
 * is not in a transaction, and disposes free entries that cannot be reused. When none is left, it
 * creates a new entry from whichever source the constructor set. onClosed returns an entry by
 * setting its flag, and closeAll disposes every entry; these methods and getConnection synchronize
 * on the pool.
 */
package obvetor.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Vector;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;
import javax.sql.XAConnection;

/**
 * Connection pool for one data source. A connection comes from the XA source, the
 * pooled source, a plain DataSource or the DriverManager, whichever was given. A closed
 * logical connection returns its entry to the pool; the next getConnection with the
 * same login reuses it when it is still reusable and can be reinitialized.
 */
public class DsConnectionPool implements DataSource {
	XADataSource xads = null;
	ConnectionPoolDataSource cpds = null;
	DataSource ds = null;
	/**
	 * Set only by the driver constructor; newEntry uses DriverManager when no source object was
	 * given.
	 */
	String url = null;
	String username = null;
	String pwd = null;
	Vector entries = new Vector();	// DsConnectionInfo, inPool when free
	PrintWriter logWriter = null;
	int loginTimeout = 0;

	public DsConnectionPool(XADataSource xads) {
		this.xads = xads;
	}

	public DsConnectionPool(ConnectionPoolDataSource cpds) {
		this.cpds = cpds;
	}

	public DsConnectionPool(DataSource ds) {
		this.ds = ds;
	}

	public DsConnectionPool(String driverClass, String url) throws ClassNotFoundException {
		Class.forName(driverClass);
		this.url = url;
	}

	/**
	 * Login used by the no-argument getConnection; a null user makes newEntry call the sources'
	 * no-argument methods.
	 */
	public void setLogin(String user, String pwd) {
		username = user;
		this.pwd = pwd;
	}

	public Connection getConnection() throws SQLException {
		return getConnection(username, pwd);
	}

	public synchronized Connection getConnection(String user, String pwd) throws SQLException {
		DsConnectionInfo info = null;
		// Scans from the newest entry down; removing element ii shifts only higher indices that
		// were already scanned, so no candidate is skipped.
		for (int ii = entries.size() - 1; ii >= 0 && info == null; --ii) {
			DsConnectionInfo free = (DsConnectionInfo)entries.elementAt(ii);
			if (!free.inPool || !free.match(user, pwd) || free.inTransaction())
				continue;
			// A free matching entry that fails isReusable or reInitialize is removed and disposed
			// instead of returned.
			if (free.isReusable() && free.reInitialize())
				info = free;
			else {
				entries.removeElementAt(ii);
				free.dispose();
			}
		}
		if (info == null) {
			info = newEntry(user, pwd);
			entries.addElement(info);
		}
		// The entry is marked busy and registered before its logical connection is handed out.
		info.inPool = false;
		info.register();
		return info.getConnection();
	}

	DsConnectionInfo newEntry(String user, String pwd) throws SQLException {
		DsConnectionInfo info;
		// Sources are tried in a fixed order: XA, pooled, plain DataSource, then the DriverManager
		// URL.
		if (xads != null) {
			XAConnection xac = user == null ? xads.getXAConnection() :
				   xads.getXAConnection(user, pwd);
			info = new DsConnectionInfo(xac, this, user, pwd);
			info.setXAResource(xac.getXAResource());
			return info;
		}
		if (cpds != null)
			return new DsConnectionInfo(user == null ? cpds.getPooledConnection() :
				   cpds.getPooledConnection(user, pwd), this, user, pwd);
		Connection conn;
		if (ds != null)
			conn = user == null ? ds.getConnection() : ds.getConnection(user, pwd);
		else
			conn = user == null ? DriverManager.getConnection(url) :
				   DriverManager.getConnection(url, user, pwd);
		// A plain connection is wrapped so it can act as a pooled one, and the entry is flagged as
		// holding such a wrapper.
		DsPooledConnection pc = new DsPooledConnection(conn);
		info = new DsConnectionInfo(pc, this, user, pwd);
		info.setDesiWrappedConnection(true);
		return info;
	}

	public synchronized void onClosed(DsConnectionInfo info) {
		info.inPool = true;
	}

	/**
	 * Disposes every entry, busy or free, then empties the list.
	 */
	public synchronized void closeAll() {
		for (int ii = 0; ii < entries.size(); ++ii)
			((DsConnectionInfo)entries.elementAt(ii)).dispose();
		entries.removeAllElements();
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this))
			return this;
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class iface) {
		return iface.isInstance(this);
	}
}
