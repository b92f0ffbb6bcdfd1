/*
 * Hands out a pooled logical connection that forwards most JDBC Connection calls to the driver
 * connection in base and reports failures to the DsPooledConnection in pc. Each delegating method
 * catches any Exception, passes it to pc.onException, then rethrows the same object, so the caller
 * still sees the driver's error and pc also learns of it. Statements from createStatement and
 * prepareStatement are wrapped with the same pc, so their failures reach it too. close only clears
 * the isOpen flag and calls pc.onClose, leaving base open. reInitialize reopens the handle and
 * resets base for further use, and dispose closes base itself.
 */
package obvetor.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Pairs the driver connection base with pc. Both fields are set once in the constructor and are
 * never reassigned in this class.
 */
public class WrapConnection extends ClassLoader implements Connection {
    /**
     * Driver connection that the delegating methods call. It stays open across close() of this
     * handle; in this class only dispose closes it.
     */
    Connection base;

    /**
     * Receives onException for each failure caught here and in the statements this handle creates,
     * and receives onClose when the handle is closed.
     */
    DsPooledConnection pc;

    /**
     * Calls pc.close and does not touch base directly. Any SQLException from pc.close propagates
     * to the caller unchanged.
     */
    public void closeBaseConnection() throws SQLException {
        pc.close();
    }

    /**
     * Closes the driver connection itself and bypasses pc. Any Throwable, Errors included, is
     * swallowed, so the method never throws. isOpen is left as it was.
     */
    public void dispose() {
        try {
            base.close();
        } catch (Throwable t) {

        }
    }

    /**
     * Returns true only when base is still open and both resets succeed. isOpen is set to true
     * first, so a false result still leaves isClosed() reporting open. A SQLException from
     * base.isClosed or either setter yields false, and unchecked exceptions propagate. No pc
     * callback is made on either path.
     */
    public boolean reInitialize() {
        isOpen = true;

        try {
            // A closed driver connection cannot be reset, so false is returned before any reset is
            // tried.
            if (base.isClosed())
                return false;

            // Under the JDBC contract, switching auto-commit back on commits any transaction still
            // open on base. The resets run in this order, and the first one that throws skips the
            // rest, so base can be left partly reset. Catalog, holdability, isolation and type map
            // are not reset here, so values set through this handle survive this method.
            base.setAutoCommit(true);
            // Undoes a read-only hint that an earlier caller set through setReadOnly.
            base.setReadOnly(false);
        } catch (SQLException ex) {
            return false;
        }

        return true;
    }

    /**
     * State of this logical handle only. It is true from construction and after reInitialize, and
     * false after close. The delegating methods don't check it, so calls made after close still
     * reach base.
     */
    boolean isOpen = true;

    /**
     * Clears isOpen before notifying pc, so isClosed() already returns true while onClose runs.
     * base is not closed here. If onClose throws, the exception propagates and isOpen stays false.
     * There is no guard, so calling close twice calls onClose twice.
     */
    public void close() throws SQLException {
        isOpen = false;
        pc.onClose();
    }

    /**
     * Unlike the other accessors, this does not consult base, so a handle whose driver connection
     * has dropped reports open until close is called.
     */
    public boolean isClosed() throws SQLException {
        try {
            // reports the state of this pooled handle, not of the underlying connection
            return !isOpen;
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    /**
     * Neither argument is checked for null. Both are kept as given and shared with every statement
     * this handle creates.
     */
    public WrapConnection(Connection base, DsPooledConnection pc) {
        this.base = base;
        this.pc = pc;
    }

    public void clearWarnings() throws SQLException {
        try {
            base.clearWarnings();
        } catch (Exception ex) {
            // Reported before rethrowing, so pc sees the failure even if the caller later swallows
            // it. Errors are not Exceptions, so they skip this callback.
            pc.onException(ex);
            // The try body can throw only SQLException or unchecked exceptions, so any other
            // Exception caught here is a RuntimeException and the cast holds. Rethrowing the
            // original object keeps its type and stack trace.
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void commit() throws SQLException {
        try {
            // Commits on base directly. Under JDBC, commit with auto-commit on throws a
            // SQLException, which is reported to pc like any other failure.
            base.commit();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Statement createStatement() throws SQLException {
        try {
            // Wraps the driver statement with the same pc so that its failures are reported there.
            // If base.createStatement throws, no wrapper is built.
            return new WrapStatement(base.createStatement(), pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            // Type and concurrency pass through unchecked. A combination the driver rejects
            // surfaces as its SQLException, after pc has been told.
            return new WrapStatement(base.createStatement(resultSetType, resultSetConcurrency), pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        try {
            // Holdability is passed through as given, and any holdability set on base through
            // setHoldability is the driver's default for it.
            return new WrapStatement(base.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public boolean getAutoCommit() throws SQLException {
        try {
            // Reads base, so the result reflects both setAutoCommit calls made through this handle
            // and the reset done by reInitialize.
            return base.getAutoCommit();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public String getCatalog() throws SQLException {
        try {
            return base.getCatalog();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        try {
            // The DatabaseMetaData comes straight from base without a wrapper, so failures raised
            // later through it do not reach pc.
            return base.getMetaData();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public int getTransactionIsolation() throws SQLException {
        try {
            // Returns a Connection constant such as TRANSACTION_READ_COMMITTED, which has the
            // value 2.
            return base.getTransactionIsolation();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public int getHoldability() throws SQLException {
        try {
            return base.getHoldability();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Map getTypeMap() throws SQLException {
        try {
            return base.getTypeMap();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        try {
            // Warnings accumulate on base and reInitialize does not clear them, so warnings from
            // earlier use stay visible until clearWarnings is called.
            return base.getWarnings();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public boolean isReadOnly() throws SQLException {
        try {
            return base.isReadOnly();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public String nativeSQL(String sql) throws SQLException {
        try {
            // Only translates the SQL text. Nothing is executed and no statement is created.
            return base.nativeSQL(sql);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        try {
            // Unlike prepareStatement, this returns the driver's CallableStatement without a
            // wrapper, so calls made on it bypass pc entirely.
            return base.prepareCall(sql);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        try {
            // Returns the same unwrapped CallableStatement as the one-argument overload, with the
            // result-set options passed through as given.
            return base.prepareCall(sql, resultSetType, resultSetConcurrency);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        try {
            return base.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        try {
            // Wrapped as WrapPreparedStatement, so parameter binding errors and executions go
            // through pc.
            return new WrapPreparedStatement(base.prepareStatement(sql), pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        try {
            return new WrapPreparedStatement(base.prepareStatement(sql, autoGeneratedKeys),
                    pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        try {
            // columnIndexes are 1-based positions of the generated-key columns to return. For
            // example, {1} asks for the first column of the inserted row.
            return new WrapPreparedStatement(base.prepareStatement(sql, columnIndexes),
                    pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        try {
            // columnNames name the generated-key columns. Matching those names against the table
            // is left to the driver.
            return new WrapPreparedStatement(base.prepareStatement(sql, columnNames),
                    pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        try {
            // Passes the result-set type and concurrency through, as in createStatement, but for a
            // precompiled statement.
            return new WrapPreparedStatement(base.prepareStatement(sql, resultSetType,
                    resultSetConcurrency), pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        try {
            return new WrapPreparedStatement(base.prepareStatement(sql, resultSetType,
                    resultSetConcurrency, resultSetHoldability), pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void rollback() throws SQLException {
        try {
            // Acts on base's current transaction. A transaction left open stays open until
            // rollback, commit or the auto-commit reset in reInitialize ends it.
            base.rollback();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            // Savepoints come from base without a wrapper, so the object passed here must be one
            // that setSavepoint returned on this same connection.
            base.rollback(savepoint);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            // Releasing a savepoint the driver does not know makes it throw, and that exception is
            // reported to pc before it propagates.
            base.releaseSavepoint(savepoint);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            // Changes base directly. The setting outlives close() of this handle until
            // reInitialize forces it back to true.
            base.setAutoCommit(autoCommit);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setCatalog(String catalog) throws SQLException {
        try {
            base.setCatalog(catalog);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            // reInitialize sets this back to false on the next reuse of the handle.
            base.setReadOnly(readOnly);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setTransactionIsolation(int level) throws SQLException {
        try {
            base.setTransactionIsolation(level);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setHoldability(int holdability) throws SQLException {
        try {
            base.setHoldability(holdability);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Savepoint setSavepoint() throws SQLException {
        try {
            // Under JDBC this needs auto-commit off on base. With auto-commit on, the driver's
            // SQLException is reported to pc.
            return base.setSavepoint();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        try {
            // The name is passed to the driver as given. Its rules for valid savepoint names
            // apply.
            return base.setSavepoint(name);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setTypeMap(Map m) throws SQLException {
        try {
            base.setTypeMap(m);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public boolean isValid(int timeout) throws SQLException {
        try {
            // timeout is in seconds, and 0 means no limit. A negative value makes the driver throw
            // SQLException, which is reported to pc. This checks base, unlike isClosed.
            return base.isValid(timeout);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void abort(Executor executor) throws SQLException {
        try {
            // Aborts base itself, not just this handle. isOpen is left unchanged and pc.onClose is
            // not called.
            base.abort(executor);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Clob createClob() throws SQLException {
        try {
            // LOB objects are created by base and returned without a wrapper, so failures while
            // filling them do not reach pc. The same holds for createBlob, createNClob and
            // createSQLXML.
            return base.createClob();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Blob createBlob() throws SQLException {
        try {
            return base.createBlob();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public NClob createNClob() throws SQLException {
        try {
            return base.createNClob();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public SQLXML createSQLXML() throws SQLException {
        try {
            return base.createSQLXML();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        try {
            // base.setClientInfo can throw only SQLClientInfoException or unchecked exceptions, so
            // the else branch always sees a RuntimeException and its cast holds.
            base.setClientInfo(properties);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLClientInfoException)
                throw (SQLClientInfoException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            base.setClientInfo(name, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLClientInfoException)
                throw (SQLClientInfoException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public String getClientInfo(String name) throws SQLException {
        try {
            return base.getClientInfo(name);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Properties getClientInfo() throws SQLException {
        try {
            return base.getClientInfo();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        try {
            // typeName is the database's name for the element type. The driver converts the
            // elements and reports failures through the usual path.
            return base.createArrayOf(typeName, elements);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        try {
            return base.createStruct(typeName, attributes);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setSchema(String schema) throws SQLException {
        try {
            // The existing note in reInitialize does not mention schema, and nothing there resets
            // it, so a schema set here carries over to later use of base.
            base.setSchema(schema);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public String getSchema() throws SQLException {
        try {
            return base.getSchema();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        try {
            // milliseconds of 0 means no limit. For example, 30000 lets a blocked driver call wait
            // 30 seconds before it fails. reInitialize does not reset this value.
            base.setNetworkTimeout(executor, milliseconds);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public int getNetworkTimeout() throws SQLException {
        try {
            // Reports the timeout in milliseconds, as set on base. A value of 0 means there is no
            // limit.
            return base.getNetworkTimeout();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            // Delegates to base, so asking for the driver's class returns the raw driver
            // connection. Calls and close made through that object bypass this handle and pc.
            return base.unwrap(iface);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            // Answers for base rather than for this wrapper class.
            return base.isWrapperFor(iface);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }
}
