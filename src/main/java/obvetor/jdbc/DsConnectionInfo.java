package obvetor.jdbc;

import obvetor.ejb.EjbTls;
import obvetor.ejb.deploy.JdbcCommitHandler;
import obvetor.ejb.deploy.TransactionManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.transaction.xa.XAResource;

public class DsConnectionInfo {
	/**
	 * This lets the inner Listener hand the enclosing instance to the pool.
	 */
	DsConnectionInfo ds = this;
	Connection physicalConnection = null;
	PooledConnection conn;
	long lastUsed;
	DsConnectionPool pool;
	String username = null;
	String pwd = null;
	boolean bReusable, bDesiWrappedConnection = false;
	XAResource xa = null;
	JdbcCommitHandler commitHandler = null;
	public boolean inPool = false;

	class Listener implements ConnectionEventListener {
		/**
		 * Closing the logical connection returns this entry to the pool. For wrapped connections
		 * lastUsed is not refreshed here.
		 */
		public void connectionClosed(ConnectionEvent e) {
			pool.onClosed(ds);
			if (!bDesiWrappedConnection)
				lastUsed = System.currentTimeMillis();
		}
		public void connectionErrorOccurred(ConnectionEvent e) {
			// After an error the entry is not reusable. Only the constructor sets bReusable to
			// true, so it never becomes reusable again.
			bReusable = false;
		}
	}

	public DsConnectionInfo(PooledConnection pconn, DsConnectionPool dscp,
		   String uid, String pwd) {
		this(pconn, dscp);
		this.username = uid;
		this.pwd = pwd;
	}

	/**
	 * A null on either side matches only a null. Otherwise the user is compared ignoring case
	 * and the password exactly.
	 */
	public boolean match(String uid, String pwd) {
		return (uid == null && username == null ||
			username != null && uid != null && username.equalsIgnoreCase(uid)) &&
			(pwd == null && this.pwd == null ||
			this.pwd != null && pwd != null && this.pwd.equals(pwd));
	}

	public DsConnectionInfo(PooledConnection pconn, DsConnectionPool dscp) {
		conn = pconn;
		pool = dscp;
		pconn.addConnectionEventListener(new Listener());
		lastUsed = System.currentTimeMillis();
		bReusable = true;
	}

	public void setDesiWrappedConnection(boolean b) {
		bDesiWrappedConnection = b;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed() {
		lastUsed = System.currentTimeMillis();
	}

	public boolean isReusable() {
		return bReusable;
	}

	/**
	 * The logical connection is cached and returned on every later call until it has been closed;
	 * then the pooled connection gives a new one.
	 */
	public Connection getConnection() throws SQLException {
		if (physicalConnection == null || physicalConnection.isClosed())
			physicalConnection = conn.getConnection();
		return physicalConnection;
	}

	/**
	 * Reinitialize JDBC connection: auto-commit on, read-only off and
	 * transaction isolation set to the database default.
	 *
	 * @return <tt>true</tt> if connection was left open and
	 * all settings could be applied;
	 * <tt>false</tt> otherwise
	 */
	public boolean reInitialize() {
		if (conn instanceof DsPooledConnection)
			return ((DsPooledConnection)conn).reInitialize();
		else {
			try {
				getConnection();
				if (physicalConnection.isClosed())
					return false;
				physicalConnection.setAutoCommit(true);
				physicalConnection.setReadOnly(false);
				// Any exception makes this return false.
				physicalConnection.setTransactionIsolation(
					   physicalConnection.getMetaData().getDefaultTransactionIsolation());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public void dispose() {
		try {
			conn.close();
		}
		catch (java.sql.SQLException e) {
		   // ignore
		}
	}

	void setXAResource(XAResource resource) {
		xa = resource;
	}

	/**
	 * If there is no transaction manager, nothing is registered. An XA resource is always enlisted
	 * two-phase. Otherwise a new one-phase handler enlists the connection in the current
	 * transaction.
	 */
	void register() throws SQLException {
		TransactionManager tm = EjbTls.getTransactionManager();
		if (tm == null)
			return;

		if (xa != null)
			tm.registerTwoPhase(xa);
		else {
			commitHandler = new JdbcCommitHandler(getConnection());
			tm.registerOnePhase(commitHandler);
		}
	}

	/**
	 * True while the connection's work is part of a transaction that has not ended: it is not
	 * handed out again (and reset) before that.
	 */
	boolean inTransaction() {
		return commitHandler != null && commitHandler.isActive();
	}

	/**
	 * Takes the connection out of the transaction it was registered in.
	 */
	void unregister() {
	    if (xa != null)
			TransactionManager.unregister(xa);
		else  if (commitHandler != null)
			TransactionManager.unregister(commitHandler);
	}
}
