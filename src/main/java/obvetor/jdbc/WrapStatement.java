/*
 * Wraps a JDBC Statement so that every call goes to the driver's statement unchanged, while the
 * pooled connection that issued it is told about activity and failures. Each method makes its
 * delegate call inside a try block. On any exception it first hands the exception to
 * pc.onException and then rethrows the same object, so callers see the driver's error as raised.
 * Only the execute, executeBatch, executeQuery and executeUpdate variants call pc.onAccess before
 * delegating. Only executeQuery builds a WrapResultSet around its result, passing it this
 * statement's pc.
 */
package obvetor.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Package-private, so instances are created only by code in obvetor.jdbc, which supplies both the
 * driver statement and its pooled connection.
 */
class WrapStatement implements Statement
{
    /**
     * The driver statement that receives every delegated call; apart from executeQuery's, its
     * results go back to the caller exactly as the driver returns them.
     */
    Statement base;
    /**
     * The pooled connection, told of each execution through onAccess and of each failure through
     * onException; it is also handed to every WrapResultSet this statement creates.
     */
    DsPooledConnection pc;
    
    /**
     * Neither argument is checked, so a null base or pc shows up only on first use, as a
     * NullPointerException thrown from one of the methods below.
     */
    public WrapStatement(Statement base, DsPooledConnection pc)
    {
        this.base = base;
        this.pc = pc;
    }
    
    @Override
    public void addBatch(String arg0) throws SQLException
    {
        // Only queues the SQL on the driver statement; onAccess is not called here, and the batch
        // reaches pc as access only when executeBatch runs.
        try {
            base.addBatch(arg0);
        } catch (Exception e)
        {
            // The pooled connection sees the failure before the caller does, so it is recorded
            // even if the caller swallows the exception; if onException itself throws, that
            // exception propagates instead of e.
            pc.onException(e);
            // The Statement methods called on base declare only SQLException, so under Java's
            // checked-exception rules any other exception reaching here is unchecked and the cast
            // below holds; the original object is rethrown, keeping its stack trace.
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void cancel() throws SQLException
    {
        // Passed straight through without onAccess; per JDBC, cancel targets an execution already
        // running on the driver statement rather than starting one.
        try {
            base.cancel();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void clearBatch() throws SQLException
    {
        try {
            base.clearBatch();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        try {
            base.clearWarnings();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void close() throws SQLException
    {
        try {
            // Closes only the driver statement; pc hears nothing of a successful close, only of a
            // failing one.
            base.close();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        try {
            // Moves the driver statement to its next result; per JDBC this closes the current
            // driver result set, including the one a WrapResultSet from executeQuery was built on.
            return base.getMoreResults();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        try {
            // Returned as the driver produced it, not wrapped, so calls on the generated-keys
            // result set do not reach pc.onException.
            return base.getGeneratedKeys();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean execute(String arg0) throws SQLException
    {
        try {
            // onAccess runs inside the try and before the driver call, so a failure in onAccess is
            // itself reported to onException and the SQL is then never sent.
            pc.onAccess();
            return base.execute(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean execute(String arg0, int arg1) throws SQLException
    {
        try {
            pc.onAccess();
            return base.execute(arg0, arg1);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean execute(String arg0, int[] arg1) throws SQLException
    {
        try {
            // Per JDBC the array names the column indexes whose generated keys should be made
            // available; it is passed to the driver unchanged.
            pc.onAccess();
            return base.execute(arg0, arg1);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean execute(String arg0, String[] arg1) throws SQLException
    {
        try {
            pc.onAccess();
            return base.execute(arg0, arg1);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        try {
            pc.onAccess();
            // A BatchUpdateException is a SQLException, so the first rethrow branch passes it on
            // with its per-command update counts intact.
            return base.executeBatch();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public ResultSet executeQuery(String arg0) throws SQLException
    {
        try {
            pc.onAccess();
            // The driver's result set and this statement's pc are passed to the WrapResultSet
            // constructor; an exception from that constructor also goes through onException.
            return new WrapResultSet(base.executeQuery(arg0), pc);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int executeUpdate(String arg0) throws SQLException
    {
        try {
            pc.onAccess();
            // Returns the driver's count unchanged, for example 3 for an UPDATE that touched three
            // rows, or 0 for a DDL statement per JDBC.
            return base.executeUpdate(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int executeUpdate(String arg0, int arg1) throws SQLException
    {
        try {
            pc.onAccess();
            return base.executeUpdate(arg0, arg1);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int executeUpdate(String arg0, int[] arg1) throws SQLException
    {
        try {
            pc.onAccess();
            return base.executeUpdate(arg0, arg1);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int executeUpdate(String arg0, String[] arg1) throws SQLException
    {
        try {
            pc.onAccess();
            return base.executeUpdate(arg0, arg1);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        try {
            // Returns the driver's own Connection object rather than any pooled wrapper, so calls
            // on it go to the driver directly.
            return base.getConnection();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        try {
            return base.getFetchDirection();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        try {
            return base.getFetchSize();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        try {
            return base.getMaxFieldSize();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        try {
            return base.getMaxRows();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean getMoreResults(int arg0) throws SQLException
    {
        try {
            return base.getMoreResults(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        try {
            return base.getQueryTimeout();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        try {
            // Unlike executeQuery, the current result after one of the execute variants comes back
            // unwrapped, so reading it does not involve pc.
            return base.getResultSet();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        try {
            return base.getResultSetConcurrency();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        try {
            return base.getResultSetType();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        try {
            return base.getResultSetHoldability();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        try {
            // Per JDBC, -1 means the current result is a result set or there are no more results;
            // the value is passed on unchanged.
            return base.getUpdateCount();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        try {
            return base.getWarnings();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void setCursorName(String arg0) throws SQLException
    {
        try {
            base.setCursorName(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void setEscapeProcessing(boolean arg0) throws SQLException
    {
        try {
            base.setEscapeProcessing(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void setFetchDirection(int arg0) throws SQLException
    {
        try {
            base.setFetchDirection(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void setFetchSize(int arg0) throws SQLException
    {
        try {
            base.setFetchSize(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void setMaxFieldSize(int arg0) throws SQLException
    {
        try {
            base.setMaxFieldSize(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void setMaxRows(int arg0) throws SQLException
    {
        try {
            base.setMaxRows(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void setQueryTimeout(int arg0) throws SQLException
    {
        try {
            // The value is in seconds, with 0 meaning no limit per JDBC; a negative value makes
            // the driver throw, and that exception then goes through onException.
            base.setQueryTimeout(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void setPoolable(boolean arg0) throws SQLException
    {
        try {
            base.setPoolable(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        try {
            return base.isPoolable();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        try {
            // Reports the driver statement's own state, which close above changes directly.
            return base.isClosed();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        try {
            base.closeOnCompletion();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        try {
            return base.isCloseOnCompletion();
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException
    {
        try {
            // Answered entirely by base, which knows nothing of this wrapper, so it never hands
            // back the WrapStatement itself.
            return base.unwrap(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException
    {
        try {
            // Like unwrap, base gives the answer, so the result describes the driver statement
            // only.
            return base.isWrapperFor(arg0);
        } catch (Exception e)
        {
            pc.onException(e);
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw (RuntimeException)e;
        }
    }

}
