/*
 * Holds the JMS header values and an optional property table for a message, using fields inherited
 * from MessageBase. The property table starts out absent: getters then return false, 0 or null,
 * and setters create it on first use through propTable, which also enforces the read-only flag.
 * Header setters store values with no checks, except that the message ID must carry an "ID:"
 * prefix. acknowledge hands off to the owning session, and the message body is left to subclasses.
 */
package obvetor.jms;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

/**
 * Implements the Message interface.
 */
public class Msg extends MessageBase implements Message,
		Serializable {
	/**
	 * message is read-only, properties may not be changed.
	 */
	transient boolean readOnly = false;

	/**
	 * Sets only this class's flag, which propTable checks; clearProperties resets it to false.
	 */
	public void setReadOnly(boolean ro) {
		readOnly = ro;
	}

	public String getJMSMessageID() throws JMSException {
		// The id is stored without its prefix, so setting "ID:42" stores "42" and this returns
		// "ID:42".
		return "ID:" + id;
	}

	public void setJMSMessageID(String messageID) throws JMSException {
		if (messageID.startsWith("ID:") == false)
			throw new JMSException("ID must start with \"ID:\"");
		id = messageID.substring(3);
	}

	public long getJMSTimestamp() throws JMSException {
		return JMSTimestamp;
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		JMSTimestamp = timestamp;
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		if (JMSCorrelationID == null)
			return new byte[0];
		// Uses the platform default charset, as the setter does, so a round trip matches only
		// under the same default; a null ID gives an empty array.
		return JMSCorrelationID.getBytes();
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID)
			throws JMSException {
		JMSCorrelationID = new String(correlationID);
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		JMSCorrelationID = correlationID;
	}

	public String getJMSCorrelationID() throws JMSException {
		return JMSCorrelationID;
	}

	public Destination getJMSReplyTo() throws JMSException {
		return (Destination) JMSReplyTo;
	}

	public void setJMSReplyTo(Destination dest) throws JMSException {
		// A Destination that is not a Dest throws ClassCastException here.
		JMSReplyTo = (Dest) dest;
	}

	public Destination getJMSDestination() throws JMSException {
		return (Destination) JMSDestination;
	}

	public void setJMSDestination(Destination dest) throws JMSException {
		JMSDestination = (Dest) dest;
	}

	public int getJMSDeliveryMode() throws JMSException {
		return JMSDeliveryMode;
	}

	public void setJMSDeliveryMode(int mode) throws JMSException {
		JMSDeliveryMode = mode;
	}

	public boolean getJMSRedelivered() throws JMSException {
		return JMSRedelivered;
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		JMSRedelivered = redelivered;
	}

	public String getJMSType() throws JMSException {
		return JMSType;
	}

	public void setJMSType(String type) throws JMSException {
		JMSType = type;
	}

	public long getJMSExpiration() throws JMSException {
		return JMSExpiration;
	}

	public void setJMSExpiration(long expiration) throws JMSException {
		JMSExpiration = expiration;
	}

	public int getJMSPriority() throws JMSException {
		return JMSPriority;
	}

	public void setJMSPriority(int priority) throws JMSException {
		JMSPriority = priority;
	}

	public void clearProperties() throws JMSException {
		if (props != null)
			props.clear();
		// Clearing properties also lifts the read-only state so that property setters work again.
		readOnly = false;
	}

	public boolean propertyExists(String name) throws JMSException {
		if (props == null)
			return false;
		// Hashtable stores no null values, so a non-null get is the same as the key being present.
		return props.get(name) != null;
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		// With no table nothing is converted and the type's default is returned; otherwise the raw
		// value, which is null for an unknown name, goes to the matching Utils conversion.
		if (props == null)
			return false;
		return Utils.getBoolean(props.get(name));
	}

	public byte getByteProperty(String name) throws JMSException {
		if (props == null)
			return 0;
		return Utils.getByte(props.get(name));
	}

	public short getShortProperty(String name) throws JMSException {
		if (props == null)
			return 0;
		return Utils.getShort(props.get(name));
	}

	public int getIntProperty(String name) throws JMSException {
		if (props == null)
			return 0;
		return Utils.getInt(props.get(name));
	}

	public long getLongProperty(String name) throws JMSException {
		if (props == null)
			return 0;
		return Utils.getLong(props.get(name));
	}

	public float getFloatProperty(String name) throws JMSException {
		if (props == null)
			return 0;
		return Utils.getFloat(props.get(name));
	}

	public double getDoubleProperty(String name) throws JMSException {
		if (props == null)
			return 0;
		return Utils.getDouble(props.get(name));
	}

	public String getStringProperty(String name) throws JMSException {
		if (props == null)
			return null;
		return Utils.getString(props.get(name));
	}

	public Object getObjectProperty(String name) throws JMSException {
		if (props == null)
			return null;
		return props.get(name);
	}

	public Enumeration getPropertyNames() throws JMSException {
		synchronized (this) {
			// Creates the table under the lock so keys() always has a table to enumerate.
			if (props == null)
				props = new Hashtable();
		}
		return props.keys();
	}

	Hashtable propTable() throws JMSException {
		// The read-only check comes first, so even the first property set on a read-only message
		// fails.
		if (readOnly)
			throw new JMSException(
					"Message is read-only, properties may not be changed.");
		if (props != null)
			return props;
		// The unlocked null check above is the fast path; this locked recheck keeps two threads
		// from each creating a table.
		synchronized (this) {
			if (props == null)
				props = new Hashtable();
		}
		return props;
	}

	public void setBooleanProperty(String name, boolean value)
			throws JMSException {
		propTable().put(name, new Boolean(value));
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		propTable().put(name, new Byte(value));
	}

	public void setShortProperty(String name, short value) throws JMSException {
		propTable().put(name, new Short(value));
	}

	public void setIntProperty(String name, int value) throws JMSException {
		propTable().put(name, new Integer(value));
	}

	public void setLongProperty(String name, long value) throws JMSException {
		propTable().put(name, new Long(value));
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		propTable().put(name, new Float(value));
	}

	public void setDoubleProperty(String name, double value)
			throws JMSException {
		propTable().put(name, new Double(value));
	}

	public void setStringProperty(String name, String value)
			throws JMSException {
		// Hashtable.put throws NullPointerException for a null value or name.
		propTable().put(name, value);
	}

	public void setObjectProperty(String name, Object value)
			throws JMSException {
		// A null value fails every instanceof test and so gets the MessageFormatException.
		if ((value instanceof Boolean) || (value instanceof Byte)
				|| (value instanceof Short) || (value instanceof Integer)
				|| (value instanceof Long) || (value instanceof Float)
				|| (value instanceof Double) || (value instanceof String))
			propTable().put(name, value);
		else
			throw new MessageFormatException(
					"Object properties must be Boolean, Byte, Short, "
							+ "Integer, Long, Float, Double or String");
	}

	public void acknowledge() throws JMSException {
		// In SessionBase, ack acts only for non-transacted CLIENT_ACKNOWLEDGE sessions and then
		// acknowledges every message the session has listed.
		if (session != null)
			session.ack();
	}

	/**
	 * A plain message has no body; subclasses call this and then reset their own body state.
	 */
	public void clearBody() throws JMSException {
	}
}
