package obvetor.ejb;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.NoSuchEntityException;

/**
 * This is the parent object for an EJB Object implementation for CachedEntities.
 *
 */
public class EntityObject extends EjbObjectBase {

	Connection conn = null;

	// update and find queries; the update query is rebuilt when the connection changes.
	PreparedStatement updateQuery = null;
	PreparedStatement findQuery = null;

	EntityHomeObject _ds_home;

	/**
	 * deploy code calls us here.  We set the home object for the
	 * object we support.
	 */
	protected EntityObject(EntityHomeObject home) throws java.rmi.RemoteException {
		super(home);
		_ds_home = home;
	}

	/**
	 * get the SQL connection.  If replaced, ensure the statements are dropped.
	 */
	protected Connection _ds_getConn() throws SQLException {
		Connection temp_r = _ds_home.getDbConnection();
		if (temp_r != conn) {
			if (updateQuery != null) {
				updateQuery.close();
				updateQuery = null;
			}
			if (findQuery != null) {
				findQuery.close();
				findQuery = null;
			}
			conn = temp_r;
		}
		return conn;
	}

	/*
	 * get the entity home.
	 */
	protected EntityHomeObject _ds_getHome() {
		return _ds_home;
	}

	/**
	 * get the statement for the update query.
	 */
	protected PreparedStatement _ds_getUpdateStmt() throws SQLException {
		_ds_getConn();
		if (updateQuery == null) {
			updateQuery = conn.prepareStatement(_ds_home.getUpdateQuery());
		}
		return updateQuery;
	}

	/**
	 * get the statement for the find query.
	 */
	protected PreparedStatement _ds_getFindStmt() throws SQLException {
		_ds_getConn();
		if (findQuery == null) {
			findQuery = conn.prepareStatement(_ds_home.getFindQuery());
		}
		return findQuery;
	}

	/**
	 * load the data
	 */
	protected synchronized void _ds_load() throws java.rmi.RemoteException {
		PreparedStatement ps;
		ResultSet rs;

		try {
			ps = _ds_getFindStmt();
			ps.clearParameters();
			_ds_setFindData(ps);

			rs = ps.executeQuery();
			if (rs.next()) {
				_ds_getData(rs);
			}
			rs.close();
		} catch (SQLException sqe) {
			sqe.printStackTrace();
			throw new java.rmi.RemoteException("SQL Error: " + sqe.getMessage());
		}

	}

	/**
	 * store the data; fails if no row was updated
	 */
	protected synchronized void _ds_update() throws java.rmi.RemoteException {
		PreparedStatement ps;
		int affected;

		try {
			ps = _ds_getUpdateStmt();
			ps.clearParameters();
			_ds_setUpdateData(ps);

			affected = ps.executeUpdate();

			if (affected == 0) {
				throw new NoSuchEntityException();
			}
		} catch (SQLException sqe) {
			sqe.printStackTrace();
			throw new java.rmi.RemoteException("SQL Error: " + sqe.getMessage());
		}
	}

	/**
	 * insert the row of a new bean
	 */
	protected synchronized void _ds_insert() throws javax.ejb.CreateException {
		try {
			PreparedStatement ps = _ds_getConn().prepareStatement(_ds_home.getCreateQuery());
			try {
				_ds_setCreateData(ps);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException sqe) {
			throw new javax.ejb.CreateException("SQL Error: " + sqe.getMessage());
		}
	}

	/**
	 * delete the bean's row; fails if there is none
	 */
	protected synchronized void _ds_delete() throws javax.ejb.RemoveException {
		try {
			PreparedStatement ps = _ds_getConn().prepareStatement(_ds_home.getRemoveQuery());
			int affected;
			try {
				_ds_setFindData(ps);
				affected = ps.executeUpdate();
			} finally {
				ps.close();
			}
			if (affected == 0) {
				throw new javax.ejb.NoSuchEntityException();
			}
		} catch (SQLException sqe) {
			throw new javax.ejb.RemoveException("SQL Error: " + sqe.getMessage());
		}
	}

	// =======================================================
	//      Methods for subclasses to override
	// =======================================================

	/**
	 * place our field values into the query for update.
	 */
	public void _ds_setUpdateData(PreparedStatement ps) throws SQLException {
		// nothing by default
	}

	/**
	 * place our field values into the query for create.
	 */
	public void _ds_setCreateData(PreparedStatement ps) throws SQLException {
		// nothing by default
	}

	/**
	 * set up query for findQuery
	 */
	public void _ds_setFindData(PreparedStatement ps) throws SQLException {
		// for override
	}

	/**
	 * get the data from the query into our fields.
	 */
	public void _ds_getData(ResultSet rs) throws SQLException {
		// for override
	}

	/**
	 * get String value of key -- used to locate beans, and to determine
	 * uniqueness
	 */
	public String _ds_getKeyString() {
		return "";
	}

	/**
	 * set the key from an object
	 */
	public void _ds_setFromkey(Object key) {
		// nothing
	}

	/**
	 * return true if values unchanged, handles null's....
	 */
	protected boolean _ds_unchanged(Object originalVal, Object possiblyNewVal) {
		// determine if things unchanged, in the case of null's being involved
		if (originalVal == null) {
			return possiblyNewVal == null;
		} else if (possiblyNewVal == null) {
			return false;
		} else {
			return originalVal.equals(possiblyNewVal);
		}

	}

	/**
	 * set key from string
	 */
	public void _ds_setKeyString(String loadKeyString) throws RemoteException {
		// nothing by default
	}

	/**
	 * populate with data.
	 */
	public void ejbLoad() throws RemoteException {
		// nothing by default
	}

	/**
	 * store the data.
	 */
	public void ejbStore() throws RemoteException {
		// nothing by default
	}

}
