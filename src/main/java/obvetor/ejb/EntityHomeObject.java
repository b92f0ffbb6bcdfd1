package obvetor.ejb;

import obvetor.ejb.deploy.TransactionManager;
import obvetor.server.utils.Parameters;

import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.sql.DataSource;

/**
 * Base for the homes of entity beans kept in a database table. The generated home names the
 * bean's fields in _ds_fields, the _ds_keyCount key fields first. The table is ejb.NAME.table
 * (default the EJB name), the column of a field ejb.NAME.field.FIELD (default the field name),
 * upper-cased when ejb.NAME.upcaseColumnNames is on. The find query takes the key fields as
 * parameters; the update query takes the other fields, then the key fields.
 */
public abstract class EntityHomeObject extends HomeObject {
  protected String[] _ds_fields = new String[0];
  protected int _ds_keyCount = 1;
  Hashtable dataSources = null;
  // transaction -> the connection taken in it; the one taken outside a transaction under this home
  Hashtable conns = new Hashtable();

  protected EntityHomeObject() throws RemoteException {
    super(false, false);
  }

  /**
   * A new bean object of this home, not yet loaded.
   */
  protected abstract EntityObject _ds_newObject() throws RemoteException;

  public String getBeanType() {
    return "Entity";
  }

  public boolean setEnvironment(Hashtable ejbHomes, Hashtable resources, PrintStream ps) {
    dataSources = resources;
    return super.setEnvironment(ejbHomes, resources, ps);
  }

  String setting(String key, String dval) {
    return server.getConfig().getParameters().lookupString("ejb." + _ds_ejbName + "." + key, dval);
  }

  /**
   * One connection from ejb.NAME.dataSource, or defaultDataSource, for the thread's transaction
   * (or for the work outside one), kept until it is closed or that transaction has ended: the pool
   * enlists a connection in the transaction it is taken in.
   */
  public synchronized Connection getDbConnection() throws SQLException {
    TransactionManager tx = EjbTls.getTransactionManager();
    Object key = tx == null ? (Object) this : tx;
    for (Enumeration e = conns.keys(); e.hasMoreElements(); ) {
      Object k = e.nextElement();
      if (k instanceof TransactionManager && k != tx && !((TransactionManager) k).inTransaction())
        ((Connection) conns.remove(k)).close();
    }
    Connection conn = (Connection) conns.get(key);
    if (conn == null || conn.isClosed()) {
      Parameters p = server.getConfig().getParameters();
      String name = setting("dataSource", p.lookup("defaultDataSource"));
      DataSource ds = name == null ? null : (DataSource) dataSources.get(name);
      if (ds == null)
        throw new SQLException("Data source \"" + name + "\" of EJB \"" + _ds_ejbName + "\" not found");
      conn = ds.getConnection();
      conns.put(key, conn);
    }
    return conn;
  }

  String column(int i) {
    String col = setting("field." + _ds_fields[i], _ds_fields[i]);
    return Parameters.parseBoolean(setting("upcaseColumnNames", "false")) ? col.toUpperCase() : col;
  }

  String keyCondition() {
    StringBuffer sb = new StringBuffer(" WHERE ");
    for (int i = 0; i < _ds_keyCount; i++)
      sb.append(i > 0 ? " AND " : "").append(column(i)).append("=?");
    return sb.toString();
  }

  public String getFindQuery() {
    StringBuffer sb = new StringBuffer("SELECT ");
    for (int i = 0; i < _ds_fields.length; i++)
      sb.append(i > 0 ? ", " : "").append(column(i));
    return sb.append(" FROM ").append(setting("table", _ds_ejbName)).append(keyCondition()).toString();
  }

  public String getUpdateQuery() {
    StringBuffer sb = new StringBuffer("UPDATE ").append(setting("table", _ds_ejbName)).append(" SET ");
    for (int i = _ds_keyCount; i < _ds_fields.length; i++)
      sb.append(i > _ds_keyCount ? ", " : "").append(column(i)).append("=?");
    return sb.append(keyCondition()).toString();
  }

  public String getCreateQuery() {
    StringBuffer sb = new StringBuffer("INSERT INTO ").append(setting("table", _ds_ejbName)).append(" (");
    for (int i = 0; i < _ds_fields.length; i++)
      sb.append(i > 0 ? ", " : "").append(column(i));
    sb.append(") VALUES (");
    for (int i = 0; i < _ds_fields.length; i++)
      sb.append(i > 0 ? ", ?" : "?");
    return sb.append(")").toString();
  }

  public String getRemoveQuery() {
    return "DELETE FROM " + setting("table", _ds_ejbName) + keyCondition();
  }

  /**
   * A finder's query: all fields of the rows whose field's column meets the condition, such as
   * " < ?".
   */
  public String getFinderQuery(String field, String condition) {
    StringBuffer sb = new StringBuffer("SELECT ");
    String col = field;
    for (int i = 0; i < _ds_fields.length; i++) {
      sb.append(i > 0 ? ", " : "").append(column(i));
      if (_ds_fields[i].equals(field))
        col = column(i);
    }
    return sb.append(" FROM ").append(setting("table", _ds_ejbName)).append(" WHERE ").append(col).append(condition).toString();
  }

  /**
   * The beans of the rows a finder's query selects with the given arguments.
   */
  protected Vector _ds_find(String query, Object[] args) throws RemoteException, FinderException {
    Vector found = new Vector();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = getDbConnection().prepareStatement(query);
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      rs = ps.executeQuery();
      while (rs.next()) {
        EntityObject bean = _ds_newObject();
        bean._ds_getData(rs);
        found.addElement(bean);
      }
      rs.close();
      ps.close();
    } catch (SQLException e) {
      throw new FinderException("SQL Error: " + e.getMessage());
    } finally {
      close(rs, ps);
    }
    return found;
  }

  /**
   * Closes a result set and its statement, either of which may be null, ignoring errors.
   */
  static void close(ResultSet rs, PreparedStatement ps) {
    try {
      if (rs != null)
        rs.close();
    } catch (SQLException e) {
    }
    try {
      if (ps != null)
        ps.close();
    } catch (SQLException e) {
    }
  }

  /**
   * The bean for a key string, as the bean's _ds_getKeyString makes it with EjbUtils.addLenStr
   * and its _ds_setKeyString reads it back with EjbKeyTokenizer; loaded from its row.
   */
  protected EJBObject locateByKey(String key) throws RemoteException, FinderException {
    EntityObject bean = _ds_newObject();
    bean._ds_setKeyString(key);
    try {
      PreparedStatement ps = bean._ds_getFindStmt();
      ps.clearParameters();
      bean._ds_setFindData(ps);
      ResultSet rs = ps.executeQuery();
      boolean found = rs.next();
      if (found)
        bean._ds_getData(rs);
      rs.close();
      if (!found)
        throw new ObjectNotFoundException("No row for the key of EJB \"" + _ds_ejbName + "\"");
    } catch (SQLException e) {
      throw new RemoteException("SQL Error: " + e.getMessage());
    }
    return (EJBObject) bean;
  }

  /**
   * The next automatic primary key from the row EnableAutoPkeys made for this EJB name.
   */
  public synchronized int getNextAutoKey() throws SQLException {
    Connection c = getDbConnection();
    PreparedStatement ps = c.prepareStatement("UPDATE BLAZIX_AUTO_EJB_KEYTABLE SET NEXTID=NEXTID+1 WHERE EJBNAME=?");
    ResultSet rs = null;
    try {
      ps.setString(1, _ds_ejbName.toUpperCase());
      int n = ps.executeUpdate();
      ps.close();
      if (n == 0)
        throw new SQLException("Automatic primary keys are not enabled for EJB \"" + _ds_ejbName + "\"");
      ps = c.prepareStatement("SELECT NEXTID FROM BLAZIX_AUTO_EJB_KEYTABLE WHERE EJBNAME=?");
      ps.setString(1, _ds_ejbName.toUpperCase());
      rs = ps.executeQuery();
      rs.next();
      int key = rs.getInt(1) - 1;
      rs.close();
      ps.close();
      return key;
    } finally {
      close(rs, ps);
    }
  }
}
