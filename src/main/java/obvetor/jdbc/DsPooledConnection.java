/*
 * Adapts one physical Connection to the PooledConnection interface used by the pool. Each
 * getConnection hands out a new WrapConnection bound to this object. The on* methods update
 * lastUsed and turn a close or a failure into a ConnectionEvent for every registered listener.
 */
package obvetor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Pooled connection over one physical connection from a plain DataSource or the
 * DriverManager. The Wrap* handles report their use, close and failures here.
 */
public class DsPooledConnection implements PooledConnection {
	Connection physical;
	/**
	 * The most recent handle; reInitialize works only on this one.
	 */
	WrapConnection handle = null;
	long lastUsed = System.currentTimeMillis();
	Vector listeners = new Vector();
	Vector statementListeners = new Vector();

	public DsPooledConnection(Connection physical) {
		this.physical = physical;
	}

	/**
	 * Each call replaces handle, so only the newest logical connection is reinitialized.
	 */
	public Connection getConnection() throws SQLException {
		handle = new WrapConnection(physical, this);
		return handle;
	}

	public void close() throws SQLException {
		physical.close();
	}

	/**
	 * Returns false when no handle has been handed out yet.
	 */
	public boolean reInitialize() {
		return handle != null && handle.reInitialize();
	}

	public void onAccess() {
		lastUsed = System.currentTimeMillis();
	}

	public void onClose() {
		ConnectionEvent ev = new ConnectionEvent(this);
		for (int ii = 0; ii < listeners.size(); ++ii)
			((ConnectionEventListener)listeners.elementAt(ii)).connectionClosed(ev);
	}

	public void onException(Exception ex) {
		// A non-SQL exception is wrapped in an SQLException with the original as its cause,
		// because ConnectionEvent carries an SQLException.
		ConnectionEvent ev = new ConnectionEvent(this, ex instanceof SQLException ?
			   (SQLException)ex : new SQLException(ex.toString(), ex));
		for (int ii = 0; ii < listeners.size(); ++ii)
			((ConnectionEventListener)listeners.elementAt(ii)).connectionErrorOccurred(ev);
	}

	public void addConnectionEventListener(ConnectionEventListener l) {
		listeners.addElement(l);
	}

	public void removeConnectionEventListener(ConnectionEventListener l) {
		listeners.removeElement(l);
	}

	public void addStatementEventListener(StatementEventListener l) {
		statementListeners.addElement(l);
	}

	public void removeStatementEventListener(StatementEventListener l) {
		statementListeners.removeElement(l);
	}
}
