/*
 * Forwards every callable-statement call to a driver CallableStatement held in base, and sends any
 * exception raised by that call to the DsPooledConnection in pc before rethrowing it. Every method
 * has the same shape: one call on base inside try, then a catch that reports the exception through
 * pc.onException and rethrows it as its own type. The constructor fixes both references and also
 * hands them to WrapPreparedStatement, so the inherited prepared-statement methods work on the
 * same driver statement. No values are converted, cached or checked here; arguments and results
 * pass straight through.
 */
package obvetor.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Adds the CallableStatement-only methods (OUT parameter registration, OUT getters and name-based
 * setters) on top of WrapPreparedStatement; with no access modifier, the class can only be
 * constructed by code in obvetor.jdbc.
 */
class WrapCallableStatement extends WrapPreparedStatement implements CallableStatement
{
	/**
	 * Driver statement that receives every call; it is kept here with the CallableStatement type
	 * so the callable methods can be invoked without a cast, while the superclass receives the
	 * same object through super(base, pc).
	 */
	CallableStatement base;
	/**
	 * Receives every exception caught in this class; the same instance goes to the superclass, so
	 * failures from inherited and callable methods are reported to one object.
	 */
	DsPooledConnection pc;
	
	/**
	 * Stores both references without a null check. If a null base gets through, the first
	 * forwarded call throws NullPointerException, which is passed to pc.onException and rethrown;
	 * if pc is null, that catch itself throws a NullPointerException that replaces the original.
	 */
	public WrapCallableStatement(CallableStatement base, DsPooledConnection pc)
	{
		// The superclass gets the same pair before the two fields below are assigned, so any code
		// the superclass constructor runs sees these fields as still null.
		super(base, pc);
		this.base = base;
		this.pc = pc;
	}
	
	/**
	 * Returns the driver's Array object itself rather than a wrapper, so later calls on that Array
	 * run outside this class and their exceptions are not reported to pc.
	 */
	public Array getArray(int parameterIndex) throws SQLException
	{
		// The catch below, repeated in every method, takes Exception rather than SQLException so
		// runtime failures from the driver also reach pc. The try can only throw SQLException as a
		// checked exception, so anything else caught is unchecked and the RuntimeException cast
		// cannot fail. Errors are not Exceptions and skip onException. After onException returns,
		// the original object is rethrown, keeping its type and stack trace; if onException itself
		// throws, that exception replaces the original.
		try { return base.getArray(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Name-based getters pass the parameter name to base, which does the lookup; any failure,
	 * including an unknown name, comes back as base's exception through the same
	 * report-and-rethrow path.
	 */
	public Array getArray(String parameterName) throws SQLException
	{
		try { return base.getArray(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Returns whatever base returns, including null for an SQL NULL value; no scale or rounding is
	 * applied here.
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		try { return base.getBigDecimal(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		try { return base.getBigDecimal(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The scale is passed unchanged to the two-argument getter on base, so any rounding or
	 * truncation is done by the driver; getBigDecimal(2, 3) asks base for parameter 2 with scale
	 * 3.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		try { return base.getBigDecimal(parameterIndex, scale); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Returns the driver's Blob directly, so reading or freeing it later bypasses pc.onException.
	 */
	public Blob getBlob(int parameterIndex) throws SQLException
	{
		try { return base.getBlob(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Blob getBlob(String parameterName) throws SQLException
	{
		try { return base.getBlob(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Primitive getters cannot return null, so a caller who must tell SQL NULL apart from false, 0
	 * or 0.0 has to call wasNull right after; this class forwards wasNull to base as well.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		try { return base.getBoolean(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public byte getByte(int parameterIndex) throws SQLException
	{
		try { return base.getByte(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The byte array comes straight from base; this method neither copies it nor checks its
	 * length.
	 */
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		try { return base.getBytes(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Clob getClob(int parameterIndex) throws SQLException
	{
		try { return base.getClob(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The one-argument form leaves time zone handling entirely to base.
	 */
	public Date getDate(int parameterIndex) throws SQLException
	{
		try { return base.getDate(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The Calendar is forwarded untouched and base uses it to build the date, so with the same
	 * stored value a different calendar zone can give a different Date.
	 */
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		try { return base.getDate(parameterIndex, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public double getDouble(int parameterIndex) throws SQLException
	{
		try { return base.getDouble(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public float getFloat(int parameterIndex) throws SQLException
	{
		try { return base.getFloat(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public int getInt(int parameterIndex) throws SQLException
	{
		try { return base.getInt(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public long getLong(int parameterIndex) throws SQLException
	{
		try { return base.getLong(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Lets base choose the Java type for the OUT parameter; the object it returns is not wrapped,
	 * so any connection-bound object in the result is used outside pc's reach.
	 */
	public Object getObject(int parameterIndex) throws SQLException
	{
		try { return base.getObject(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The raw Map is passed as is; it maps SQL type names to Java classes for base's custom type
	 * mapping, and no generic type checks are done here.
	 */
	public Object getObject(int parameterIndex, Map map) throws SQLException
	{
		try { return base.getObject(parameterIndex, map); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Ref getRef(int parameterIndex) throws SQLException
	{
		try { return base.getRef(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public short getShort(int parameterIndex) throws SQLException
	{
		try { return base.getShort(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}
	
	/**
	 * Index-based methods use JDBC's 1-based numbering, so getString(1) reads the first parameter
	 * marker of the call; base rejects an invalid index with an SQLException, which is reported to
	 * pc before it is rethrown.
	 */
	public String getString(int parameterIndex) throws SQLException
	{
		try { return base.getString(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The name-based getters from here on mirror the index-based ones above, each with the same
	 * single call on base and the same catch, so any change to error handling has to be repeated
	 * in every method.
	 */
	public boolean getBoolean(String parameterName) throws SQLException
	{
		try { return base.getBoolean(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public byte getByte(String parameterName) throws SQLException
	{
		try { return base.getByte(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public byte[] getBytes(String parameterName) throws SQLException
	{
		try { return base.getBytes(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Clob getClob(String parameterName) throws SQLException
	{
		try { return base.getClob(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Date getDate(String parameterName) throws SQLException
	{
		try { return base.getDate(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		try { return base.getDate(parameterName, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public double getDouble(String parameterName) throws SQLException
	{
		try { return base.getDouble(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public float getFloat(String parameterName) throws SQLException
	{
		try { return base.getFloat(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public int getInt(String parameterName) throws SQLException
	{
		try { return base.getInt(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public long getLong(String parameterName) throws SQLException
	{
		try { return base.getLong(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * As with getObject(int), base picks the Java class from the SQL type registered for the named
	 * parameter.
	 */
	public Object getObject(String parameterName) throws SQLException
	{
		try { return base.getObject(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Named form of the type-mapped getter; the map goes to base unchanged.
	 */
	public Object getObject(String parameterName, Map map) throws SQLException
	{
		try { return base.getObject(parameterName, map); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Ref getRef(String parameterName) throws SQLException
	{
		try { return base.getRef(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public short getShort(String parameterName) throws SQLException
	{
		try { return base.getShort(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public String getString(String parameterName) throws SQLException
	{
		try { return base.getString(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Time getters without a Calendar leave zone handling to base; the overloads with a Calendar
	 * forward it unchanged, like the Date getters.
	 */
	public Time getTime(int parameterIndex) throws SQLException
	{
		try { return base.getTime(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		try { return base.getTime(parameterIndex, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		try { return base.getTimestamp(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		try { return base.getTimestamp(parameterIndex, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Returns the URL object from base; a value that cannot be turned into a URL fails inside the
	 * driver, and that exception goes through pc like any other.
	 */
	public URL getURL(int parameterIndex) throws SQLException
	{
		try { return base.getURL(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Time getTime(String parameterName) throws SQLException
	{
		try { return base.getTime(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		try { return base.getTime(parameterName, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		try { return base.getTimestamp(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		try { return base.getTimestamp(parameterName, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public URL getURL(String parameterName) throws SQLException
	{
		try { return base.getURL(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Overrides any setURL the superclass has with a direct call on the base field stored here;
	 * apart from the exception report, nothing is added to base's behaviour.
	 */
	public void setURL(int parameterIndex, URL val) throws SQLException
	{
		try { base.setURL(parameterIndex, val); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setURL(String parameterName, URL val) throws SQLException
	{
		try { base.setURL(parameterName, val); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * sqlType is a java.sql.Types code chosen by the caller and forwarded without mapping.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		try { base.setNull(parameterName, sqlType); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		try { base.setBoolean(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setByte(String parameterName, byte x) throws SQLException
	{
		try { base.setByte(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Name-based setters bind an IN value to the named parameter on base; the value reference is
	 * handed over with no copy made here.
	 */
	public void setDate(String parameterName, Date x) throws SQLException
	{
		try { base.setDate(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		try { base.setDate(parameterName, x, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		try { base.setTime(parameterName, x, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		try { base.setTimestamp(parameterName, x, cal); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setTime(String parameterName, Time x) throws SQLException
	{
		try { base.setTime(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		try { base.setTimestamp(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Stream setters pass the stream and its declared length to the matching overload on base. The
	 * int-length form here and the long-length forms further down are never converted into one
	 * another, so the driver sees exactly the overload the caller chose. Base reads the stream;
	 * this class never reads or closes it.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		try { base.setAsciiStream(parameterName, x, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		try { base.setBinaryStream(parameterName, x, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		try { base.setCharacterStream(parameterName, reader, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * targetSqlType and scale are forwarded in the same order, so setObject("amount", v,
	 * Types.DECIMAL, 2) reaches base as exactly that call.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		try { base.setObject(parameterName, x, targetSqlType, scale); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		try { base.setObject(parameterName, x, targetSqlType); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setObject(String parameterName, Object x) throws SQLException
	{
		try { base.setObject(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The typeName form is for user-defined or REF types, where a type code alone is not enough;
	 * the name is forwarded unchanged.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		try { base.setNull(parameterName, sqlType, typeName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		try { base.setBytes(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setShort(String parameterName, short x) throws SQLException
	{
		try { base.setShort(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setInt(String parameterName, int x) throws SQLException
	{
		try { base.setInt(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setLong(String parameterName, long x) throws SQLException
	{
		try { base.setLong(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setFloat(String parameterName, float x) throws SQLException
	{
		try { base.setFloat(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setDouble(String parameterName, double x) throws SQLException
	{
		try { base.setDouble(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setString(String parameterName, String x) throws SQLException
	{
		try { base.setString(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		try { base.setBigDecimal(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * OUT parameters have to be registered on base before the statement runs and before the
	 * getters above read them. This class does not track registration, so base alone decides
	 * whether a wrong order is an error.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		try { base.registerOutParameter(parameterName, sqlType); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		try { base.registerOutParameter(parameterName, sqlType, scale); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		try { base.registerOutParameter(parameterName, sqlType, typeName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Index-based registration uses the same 1-based numbering as the index-based getters, so
	 * registerOutParameter(2, Types.INTEGER) pairs with getInt(2) after execution.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		try { base.registerOutParameter(parameterIndex, sqlType); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		try { base.registerOutParameter(parameterIndex, sqlType, scale); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * typeName names a user-defined or REF SQL type for base and is passed without validation.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		try { base.registerOutParameter(parameterIndex, sqlType, typeName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Reports on the last OUT parameter read from base. Each getter in this class makes exactly
	 * one call on base, so no extra base call sits between such a getter and this check.
	 */
	public boolean wasNull() throws SQLException
	{
		try { return base.wasNull(); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Forwards the requested Class so base does the conversion; a conversion base cannot make
	 * comes back as its exception through pc.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		try { return base.getObject(parameterIndex, type); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		try { return base.getObject(parameterName, type); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The setters without a length let base read the stream to its end. Each one is separate from
	 * the int and long length forms and goes to the matching overload on base.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		try { base.setAsciiStream(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		try { base.setAsciiStream(parameterName, x, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		try { base.setBinaryStream(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		try { base.setBinaryStream(parameterName, x, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException
	{
		try { base.setCharacterStream(parameterName, reader); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
	{
		try { base.setCharacterStream(parameterName, reader, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Blob setters come in three forms (a Blob object, a stream, and a stream with a length), and
	 * each reaches the same-shaped overload on base.
	 */
	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		try { base.setBlob(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException
	{
		try { base.setBlob(parameterName, inputStream); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
	{
		try { base.setBlob(parameterName, inputStream, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setClob(String parameterName, Clob x) throws SQLException
	{
		try { base.setClob(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setClob(String parameterName, Reader reader) throws SQLException
	{
		try { base.setClob(parameterName, reader); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException
	{
		try { base.setClob(parameterName, reader, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The RowId is passed to base as given, with no check here that base can use it.
	 */
	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		try { base.setRowId(parameterName, x); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The national character setters (NString, NCharacterStream, NClob) forward to the N-prefixed
	 * methods of base, which handles the national character set.
	 */
	public void setNString(String parameterName, String value) throws SQLException
	{
		try { base.setNString(parameterName, value); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException
	{
		try { base.setNCharacterStream(parameterName, value); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
	{
		try { base.setNCharacterStream(parameterName, value, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		try { base.setNClob(parameterName, value); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException
	{
		try { base.setNClob(parameterName, reader); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException
	{
		try { base.setNClob(parameterName, reader, length); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * The SQLXML object goes to base unchanged; this class never opens or frees it.
	 */
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		try { base.setSQLXML(parameterName, xmlObject); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Getters from here on return driver objects (RowId, NClob, SQLXML, Reader) directly; none are
	 * wrapped, so later use of them bypasses pc.onException.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		try { return base.getRowId(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public RowId getRowId(String parameterName) throws SQLException
	{
		try { return base.getRowId(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public NClob getNClob(int parameterIndex) throws SQLException
	{
		try { return base.getNClob(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public NClob getNClob(String parameterName) throws SQLException
	{
		try { return base.getNClob(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Reading or freeing the returned SQLXML happens outside this wrapper.
	 */
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		try { return base.getSQLXML(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		try { return base.getSQLXML(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public String getNString(int parameterIndex) throws SQLException
	{
		try { return base.getNString(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public String getNString(String parameterName) throws SQLException
	{
		try { return base.getNString(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Returns a Reader from base; reading it is not wrapped, so an IOException it throws goes
	 * straight to the caller and never reaches pc.
	 */
	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		try { return base.getNCharacterStream(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		try { return base.getNCharacterStream(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Non-national character stream getter, with the same pass-through and the same unwrapped
	 * Reader as getNCharacterStream.
	 */
	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		try { return base.getCharacterStream(parameterIndex); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}

	/**
	 * Named form of getCharacterStream; like every method here, it returns base's result unchanged
	 * and only catches exceptions thrown during the call on base.
	 */
	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		try { return base.getCharacterStream(parameterName); }
		catch (Exception e) { pc.onException(e); if (e instanceof SQLException) throw (SQLException)e; throw (RuntimeException)e; }
	}


}
