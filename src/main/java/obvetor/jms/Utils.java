/*
 * Converts a stored JMS property, map or stream value to the requested type. Each getter accepts
 * its own wrapper type and the narrower types that widen to it, and parses a String, with null
 * treated as a String. Any other value causes a MessageFormatException.
 */
package obvetor.jms;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * The JMS conversion table for property, map and stream values: Strings are parsed, numbers only
 * widen, anything else throws MessageFormatException.
 */
class Utils {

	/**
	 * The message names the value's class, so o must be non-null here; each getter handles null
	 * before reaching this.
	 */
	static MessageFormatException wrongType(Object o, String type) {
		return new MessageFormatException("Cannot convert "
				+ o.getClass().getName() + " to " + type);
	}

	public static boolean getBoolean(Object o) throws JMSException {
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		// Boolean.valueOf gives false for null and for any text other than true, ignoring case.
		if (o == null || o instanceof String)
			return Boolean.valueOf((String) o).booleanValue();
		throw wrongType(o, "boolean");
	}

	public static byte getByte(Object o) throws JMSException {
		if (o instanceof Byte)
			return ((Byte) o).byteValue();
		// A null or unparsable string makes parseByte throw NumberFormatException.
		if (o == null || o instanceof String)
			return Byte.parseByte((String) o);
		throw wrongType(o, "byte");
	}

	public static short getShort(Object o) throws JMSException {
		if (o instanceof Byte || o instanceof Short)
			return ((Number) o).shortValue();
		if (o == null || o instanceof String)
			return Short.parseShort((String) o);
		throw wrongType(o, "short");
	}

	public static char getChar(Object o) throws JMSException {
		if (o == null)
			throw new NullPointerException("null cannot be read as a char");
		if (o instanceof Character)
			return ((Character) o).charValue();
		throw wrongType(o, "char");
	}

	public static int getInt(Object o) throws JMSException {
		if (o instanceof Byte || o instanceof Short || o instanceof Integer)
			return ((Number) o).intValue();
		if (o == null || o instanceof String)
			return Integer.parseInt((String) o);
		throw wrongType(o, "int");
	}

	public static long getLong(Object o) throws JMSException {
		if (o instanceof Byte || o instanceof Short || o instanceof Integer
				|| o instanceof Long)
			return ((Number) o).longValue();
		if (o == null || o instanceof String)
			return Long.parseLong((String) o);
		throw wrongType(o, "long");
	}

	public static float getFloat(Object o) throws JMSException {
		// float accepts only Float; integer types are refused.
		if (o instanceof Float)
			return ((Float) o).floatValue();
		if (o == null || o instanceof String)
			return Float.parseFloat((String) o);
		throw wrongType(o, "float");
	}

	public static double getDouble(Object o) throws JMSException {
		// double widens only from Float and Double.
		if (o instanceof Float || o instanceof Double)
			return ((Number) o).doubleValue();
		if (o == null || o instanceof String)
			return Double.parseDouble((String) o);
		throw wrongType(o, "double");
	}

	public static String getString(Object o) throws JMSException {
		// Byte arrays cannot become a String; any other value uses toString, and null stays null.
		if (o instanceof byte[])
			throw wrongType(o, "String");
		return o == null ? null : o.toString();
	}
}
