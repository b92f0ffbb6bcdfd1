/*
 * Wraps a driver PreparedStatement so that parameter binding and execution go through the same
 * DsPooledConnection as the connection that created it. Each method forwards to base, and on any
 * Exception it reports the exception to pc.onException and rethrows the same object. Of the
 * methods declared here, only the three execute methods also call pc.onAccess, and they call it
 * before the driver runs the statement. executeQuery wraps its ResultSet in WrapResultSet with pc.
 * WrapConnection's prepareStatement overloads create these wrappers, and Statement methods not
 * declared here are inherited through WrapStatement, which receives the same base and pc.
 */
package obvetor.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Package-private, so code outside this package sees an instance only as the PreparedStatement
 * returned by WrapConnection.
 */
class WrapPreparedStatement extends WrapStatement implements PreparedStatement {
    /**
     * The same object that is handed to super, kept here typed as PreparedStatement so the
     * parameter methods can call it without casts.
     */
    PreparedStatement base;
    /**
     * The same pc that is passed to super. Failures and executions of this statement are reported
     * to it.
     */
    DsPooledConnection pc;

    /**
     * Neither argument is checked for null. The driver statement arrives already prepared, so this
     * class never sees the SQL text.
     */
    public WrapPreparedStatement(PreparedStatement base, DsPooledConnection pc) {
        super(base, pc);
        this.base = base;
        this.pc = pc;
    }

    /**
     * Adds the currently bound parameters as one batch entry. It runs no SQL, so it does not call
     * onAccess, and this class does not declare the executeBatch that runs the entries.
     */
    public void addBatch() throws SQLException {
        try {
            base.addBatch();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    /**
     * Parameters otherwise stay bound between executions, so a reused statement keeps earlier
     * values until they are cleared or overwritten.
     */
    public void clearParameters() throws SQLException {
        try {
            base.clearParameters();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    /**
     * Returns true when the first result is a ResultSet. That ResultSet is fetched later through
     * the inherited getResultSet, not through this method.
     */
    public boolean execute() throws SQLException {
        try {
            // onAccess runs before the driver executes, so it is called even when execution then
            // fails. In that case the failure also reaches onException.
            pc.onAccess();
            return base.execute();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public ResultSet executeQuery() throws SQLException {
        try {
            pc.onAccess();
            // Wrapped with pc so that failures while reading rows are reported too. If
            // executeQuery throws, no wrapper is made and onAccess has still already run.
            return new WrapResultSet(base.executeQuery(), pc);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public int executeUpdate() throws SQLException {
        try {
            pc.onAccess();
            // Returns the driver's row count. For example, it returns 3 for an UPDATE that touches
            // three rows, and 0 for statements that return nothing.
            return base.executeUpdate();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            // Describes the result columns without executing. Under JDBC it may return null when
            // the driver cannot tell the columns before execution, and the result is not wrapped.
            return base.getMetaData();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        try {
            // Describes the ? markers of the prepared SQL, such as their count and types, straight
            // from the driver.
            return base.getParameterMetaData();
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setArray(int parameterIndex, Array value) throws SQLException {
        try {
            // parameterIndex is 1-based. The first ? in the SQL is 1, so binding the third ? uses
            // 3. An out-of-range index makes the driver throw SQLException, which reaches pc.
            base.setArray(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream stream, int length)
            throws SQLException {
        try {
            // length counts bytes. The driver reads the stream as needed, possibly not until
            // execution, so the stream has to stay readable until then.
            base.setAsciiStream(parameterIndex, stream, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBigDecimal(int parameterIndex, BigDecimal value) throws SQLException {
        try {
            // Keeps the full precision and scale of value. For example, 12.340 is sent with scale
            // 3.
            base.setBigDecimal(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream stream, int length)
            throws SQLException {
        try {
            // Binary counterpart of setAsciiStream. length again counts bytes to read from stream.
            base.setBinaryStream(parameterIndex, stream, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBlob(int parameterIndex, Blob value) throws SQLException {
        try {
            // Binds a Blob object, such as one made by WrapConnection.createBlob, which the driver
            // created.
            base.setBlob(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBoolean(int parameterIndex, boolean value) throws SQLException {
        try {
            // The driver sends the value as an SQL BOOLEAN or BIT, according to its own type
            // mapping.
            base.setBoolean(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setByte(int parameterIndex, byte value) throws SQLException {
        try {
            // Maps to SQL TINYINT. The byte is signed, so values range from -128 to 127.
            base.setByte(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBytes(int parameterIndex, byte[] value) throws SQLException {
        try {
            // The array is bound as VARBINARY or LONGVARBINARY, depending on its size and the
            // driver.
            base.setBytes(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
            throws SQLException {
        try {
            // length counts characters, not bytes. For example, a 10-character string read through
            // reader uses length 10.
            base.setCharacterStream(parameterIndex, reader, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setClob(int parameterIndex, Clob value) throws SQLException {
        try {
            // Binds a Clob object that the driver created, such as one from
            // WrapConnection.createClob.
            base.setClob(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setDate(int parameterIndex, Date value) throws SQLException {
        try {
            // Without a Calendar, the driver builds the SQL DATE using the JVM's default time
            // zone.
            base.setDate(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setDate(int parameterIndex, Date value, Calendar calendar) throws SQLException {
        try {
            // The driver uses calendar's time zone instead of the JVM default when it builds the
            // DATE value.
            base.setDate(parameterIndex, value, calendar);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setDouble(int parameterIndex, double value) throws SQLException {
        try {
            // Maps to SQL DOUBLE. The value passes through unrounded.
            base.setDouble(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setFloat(int parameterIndex, float value) throws SQLException {
        try {
            // Maps to SQL REAL, which has single precision.
            base.setFloat(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setInt(int parameterIndex, int value) throws SQLException {
        try {
            // Maps to SQL INTEGER.
            base.setInt(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setLong(int parameterIndex, long value) throws SQLException {
        try {
            // Maps to SQL BIGINT, which covers the full range of a Java long.
            base.setLong(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        try {
            // sqlType is a java.sql.Types code such as Types.INTEGER (4). The driver needs it
            // because a bare null carries no type.
            base.setNull(parameterIndex, sqlType);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        try {
            // typeName names a user-defined or REF type. Under JDBC it is ignored for parameters
            // of other types.
            base.setNull(parameterIndex, sqlType, typeName);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setObject(int parameterIndex, Object value) throws SQLException {
        try {
            // The driver picks the SQL type from value's Java class. For example, an Integer is
            // sent as INTEGER.
            base.setObject(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setObject(int parameterIndex, Object value, int targetSqlType) throws SQLException {
        try {
            // targetSqlType is a Types code, and the driver converts value to that type before
            // sending it.
            base.setObject(parameterIndex, value, targetSqlType);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setObject(int parameterIndex, Object value, int targetSqlType, int scale)
            throws SQLException {
        // For DECIMAL and NUMERIC, scale is the number of digits after the decimal point, for
        // example 2 for 12.34. For an InputStream or Reader it is the data length, and otherwise
        // it is ignored.
        try {
            base.setObject(parameterIndex, value, targetSqlType, scale);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setRef(int parameterIndex, Ref value) throws SQLException {
        try {
            // Binds a Ref value that the driver obtained, for example from a result column of REF
            // type.
            base.setRef(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setShort(int parameterIndex, short value) throws SQLException {
        try {
            // Maps to SQL SMALLINT.
            base.setShort(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setString(int parameterIndex, String value) throws SQLException {
        try {
            // The driver may send the string as VARCHAR or LONGVARCHAR, depending on its length.
            base.setString(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setTime(int parameterIndex, Time value) throws SQLException {
        try {
            // Without a Calendar, the driver uses the JVM default time zone to build the SQL TIME.
            base.setTime(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setTime(int parameterIndex, Time value, Calendar calendar) throws SQLException {
        try {
            // The driver uses calendar's time zone instead of the JVM default.
            base.setTime(parameterIndex, value, calendar);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp value) throws SQLException {
        try {
            // Maps to SQL TIMESTAMP, including the nanoseconds part that Timestamp carries.
            base.setTimestamp(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp value, Calendar calendar)
            throws SQLException {
        // The driver uses calendar's time zone instead of the JVM default when building the
        // TIMESTAMP value.
        try {
            base.setTimestamp(parameterIndex, value, calendar);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setURL(int parameterIndex, URL value) throws SQLException {
        try {
            // Maps to SQL DATALINK. A driver without DATALINK support throws, and pc sees that
            // failure.
            base.setURL(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setUnicodeStream(int parameterIndex, InputStream stream, int length)
            throws SQLException {
        // Deprecated in JDBC in favour of setCharacterStream. length counts bytes of the stream.
        try {
            base.setUnicodeStream(parameterIndex, stream, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream stream) throws SQLException {
        try {
            // Without a length, the driver reads the stream until its end.
            base.setAsciiStream(parameterIndex, stream);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream stream, long length)
            throws SQLException {
        try {
            // Same as the int overload, but it accepts lengths beyond Integer.MAX_VALUE
            // (2147483647).
            base.setAsciiStream(parameterIndex, stream, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream stream) throws SQLException {
        try {
            // Binary counterpart of setAsciiStream without a length. The driver reads until the
            // end of the stream.
            base.setBinaryStream(parameterIndex, stream);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream stream, long length)
            throws SQLException {
        try {
            // The long length allows binary data larger than 2147483647 bytes.
            base.setBinaryStream(parameterIndex, stream, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            // The driver reads characters until reader reaches its end.
            base.setCharacterStream(parameterIndex, reader);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length)
            throws SQLException {
        try {
            // length counts characters. The long form allows more than 2147483647 of them.
            base.setCharacterStream(parameterIndex, reader, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBlob(int parameterIndex, InputStream stream) throws SQLException {
        try {
            // Under JDBC this tells the driver to send the data as a BLOB rather than as
            // LONGVARBINARY.
            base.setBlob(parameterIndex, stream);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setBlob(int parameterIndex, InputStream stream, long length) throws SQLException {
        try {
            // Under JDBC, if length does not match the bytes in stream, execution throws
            // SQLException. That exception reaches pc through the execute methods.
            base.setBlob(parameterIndex, stream, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            // Tells the driver to send the characters as a CLOB rather than as LONGVARCHAR.
            base.setClob(parameterIndex, reader);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            // Under JDBC, a length that does not match the reader's characters causes a
            // SQLException at execution.
            base.setClob(parameterIndex, reader, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setRowId(int parameterIndex, RowId value) throws SQLException {
        try {
            // Binds a RowId the driver returned earlier. Such values are specific to the data
            // source.
            base.setRowId(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        try {
            // Meant for national character types such as NCHAR and NVARCHAR. The driver converts
            // the value to the national character set.
            base.setNString(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            // National-character counterpart of setCharacterStream without a length.
            base.setNCharacterStream(parameterIndex, reader);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader reader, long length)
            throws SQLException {
        try {
            // length counts characters, as in setCharacterStream.
            base.setNCharacterStream(parameterIndex, reader, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        try {
            // Binds an NClob object that the driver created, such as one from
            // WrapConnection.createNClob.
            base.setNClob(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            // Under JDBC this tells the driver to send the characters as an NCLOB.
            base.setNClob(parameterIndex, reader);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            // Under JDBC, a length that does not match the reader's characters causes a
            // SQLException at execution.
            base.setNClob(parameterIndex, reader, length);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }

    public void setSQLXML(int parameterIndex, SQLXML value) throws SQLException {
        try {
            // Binds an SQLXML object, such as one from WrapConnection.createSQLXML, which returns
            // the driver's own object.
            base.setSQLXML(parameterIndex, value);
        } catch (Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException)
                throw (SQLException) ex;
            else
                throw (RuntimeException) ex;
        }
    }
}
