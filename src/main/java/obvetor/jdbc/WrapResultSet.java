/*
 * Forwards each ResultSet call to a wrapped result set and reports any exception from that call to
 * a DsPooledConnection before the caller sees it. Each method runs its one base call inside a try
 * block. On failure it passes the caught exception to pc.onException, then rethrows the same
 * object, cast back to SQLException or RuntimeException to fit the declared signature. Successful
 * calls add nothing: arguments go to base unchanged, and results come back as base returns them,
 * without wrapping. The two fields are set by the constructor and read by every method; nothing
 * here synchronizes access to them.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

class WrapResultSet implements ResultSet {

    /**
     * The result set every call is forwarded to. It is read afresh on each call rather than
     * cached, so whatever it holds at that moment receives the call. It is package-private and not
     * final, so code in obvetor.jdbc can replace it. If it is null, the first forwarded call
     * throws NullPointerException inside the try; that exception is reported to pc and rethrown
     * like any other runtime failure.
     */
    ResultSet base;

    /**
     * Told about every exception a forwarded call raises, before the caller sees it. It is
     * dereferenced only on the failure path. A null pc therefore goes unnoticed until the first
     * failure, when the resulting NullPointerException leaves the method in place of the original
     * exception.
     */
    DsPooledConnection pc;

    /**
     * Stores both references as given, with no null checks and no calls on either object. Neither
     * one is touched until a ResultSet method is called on this wrapper.
     */
    public WrapResultSet(ResultSet base, DsPooledConnection pc){
        this.base = base;
        this.pc = pc;
    }

    /**
     * Moves the cursor by the JDBC rule: positive values count from the first row, negative values
     * from the last, and zero goes before the first row. For example, absolute(-1) on a five-row
     * set lands on row 5 and returns true, while absolute(7) leaves the cursor after the last row
     * and returns false. A forward-only set rejects the call with an SQLException, which pc sees
     * first.
     */
    @Override
    public boolean absolute(int i) throws SQLException{
        // The try covers only the base call. An exception thrown by pc.onException in the catch is
        // not caught again; it propagates instead of the original one. Errors such as
        // OutOfMemoryError are not Exceptions, so they bypass the catch and pc never hears of
        // them.
        try {
            return base.absolute(i);
        }catch(Exception ex){
            // pc is told before the rethrow, so it can react while the exception is still in
            // flight. If onException itself throws, that exception leaves the method and ex is
            // lost.
            pc.onException(ex);
            // The base call declares only SQLException, so any other Exception caught here is one
            // it threw unchecked. The else branch relies on that when it casts. Either way the
            // same instance is rethrown, with its original stack trace and any chained causes.
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Places the cursor just past the last row, where getters fail and previous() steps back onto
     * the last row. On an empty result set JDBC makes this a no-op. A forward-only set throws
     * instead, and that failure reaches pc.
     */
    @Override
    public void afterLast() throws SQLException{
        try {
            base.afterLast();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Rewinds to the position before the first row, so a following next() lands on row 1. This is
     * how a scrollable set is read again from the start. Forward-only sets reject it through the
     * same catch path.
     */
    @Override
    public void beforeFirst() throws SQLException{
        try {
            base.beforeFirst();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Discards values staged by updateXxx on the current row. It only has an effect before
     * updateRow, because after updateRow the changes have already been sent. Calling it while on
     * the insert row makes base throw, and pc hears of it.
     */
    @Override
    public void cancelRowUpdates() throws SQLException{
        try {
            base.cancelRowUpdates();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Clears base's warning chain, so a later getWarnings returns null until a new warning
     * arrives. The wrapper keeps no copy of warnings of its own.
     */
    @Override
    public void clearWarnings() throws SQLException{
        try {
            base.clearWarnings();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Closes base only. pc hears of this call only if it fails. Under JDBC, closing an already
     * closed result set is a no-op, so a second close normally passes through without an
     * exception.
     */
    @Override
    public void close() throws SQLException{
        try {
            // This is the only place the wrapper ends base's life. The wrapper holds no separate
            // closed flag, so isClosed and every later call simply reflect base's state.
            base.close();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Removes the current row from both the result set and the database. It needs an updatable set
     * and a cursor on a real row rather than the insert row; otherwise base throws, and that
     * exception is reported.
     */
    @Override
    public void deleteRow() throws SQLException{
        try {
            base.deleteRow();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Maps a column label to its 1-based index; for example, the second selected column gives 2.
     * JDBC matches labels case-insensitively. An unknown label makes base throw an SQLException,
     * which pc sees before the caller can fall back to another name.
     */
    @Override
    public int findColumn(String string) throws SQLException{
        try {
            return base.findColumn(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns false on an empty result set rather than throwing, so an empty set never reaches pc
     * here. Only driver failures, or a forward-only set, take the catch path.
     */
    @Override
    public boolean first() throws SQLException{
        try {
            return base.first();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns base's Array object as is. Later calls on it, such as getArray() or free(), go
     * straight to the driver, and their failures never reach pc.
     */
    @Override
    public Array getArray(int i) throws SQLException{
        try {
            return base.getArray(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Same as the index form, except base resolves the label. A label base cannot match becomes an
     * SQLException routed through pc.
     */
    @Override
    public Array getArray(String string) throws SQLException{
        try {
            return base.getArray(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages the value on the current or insert row only. Nothing reaches the database until
     * updateRow or insertRow, each a separate forwarded call with its own failure report.
     */
    @Override
    public void updateArray(int i, Array array) throws SQLException{
        try {
            base.updateArray(i,array);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the Array update. The Array argument goes to base untouched and is written
     * only when the row is.
     */
    @Override
    public void updateArray(String string, Array array) throws SQLException{
        try {
            base.updateArray(string,array);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The returned stream belongs to base and is read later, outside this wrapper, so an
     * IOException while reading it bypasses pc. JDBC requires it to be consumed before the next
     * getter on this row, because that call may close it.
     */
    @Override
    public InputStream getAsciiStream(int i) throws SQLException{
        try {
            return base.getAsciiStream(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form. SQL NULL gives null instead of an empty stream, and the same
     * read-before-next-getter rule applies.
     */
    @Override
    public InputStream getAsciiStream(String string) throws SQLException{
        try {
            return base.getAsciiStream(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Keeps the column's scale as base reports it. SQL NULL comes back as null, so unlike the
     * primitive getters no wasNull check is needed.
     */
    @Override
    public BigDecimal getBigDecimal(int i) throws SQLException{
        try {
            return base.getBigDecimal(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Deprecated in ResultSet. The second argument is the wanted scale (digits after the point),
     * and base alone decides how any surplus digits are dropped.
     */
    @Override
    public BigDecimal getBigDecimal(int i, int i0) throws SQLException{
        try {
            return base.getBigDecimal(i, i0);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form without a scale. Label lookup and any conversion error happen in base and surface
     * through pc.
     */
    @Override
    public BigDecimal getBigDecimal(String string) throws SQLException{
        try {
            return base.getBigDecimal(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Deprecated label-and-scale form. For example, a scale of 2 asks base for a value shaped like
     * 12.35 rather than 12.345.
     */
    @Override
    public BigDecimal getBigDecimal(String string, int i) throws SQLException{
        try {
            return base.getBigDecimal(string, i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Raw bytes as a stream owned by base. Once base moves to another row or closes, the stream
     * may stop working, and read errors then come from the stream itself rather than through pc.
     */
    @Override
    public InputStream getBinaryStream(int i) throws SQLException{
        try {
            return base.getBinaryStream(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the binary stream getter. It has the same ownership and lifetime as the index
     * form.
     */
    @Override
    public InputStream getBinaryStream(String string) throws SQLException{
        try {
            return base.getBinaryStream(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The Blob is base's own object. JDBC keeps it valid at least for the transaction that
     * produced it. Its methods are not wrapped, so failures in getBytes or free skip pc.
     */
    @Override
    public Blob getBlob(int i) throws SQLException{
        try {
            return base.getBlob(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Label form. The returned Blob is not wrapped either, and SQL NULL gives null.
     */
    @Override
    public Blob getBlob(String string) throws SQLException{
        try {
            return base.getBlob(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Stages a Blob value for the labelled column. It is written only by a later updateRow or
     * insertRow, and either of those can still fail on it.
     */
    @Override
    public void updateBlob(String string, Blob blob) throws SQLException{
        try {
            base.updateBlob(string, blob);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Index form of the Blob update. base holds the value until the row is written or the update
     * is cancelled.
     */
    public void updateBlob(int i, Blob blob) throws SQLException{
        try {
            base.updateBlob(i, blob);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * SQL NULL comes back as false and cannot be told apart from a stored false unless wasNull is
     * called straight after this call.
     */
    @Override
    public boolean getBoolean(int i) throws SQLException{
        try {
            return base.getBoolean(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form. The NULL-as-false rule and the need for wasNull still apply.
     */
    @Override
    public boolean getBoolean(String string) throws SQLException{
        try {
            return base.getBoolean(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * SQL NULL reads as 0, so only wasNull separates NULL from a stored zero.
     */
    @Override
    public byte getByte(int i) throws SQLException{
        try {
            return base.getByte(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getByte. It follows the same zero-for-NULL rule.
     */
    @Override
    public byte getByte(String string) throws SQLException{
        try {
            return base.getByte(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns the column bytes, or null for SQL NULL. The array comes from base, and the wrapper
     * does not touch it.
     */
    @Override
    public byte[] getBytes(int i) throws SQLException{
        try {
            return base.getBytes(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form. A column with no bytes and a NULL column differ: the first gives an empty array,
     * the second null.
     */
    @Override
    public byte[] getBytes(String string) throws SQLException{
        try {
            return base.getBytes(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reader over the column text, owned by base. Read it fully before calling the next getter,
     * because JDBC lets base close it at that point.
     */
    @Override
    public Reader getCharacterStream(int i) throws SQLException{
        try {
            return base.getCharacterStream(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the character stream getter. Reader errors come from the Reader, not through
     * pc.
     */
    @Override
    public Reader getCharacterStream(String string) throws SQLException{
        try {
            return base.getCharacterStream(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The Clob is base's object and is not wrapped, so errors from its length or substring calls
     * go straight to the caller and skip pc.
     */
    @Override
    public Clob getClob(int i) throws SQLException{
        try {
            return base.getClob(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getClob. SQL NULL gives null.
     */
    @Override
    public Clob getClob(String string) throws SQLException{
        try {
            return base.getClob(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Stages a Clob for the indexed column. It takes effect only at updateRow or insertRow.
     */
    @Override
    public void updateClob(int i, Clob clob) throws SQLException{
        try {
            base.updateClob(i,clob);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Label form of the Clob update. The Clob is handed over untouched.
     */
    @Override
    public void updateClob(String string, Clob clob) throws SQLException{
        try {
            base.updateClob(string,clob);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Returns CONCUR_READ_ONLY (1007) or CONCUR_UPDATABLE (1008) from base. Callers can check it
     * before calling the updateXxx methods here; with 1007 those calls fail through pc.
     */
    @Override
    public int getConcurrency() throws SQLException{
        try {
            return base.getConcurrency();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Name used by positioned UPDATE and DELETE statements. A driver without positioned updates
     * throws SQLFeatureNotSupportedException, a subclass of SQLException, so it takes the first
     * branch and keeps its exact type when rethrown.
     */
    @Override
    public String getCursorName() throws SQLException{
        try {
            return base.getCursorName();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Builds the date in the JVM's default time zone. Use the Calendar form to read it in another
     * zone.
     */
    @Override
    public Date getDate(int i) throws SQLException{
        try {
            return base.getDate(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The Calendar gives the zone base uses to build the millisecond value. For example, a UTC
     * calendar yields midnight UTC of the stored day instead of local midnight.
     */
    @Override
    public Date getDate(int i, Calendar clndr) throws SQLException{
        try {
            return base.getDate(i, clndr);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form using the default zone. SQL NULL gives null.
     */
    @Override
    public Date getDate(String string) throws SQLException{
        try {
            return base.getDate(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label-and-Calendar form. base uses the Calendar's zone only to compute the value.
     */
    @Override
    public Date getDate(String string, Calendar clndr) throws SQLException{
        try {
            return base.getDate(string, clndr);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * SQL NULL reads as 0.0. Call wasNull next to tell it apart from a stored zero.
     */
    @Override
    public double getDouble(int i) throws SQLException{
        try {
            return base.getDouble(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getDouble. Text that base cannot convert to a number raises an SQLException,
     * which goes to pc.
     */
    @Override
    public double getDouble(String string) throws SQLException{
        try {
            return base.getDouble(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns FETCH_FORWARD (1000), FETCH_REVERSE (1001) or FETCH_UNKNOWN (1002) as base reports
     * it. The value is only a hint to the driver.
     */
    @Override
    public int getFetchDirection() throws SQLException{
        try {
            return base.getFetchDirection();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reports base's current prefetch hint. A value of 0 means the driver chooses.
     */
    @Override
    public int getFetchSize() throws SQLException{
        try {
            return base.getFetchSize();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * SQL NULL reads as 0.0f. A wider stored value may lose precision in the conversion base
     * performs.
     */
    @Override
    public float getFloat(int i) throws SQLException{
        try {
            return base.getFloat(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getFloat, with the same NULL and precision behaviour.
     */
    @Override
    public float getFloat(String string) throws SQLException{
        try {
            return base.getFloat(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns 0 for SQL NULL. To tell NULL apart, a caller calls wasNull on this same wrapper
     * next; that reads the flag base set during this call.
     */
    @Override
    public int getInt(int i) throws SQLException{
        try {
            return base.getInt(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getInt. An unknown label fails in base and is reported before the rethrow.
     */
    @Override
    public int getInt(String string) throws SQLException{
        try {
            return base.getInt(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns 0 for SQL NULL, like the other primitive getters.
     */
    @Override
    public long getLong(int i) throws SQLException{
        try {
            return base.getLong(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getLong, with the same zero-for-NULL rule.
     */
    @Override
    public long getLong(String string) throws SQLException{
        try {
            return base.getLong(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Metadata comes straight from base, unwrapped, so errors from later ResultSetMetaData calls
     * are not reported to pc. Column numbers there match the 1-based indices the getters here
     * take.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException{
        try {
            return base.getMetaData();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * base picks the Java type from the column's SQL type; an INTEGER column usually gives an
     * Integer. SQL NULL gives null.
     */
    @Override
    public Object getObject(int i) throws SQLException{
        try {
            return base.getObject(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The map sends user-defined SQL type names to Java classes. base uses it for such columns and
     * reads other columns as the one-argument form does.
     */
    @Override
    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException{
        try {
            return base.getObject(i, map);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getObject. The type mapping is the same as in the index form.
     */
    @Override
    public Object getObject(String string) throws SQLException{
        try {
            return base.getObject(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form taking a type map. The map goes to base as is and is not copied or checked here.
     */
    @Override
    public Object getObject(String string, Map<String, Class<?>> map) throws SQLException{
        try {
            return base.getObject(string, map);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns base's Ref for a REF column. It is not wrapped, so its own calls skip pc.
     */
    @Override
    public Ref getRef(int i) throws SQLException{
        try {
            return base.getRef(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Stages a Ref value for the indexed column until the row is written.
     */
    @Override
    public void updateRef(int i, Ref ref) throws SQLException{
        try {
            base.updateRef(i, ref);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Label form of the Ref update. It is staged the same way.
     */
    @Override
    public void updateRef(String string, Ref ref) throws SQLException{
        try {
            base.updateRef(string, ref);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Label form of getRef. SQL NULL gives null.
     */
    @Override
    public Ref getRef(String string) throws SQLException{
        try {
            return base.getRef(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Current 1-based row number, or 0 when there is no current row, such as before the first row
     * or after the last. JDBC makes support optional for forward-only sets, so the call may throw
     * there and reach pc.
     */
    @Override
    public int getRow() throws SQLException{
        try {
            return base.getRow();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * SQL NULL reads as 0, so use wasNull to tell it from a stored zero.
     */
    @Override
    public short getShort(int i) throws SQLException{
        try {
            return base.getShort(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getShort, with the same zero-for-NULL rule.
     */
    @Override
    public short getShort(String string) throws SQLException{
        try {
            return base.getShort(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns whatever statement base reports, unwrapped. Calls on it go straight to the driver
     * and their failures skip pc. base may return null, for example for result sets built by
     * DatabaseMetaData.
     */
    @Override
    public Statement getStatement() throws SQLException{
        try {
            return base.getStatement();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns null for SQL NULL, so no wasNull check is needed. base converts non-text columns to
     * their string form.
     */
    @Override
    public String getString(int i) throws SQLException{
        try {
            return base.getString(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Label form of getString. It has the same null and conversion behaviour.
     */
    @Override
    public String getString(String string) throws SQLException{
        try {
            return base.getString(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Builds the time in the JVM's default zone. SQL NULL gives null.
     */
    @Override
    public Time getTime(int i) throws SQLException{
        try {
            return base.getTime(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The Calendar's zone replaces the default when base builds the value, so the same stored time
     * can give different instants in different zones.
     */
    @Override
    public Time getTime(int i, Calendar clndr) throws SQLException{
        try {
            return base.getTime(i, clndr);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getTime in the default zone.
     */
    @Override
    public Time getTime(String string) throws SQLException{
        try {
            return base.getTime(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label-and-Calendar form of getTime. The Calendar is used only for its zone.
     */
    @Override
    public Time getTime(String string, Calendar clndr) throws SQLException{
        try {
            return base.getTime(string, clndr);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Keeps nanosecond precision when base supplies it. SQL NULL gives null, and the default zone
     * applies.
     */
    @Override
    public Timestamp getTimestamp(int i) throws SQLException{
        try {
            return base.getTimestamp(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The Calendar supplies the zone base uses to turn the stored timestamp into an instant.
     */
    @Override
    public Timestamp getTimestamp(int i, Calendar clndr) throws SQLException{
        try {
            return base.getTimestamp(i, clndr);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getTimestamp, in the default zone.
     */
    @Override
    public Timestamp getTimestamp(String string) throws SQLException{
        try {
            return base.getTimestamp(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label-and-Calendar form of getTimestamp. The same zone rule applies.
     */
    @Override
    public Timestamp getTimestamp(String string, Calendar clndr) throws SQLException{
        try {
            return base.getTimestamp(string, clndr);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * If the column text is not a valid URL, base throws an SQLException, which pc sees. A driver
     * without DATALINK support may throw SQLFeatureNotSupportedException instead.
     */
    @Override
    public URL getURL(String string) throws SQLException{
        try {
            return base.getURL(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Index form of getURL, with the same failure cases routed through pc.
     */
    @Override
    public URL getURL(int i) throws SQLException{
        try {
            return base.getURL(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns TYPE_FORWARD_ONLY (1003), TYPE_SCROLL_INSENSITIVE (1004) or TYPE_SCROLL_SENSITIVE
     * (1005). With 1003, absolute, first, last, previous and relative all fail through pc.
     */
    @Override
    public int getType() throws SQLException{
        try {
            return base.getType();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Deprecated in ResultSet in favour of getCharacterStream. It is still forwarded as is; under
     * the JDBC contract the stream carries two-byte characters, high byte first.
     */
    @Override
    public InputStream getUnicodeStream(int i) throws SQLException{
        try {
            return base.getUnicodeStream(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Deprecated label form of getUnicodeStream. The stream is owned by base, as with the other
     * stream getters.
     */
    @Override
    public InputStream getUnicodeStream(String string) throws SQLException{
        try {
            return base.getUnicodeStream(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns base's warning chain, or null if there is none. The wrapper neither filters it nor
     * adds warnings of its own. Asking after close makes base throw.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException{
        try {
            return base.getWarnings();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Writes the row built by moveToInsertRow and the updateXxx calls. base throws if the cursor
     * is not on the insert row or a required column was left unset, and that exception reaches pc.
     */
    @Override
    public void insertRow() throws SQLException{
        try {
            base.insertRow();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * JDBC returns false for an empty result set even after next() has returned false, so this
     * alone cannot tell an exhausted set from an empty one.
     */
    @Override
    public boolean isAfterLast() throws SQLException{
        try {
            return base.isAfterLast();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Also false for an empty result set. isBeforeFirst() == true therefore implies at least one
     * row exists.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException{
        try {
            return base.isBeforeFirst();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * True only while the cursor is on row 1. It is false on an empty set and before the first
     * next().
     */
    @Override
    public boolean isFirst() throws SQLException{
        try {
            return base.isFirst();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * base may need to read one row ahead to know no next row exists, so this can cost a fetch on
     * forward-only sets.
     */
    @Override
    public boolean isLast() throws SQLException{
        try {
            return base.isLast();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Moves to the last row, or returns false when there are no rows. Forward-only sets throw
     * instead, through pc.
     */
    @Override
    public boolean last() throws SQLException{
        try {
            return base.last();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns from the insert row to the row that was current before moveToInsertRow. It does
     * nothing if the cursor is not on the insert row.
     */
    @Override
    public void moveToCurrentRow() throws SQLException{
        try {
            base.moveToCurrentRow();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Starts the insert sequence: moveToInsertRow, then updateXxx for the columns, then insertRow,
     * then moveToCurrentRow. Each step is forwarded on its own, so a failure at any step is
     * reported alone and earlier steps are not undone.
     */
    @Override
    public void moveToInsertRow() throws SQLException{
        try {
            base.moveToInsertRow();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Drives the usual read loop. A three-row set gives true, true, true, then false. Reaching the
     * end is not an exception and does not reach pc.
     */
    @Override
    public boolean next() throws SQLException{
        try {
            return base.next();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Steps back one row, returning false once the cursor moves before the first row. Forward-only
     * sets fail here through pc.
     */
    @Override
    public boolean previous() throws SQLException{
        try {
            return base.previous();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reloads the current row from the database and discards staged updates. base throws on the
     * insert row.
     */
    @Override
    public void refreshRow() throws SQLException{
        try {
            base.refreshRow();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Moves by a signed offset from the current row. From row 3, relative(2) lands on row 5,
     * relative(0) stays put, and relative(-5) goes before the first row and returns false.
     */
    @Override
    public boolean relative(int i) throws SQLException{
        try {
            return base.relative(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * base reports true only if it can detect deletions for this result-set type. Without
     * detection it returns false.
     */
    @Override
    public boolean rowDeleted() throws SQLException{
        try {
            return base.rowDeleted();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * True after insertRow only where base detects inserts. Otherwise it is false for every row.
     */
    @Override
    public boolean rowInserted() throws SQLException{
        try {
            return base.rowInserted();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * True for a row changed through updateRow, where base can detect it. Otherwise it returns
     * false.
     */
    @Override
    public boolean rowUpdated() throws SQLException{
        try {
            return base.rowUpdated();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Passes a hint such as FETCH_REVERSE (1001). A forward-only set given anything but
     * FETCH_FORWARD (1000) makes base throw, which reaches pc.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException{
        try {
            base.setFetchDirection(direction);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Rows to fetch per round trip, as a hint. A negative value makes base throw an SQLException
     * that is reported to pc, while 0 leaves the choice to the driver.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException{
        try {
            base.setFetchSize(rows);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The int is the number of bytes base reads from the stream; for example, 100 reads at most
     * 100 bytes. base may read the stream only when the row is written, so keep it open until
     * then.
     */
    @Override
    public void updateAsciiStream(int i, InputStream in, int i0) throws SQLException{
        try {
            base.updateAsciiStream(i, in, i0);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the length-limited ASCII update. It has the same stream lifetime requirement.
     */
    @Override
    public void updateAsciiStream(String string, InputStream in, int i) throws SQLException{
        try {
            base.updateAsciiStream(string, in, i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Stages the decimal value for a later updateRow or insertRow. Rounding to the column's scale
     * is left to base.
     */
    @Override
    public void updateBigDecimal(int i, BigDecimal bd) throws SQLException{
        try {
            base.updateBigDecimal(i, bd);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the decimal update. The value reaches base unchanged.
     */
    @Override
    public void updateBigDecimal(String string, BigDecimal bd) throws SQLException{
        try {
            base.updateBigDecimal(string, bd);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * The int gives the byte count base takes from the stream. A stream shorter than that count
     * may make base throw when it reads.
     */
    @Override
    public void updateBinaryStream(int i, InputStream in, int i0) throws SQLException{
        try {
            base.updateBinaryStream(i, in, i0);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the length-limited binary update. The stream must stay readable until the row
     * is written.
     */
    @Override
    public void updateBinaryStream(String string, InputStream in, int i) throws SQLException{
        try {
            base.updateBinaryStream(string, in, i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a boolean for the current or insert row. base converts it to the column's SQL type.
     */
    @Override
    public void updateBoolean(int i, boolean bln) throws SQLException{
        try {
            base.updateBoolean(i, bln);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the boolean update. An unknown label fails in base and is reported.
     */
    @Override
    public void updateBoolean(String string, boolean bln) throws SQLException{
        try {
            base.updateBoolean(string, bln);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a byte value for the indexed column until the row is written.
     */
    @Override
    public void updateByte(int i, byte b) throws SQLException{
        try {
            base.updateByte(i,b);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateByte. It is staged the same way.
     */
    @Override
    public void updateByte(String string, byte b) throws SQLException{
        try {
            base.updateByte(string, b);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages the byte array as the column value. The array reference goes to base, so changing the
     * array before the row is written may affect what is stored.
     */
    @Override
    public void updateBytes(int i, byte[] bytes) throws SQLException{
        try {
            base.updateBytes(i, bytes);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }

    }

    /**
     * Label form of updateBytes. The same array-reference caution applies.
     */
    @Override
    public void updateBytes(String string, byte[] bytes) throws SQLException{
        try {
            base.updateBytes(string, bytes);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * The int is the character count base reads from the Reader. The Reader must stay open until
     * updateRow or insertRow.
     */
    @Override
    public void updateCharacterStream(int i, Reader reader, int i0) throws SQLException{
        try {
            base.updateCharacterStream(i,reader,i0);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the length-limited character update.
     */
    @Override
    public void updateCharacterStream(String string, Reader reader, int i) throws SQLException{
        try {
            base.updateCharacterStream(string, reader, i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a date for the indexed column. Zone handling is up to base, since no Calendar can be
     * passed here.
     */
    @Override
    public void updateDate(int i, Date date) throws SQLException{
        try {
            base.updateDate(i,date);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateDate. It is staged until the row is written.
     */
    @Override
    public void updateDate(String string, Date date) throws SQLException{
        try {
            base.updateDate(string, date);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a double value. base converts it to the column's type when the row is written.
     */
    @Override
    public void updateDouble(int i, double d) throws SQLException{
        try {
            base.updateDouble(i, d);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateDouble. Its failure path matches every other method here.
     */
    @Override
    public void updateDouble(String string, double d) throws SQLException{
        try {
            base.updateDouble(string, d);
        }catch(Exception ex) {
            pc.onException(ex);
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            } else {
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Stages a float for the indexed column.
     */
    @Override
    public void updateFloat(int i, float f) throws SQLException{
        try {
            base.updateFloat(i,f);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateFloat.
     */
    @Override
    public void updateFloat(String string, float f) throws SQLException{
        try {
            base.updateFloat(string, f);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages an int. The first argument is the 1-based column and the second is the value, e.g.
     * updateInt(2, 7) puts 7 in the second column.
     */
    @Override
    public void updateInt(int i, int i0) throws SQLException{
        try {
            base.updateInt(i, i0);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateInt. The label goes to base as is.
     */
    @Override
    public void updateInt(String string, int i) throws SQLException{
        try {
            base.updateInt(string, i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a long value for the indexed column.
     */
    @Override
    public void updateLong(int i, long l) throws SQLException{
        try {
            base.updateLong(i, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateLong.
     */
    @Override
    public void updateLong(String string, long l) throws SQLException{
        try {
            base.updateLong(string, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages SQL NULL for the column. This is the explicit way to clear a column, since the
     * primitive updaters cannot express NULL.
     */
    @Override
    public void updateNull(int i) throws SQLException{
        try {
            base.updateNull(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateNull. The NULL is written with the row.
     */
    @Override
    public void updateNull(String string) throws SQLException{
        try {
            base.updateNull(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * base chooses the SQL type from the object's Java class. An object it cannot map makes it
     * throw, and pc sees that.
     */
    @Override
    public void updateObject(int i, Object o) throws SQLException{
        try {
            base.updateObject(i, o);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The int is the scale base applies for decimal and numeric values. For other types base
     * ignores it.
     */
    @Override
    public void updateObject(int i, Object o, int i0) throws SQLException{
        try {
            base.updateObject(i, o, i0);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateObject. The SQL type is inferred as in the index form.
     */
    @Override
    public void updateObject(String string, Object o) throws SQLException{
        try {
            base.updateObject(string, o);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

    /**
     * Label form with a scale. The scale goes to base untouched.
     */
    @Override
    public void updateObject(String string, Object o, int i) throws SQLException{
        try {
            base.updateObject(string, o, i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Sends the current row's staged updates to the database. base throws on the insert row or on
     * a read-only set, and the exception is reported before the rethrow.
     */
    @Override
    public void updateRow() throws SQLException{
        try {
            base.updateRow();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a short value for the indexed column.
     */
    @Override
    public void updateShort(int i, short s) throws SQLException{
        try {
            base.updateShort(i, s);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateShort.
     */
    @Override
    public void updateShort(String string, short s) throws SQLException{
        try {
            base.updateShort(string, s);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages text for the indexed column. A null string is passed to base as is.
     */
    @Override
    public void updateString(int i, String string) throws SQLException{
        try {
            base.updateString(i, string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateString: the first argument names the column, the second is the value.
     */
    @Override
    public void updateString(String string, String string0) throws SQLException{
        try {
            base.updateString(string, string0);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a Time value. Its zone handling is left to base.
     */
    @Override
    public void updateTime(int i, Time time) throws SQLException{
        try {
            base.updateTime(i, time);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateTime.
     */
    @Override
    public void updateTime(String string, Time time) throws SQLException{
        try {
            base.updateTime(string, time);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a Timestamp, keeping whatever precision base supports for the column.
     */
    @Override
    public void updateTimestamp(int i, Timestamp tmstmp) throws SQLException{
        try {
            base.updateTimestamp(i, tmstmp);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateTimestamp.
     */
    @Override
    public void updateTimestamp(String string, Timestamp tmstmp) throws SQLException{
        try {
            base.updateTimestamp(string, tmstmp);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reports whether the last getter on base read SQL NULL. It gives a correct answer because the
     * wrapper makes no other base call between that getter and this one; an extra base call inside
     * the getters here would change it.
     */
    @Override
    public boolean wasNull() throws SQLException{
        try {
            return base.wasNull();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Asks base to convert to the given class, e.g. Integer.class for an INTEGER column. A target
     * base cannot produce makes it throw an SQLException that pc sees.
     */
    @Override
    public <T> T getObject(int i, Class<T> type) throws SQLException{
        try {
            return base.getObject(i, type);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the typed getObject. The type argument reaches base unchanged.
     */
    @Override
    public <T> T getObject(String string, Class<T> type) throws SQLException{
        try {
            return base.getObject(string, type);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reflects base's state alone. close() on this wrapper closes base, so after it this returns
     * true.
     */
    @Override
    public boolean isClosed() throws SQLException{
        try {
            return base.isClosed();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns HOLD_CURSORS_OVER_COMMIT (1) or CLOSE_CURSORS_AT_COMMIT (2) as base reports it. With
     * 2, a commit closes base and later calls here fail through pc.
     */
    @Override
    public int getHoldability() throws SQLException{
        try {
            return base.getHoldability();
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Returns base's RowId, unwrapped. Its validity is governed by the database, not by this
     * wrapper.
     */
    @Override
    public RowId getRowId(int i) throws SQLException{
        try {
            return base.getRowId(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getRowId. SQL NULL gives null.
     */
    @Override
    public RowId getRowId(String string) throws SQLException{
        try {
            return base.getRowId(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The NClob is base's own object, so its methods bypass pc.
     */
    @Override
    public NClob getNClob(int i) throws SQLException{
        try {
            return base.getNClob(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getNClob, returned unwrapped.
     */
    @Override
    public NClob getNClob(String string) throws SQLException{
        try {
            return base.getNClob(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The SQLXML object comes from base. JDBC lets it be read only once, and that read happens
     * outside this wrapper.
     */
    @Override
    public SQLXML getSQLXML(int i) throws SQLException{
        try {
            return base.getSQLXML(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getSQLXML. It has the same one-read rule.
     */
    @Override
    public SQLXML getSQLXML(String string) throws SQLException{
        try {
            return base.getSQLXML(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reads national-character text. SQL NULL gives null.
     */
    @Override
    public String getNString(int i) throws SQLException{
        try {
            return base.getNString(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getNString.
     */
    @Override
    public String getNString(String string) throws SQLException{
        try {
            return base.getNString(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reader over national-character text, owned by base. Read it before the next getter.
     */
    @Override
    public Reader getNCharacterStream(int i) throws SQLException{
        try {
            return base.getNCharacterStream(i);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of getNCharacterStream. Read errors come from the Reader itself.
     */
    @Override
    public Reader getNCharacterStream(String string) throws SQLException{
        try {
            return base.getNCharacterStream(string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * No length is given, so base reads the stream to its end. This suits data of unknown size.
     */
    @Override
    public void updateAsciiStream(int i, InputStream in) throws SQLException{
        try {
            base.updateAsciiStream(i, in);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the unbounded ASCII update.
     */
    @Override
    public void updateAsciiStream(String string, InputStream in) throws SQLException{
        try {
            base.updateAsciiStream(string, in);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * The long length allows counts beyond Integer.MAX_VALUE (2147483647), which the int form
     * cannot express.
     */
    @Override
    public void updateAsciiStream(int i, InputStream in, long l) throws SQLException{
        try {
            base.updateAsciiStream(i, in, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form with a long length. The count goes to base unchanged.
     */
    @Override
    public void updateAsciiStream(String string, InputStream in, long l) throws SQLException{
        try {
            base.updateAsciiStream(string, in, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Unbounded binary update: base reads until the stream ends.
     */
    @Override
    public void updateBinaryStream(int i, InputStream in) throws SQLException{
        try {
            base.updateBinaryStream(i, in);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the unbounded binary update.
     */
    @Override
    public void updateBinaryStream(String string, InputStream in) throws SQLException{
        try {
            base.updateBinaryStream(string, in);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * A long byte count for large binary values. The int form caps the count at 2147483647.
     */
    @Override
    public void updateBinaryStream(int i, InputStream in, long l) throws SQLException{
        try {
            base.updateBinaryStream(i, in, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the long-length binary update.
     */
    @Override
    public void updateBinaryStream(String string, InputStream in, long l) throws SQLException{
        try {
            base.updateBinaryStream(string, in, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Unbounded character update: base reads the Reader until it ends.
     */
    @Override
    public void updateCharacterStream(int i, Reader reader) throws SQLException{
        try {
            base.updateCharacterStream(i, reader);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the unbounded character update.
     */
    @Override
    public void updateCharacterStream(String string, Reader reader) throws SQLException{
        try {
            base.updateCharacterStream(string, reader);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * A long character count for large text. It is passed to base unchanged.
     */
    @Override
    public void updateCharacterStream(int i, Reader reader, long l) throws SQLException{
        try {
            base.updateCharacterStream(i, reader, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the long-length character update.
     */
    @Override
    public void updateCharacterStream(String string, Reader reader, long l) throws SQLException{
        try {
            base.updateCharacterStream(string, reader, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Builds the Blob from the stream, read to its end by base when it needs the data.
     */
    @Override
    public void updateBlob(int i, InputStream in) throws SQLException{
        try {
            base.updateBlob(i, in);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the stream-fed Blob update.
     */
    @Override
    public void updateBlob(String string, InputStream in) throws SQLException{
        try {
            base.updateBlob(string, in);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stream-fed Blob limited to the given byte count. A shorter stream may make base throw.
     */
    @Override
    public void updateBlob(int i, InputStream in, long l) throws SQLException{
        try {
            base.updateBlob(i, in, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the length-limited stream Blob update.
     */
    @Override
    public void updateBlob(String string, InputStream in, long l) throws SQLException{
        try {
            base.updateBlob(string, in, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Builds the Clob from the Reader, read to its end by base.
     */
    @Override
    public void updateClob(int i, Reader reader) throws SQLException{
        try {
            base.updateClob(i, reader);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the Reader-fed Clob update.
     */
    @Override
    public void updateClob(String string, Reader reader) throws SQLException{
        try {
            base.updateClob(string, reader);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reader-fed Clob limited to the given character count.
     */
    @Override
    public void updateClob(int i, Reader reader, long l) throws SQLException{
        try {
            base.updateClob(i, reader, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the length-limited Reader Clob update.
     */
    @Override
    public void updateClob(String string, Reader reader, long l) throws SQLException{
        try {
            base.updateClob(string, reader, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages a RowId for the indexed column. Many databases treat such columns as read-only, and
     * then base throws through pc.
     */
    @Override
    public void updateRowId(int i, RowId rowid) throws SQLException{
        try {
            base.updateRowId(i, rowid);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateRowId.
     */
    @Override
    public void updateRowId(String string, RowId rowid) throws SQLException{
        try {
            base.updateRowId(string, rowid);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages national-character text for the indexed column.
     */
    @Override
    public void updateNString(int i, String string) throws SQLException{
        try {
            base.updateNString(i, string);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateNString: the first argument is the column, the second the value.
     */
    @Override
    public void updateNString(String string, String string1) throws SQLException{
        try {
            base.updateNString(string, string1);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages an NClob value until the row is written.
     */
    @Override
    public void updateNClob(int i, NClob nclob) throws SQLException{
        try {
            base.updateNClob(i, nclob);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the NClob update.
     */
    @Override
    public void updateNClob(String string, NClob nclob) throws SQLException{
        try {
            base.updateNClob(string, nclob);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Builds the NClob from the Reader, read to its end by base.
     */
    @Override
    public void updateNClob(int i, Reader reader) throws SQLException{
        try {
            base.updateNClob(i, reader);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the Reader-fed NClob update.
     */
    @Override
    public void updateNClob(String string, Reader reader) throws SQLException{
        try {
            base.updateNClob(string, reader);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Reader-fed NClob limited to the given character count.
     */
    @Override
    public void updateNClob(int i, Reader reader, long l) throws SQLException{
        try {
            base.updateNClob(i, reader, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the length-limited NClob update.
     */
    @Override
    public void updateNClob(String string, Reader reader, long l) throws SQLException{
        try {
            base.updateNClob(string, reader, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Stages an SQLXML value. The object must already hold its data before it is passed.
     */
    @Override
    public void updateSQLXML(int i, SQLXML sqlxml) throws SQLException{
        try {
            base.updateSQLXML(i, sqlxml);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of updateSQLXML.
     */
    @Override
    public void updateSQLXML(String string, SQLXML sqlxml) throws SQLException{
        try {
            base.updateSQLXML(string, sqlxml);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Unbounded national-character stream update: base reads until the Reader ends.
     */
    @Override
    public void updateNCharacterStream(int i, Reader reader) throws SQLException{
        try {
            base.updateNCharacterStream(i, reader);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the unbounded national-character update.
     */
    @Override
    public void updateNCharacterStream(String string, Reader reader) throws SQLException{
        try {
            base.updateNCharacterStream(string, reader);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * National-character stream update with a long length, passed to base unchanged.
     */
    @Override
    public void updateNCharacterStream(int i, Reader reader, long l) throws SQLException{
        try {
            base.updateNCharacterStream(i, reader, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Label form of the long-length national-character update.
     */
    @Override
    public void updateNCharacterStream(String string, Reader reader, long l) throws SQLException{
        try {
            base.updateNCharacterStream(string, reader, l);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Answered by base alone: the result is whatever base gives for the requested class. A class
     * base cannot supply makes it throw an SQLException that pc sees.
     */
    @Override
    public <T> T unwrap(Class<T> type) throws SQLException{
        try {
            return base.unwrap(type);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }


    /**
     * Also answered by base, so it matches what unwrap above will do for the same class.
     */
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException{
        try {
            return base.isWrapperFor(type);
        }catch(Exception ex){
            pc.onException(ex);
            if (ex instanceof SQLException){
                throw (SQLException) ex;
            }else{
                throw (RuntimeException) ex;
            }
        }
    }

}
