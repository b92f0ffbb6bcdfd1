/*
 * Holds one JMS message's headers, a table of typed properties and a raw body buffer, and moves
 * that message between a binary stream and SQL rows. writeMessage emits the type byte, the
 * headers, the property count with name/type-code/value entries, and finally the body length and
 * bytes; readMessage consumes exactly that order. readServerMessage expects an extra int index
 * ahead of the type byte. For the database, setFields binds PreparedStatement parameters in the
 * same column order that retrieveFields reads back, and buildInsertQuery writes the row as literal
 * SQL. The one-character property codes B, b, s, l, I, f, d and S are shared by the stream format
 * and by the per-row type-code column.
 */
package obvetor.jms;

import obvetor.jms.server.JmsServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * Contains all the message data and the properties
 */
public class MessageBase implements Cloneable
{
  /**
   * Zero for a plain message, otherwise one of the MESSAGE_TYPE_ constants; readMessage and
   * retrieveFields set it, and writeMessage sends it first.
   */
  protected byte messageType = 0;
  /**
   * The message type that identifies a stream message
   */
  public static final byte MESSAGE_TYPE_STREAM = 1;
  /**
   * The message type that identifies a map message
   */
  public static final byte MESSAGE_TYPE_MAP = 2;
  /**
   * The message type that identifies a text message
   */
  public static final byte MESSAGE_TYPE_TEXT = 3;
  /**
   * The message type that identifies an object message
   */
  public static final byte MESSAGE_TYPE_OBJECT = 4;
  /**
   * The message type that identifies a bytes message
   */
  public static final byte MESSAGE_TYPE_BYTES = 5;

  /**
   * The destination where this message has been sent.
   * @see Dest
   */
  public Dest JMSDestination = null;
  /**
   * Header fields below are serialized in declaration order by writeHeaders, so adding one means
   * changing readHeaders, writeHeaders, setFields, retrieveFields and buildInsertQuery together.
   */
  protected int JMSDeliveryMode;
  protected long JMSExpiration;
  /**
   * The default priority value (3).
   */
  public static final int DEFAULT_PRIORITY = 3;
  protected int JMSPriority = DEFAULT_PRIORITY;
  protected String id;
  protected long JMSTimestamp;
  protected String JMSCorrelationID = "";
  protected Dest JMSReplyTo = null;
  protected String JMSType = "Blazix";
  protected boolean JMSRedelivered = false;
  /**
   * Property count as last read from a stream; writeProps uses props.size() instead.
   */
  protected int numProps = 0;
  /**
   * Property name to boxed value; stays null until a read or retrieveFields needs it.
   */
  public Hashtable props = null;
  /**
   * Only the first dataSize bytes of buffer are the body; buffer may be longer because readMessage
   * rounds its size up.
   */
  public int dataSize = 0;
  public byte[] buffer = null;
  final static int INITIAL_BUFSIZE = 512;
  public boolean locked = false;
  protected transient SessionBase session = null;
  /**
   * Set from the int that precedes a server message or from the first result column.
   */
  public transient int messageIndex = 0;
  public transient int tid = 0;
  public transient byte ttype = 0;
  public transient int subsid = 0;

  //Makes a copy of the message with its own properties and body buffer
  public static MessageBase duplicate(MessageBase msg)
  {
    try
    {
      // Object.clone copies fields shallowly, so the property table and body are replaced below to
      // keep the copy's edits off the original; destinations stay shared.
      MessageBase newmsg = (MessageBase)msg.clone();
      if (newmsg.props != null)
	newmsg.props = (Hashtable)msg.props.clone();
      if (newmsg.dataSize > 0)
      {
	// The copy's buffer is trimmed to exactly dataSize bytes.
	newmsg.buffer = new byte[newmsg.dataSize];
	System.arraycopy(msg.buffer, 0, newmsg.buffer, 0, newmsg.dataSize);
      }
      else
	newmsg.buffer = null;
      return newmsg;
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  //Reads a message preceded by its index and its type
  public static Msg readServerMessage(DataInputStream in, SessionBase session) throws IOException, 
    JMSException
  {
    Msg msg = null;
    int id = in.readInt();
    byte type = in.readByte();
    // Subtypes get the session through their constructor; the plain type-0 message has it assigned
    // directly.
    switch (type)
      {
      case MESSAGE_TYPE_BYTES:
	msg = new BytesMsg(session);
	break;
      case MESSAGE_TYPE_MAP:
	msg = new MapMsg(session);
	break;
      case MESSAGE_TYPE_OBJECT:
	msg = new ObjectMsg(session);
	break;
      case MESSAGE_TYPE_STREAM:
	msg = new StreamMsg(session);
	break;
      case MESSAGE_TYPE_TEXT:
	msg = new TextMsg(session);
	break;
      case 0:
	msg = new Msg();
	msg.session = session;
	break;
      }
    // An unknown type byte throws before any header is read.
    if (msg == null)
      throw new JMSException("Unknown message type received");
    msg.messageIndex = id;
    msg.readMessage(type, in);
    // onRead runs only after the whole message, body included, has been read.
    msg.onRead();
    return msg;
  }

  public boolean isNewer(MessageBase msg)
  {
    // Equal timestamps make both isNewer and isOlder false.
    return JMSTimestamp > msg.JMSTimestamp;
  }

  public boolean isOlder(MessageBase msg)
  {
    return JMSTimestamp < msg.JMSTimestamp;
  }

  public void setTime(long time)
  {
    JMSTimestamp = time;
  }

  //Reads a message preceded by its type
  public void readMessage(DataInputStream in) throws IOException
  {
    messageType = in.readByte();
    readMessage(messageType, in);
  }

  //Reads the headers, the properties and the body of a message of the given type
  public void readMessage(byte id, DataInputStream in) throws IOException
  {
    messageType = id;
    readHeaders(in);
    readProps(in);
    // The body length follows the properties on the stream.
    dataSize = in.readInt();
    //Reuse the existing buffer when it is big enough
    if (buffer == null || buffer.length < dataSize)
    {
      int actualsz;
      if (buffer == null)
	actualsz = INITIAL_BUFSIZE;
      else
	actualsz = buffer.length;
      // Growth is by half again until the body fits; for example a null buffer and dataSize 1000
      // go 512, 768, 1152, so a 1152-byte array is allocated.
      while (actualsz < dataSize)
      	actualsz = (actualsz * 3) / 2;
      buffer = new byte[actualsz];
    }
    int bytesLeft = dataSize;
    int offset = 0;
    // read may return fewer bytes than asked, so it loops until dataSize bytes arrive; a -1 result
    // means the stream ended mid-body.
    while (bytesLeft > 0)
    {
      int size = in.read(buffer, offset, bytesLeft);
      if (size < 0)
        throw new EOFException();
      offset += size;
      bytesLeft -= size;
    }
  }

  //Writes the type, the headers, the properties and the body of the message
  public void writeMessage(DataOutputStream out) throws IOException
  {
    // The hook runs before anything is written, so an override can update buffer and dataSize in
    // time.
    onWrite();
    out.writeByte(messageType);
    writeHeaders(out);
    writeProps(out);
    // A null buffer is sent as a zero length with no bytes.
    if (buffer == null)
      out.writeInt(0);
    else
    {
      out.writeInt(dataSize);
      if (dataSize > 0)
	out.write(buffer, 0, dataSize);
    }
  }

  void readHeaders(DataInputStream in) throws IOException
  {
    // Field order must mirror writeHeaders: destination as type byte, table id, name, creation
    // time, then the scalar headers, then the reply-to destination the same way.
    byte type = in.readByte();
    int tid = in.readInt();
    String name = in.readUTF();
    int creationTime = in.readInt();
    JMSDestination = Dest.create(type, tid, name, creationTime);
    JMSDeliveryMode = in.readInt();
    JMSExpiration = in.readLong();
    JMSPriority = in.readInt();
    id = in.readUTF();
    JMSTimestamp = in.readLong();
    JMSCorrelationID = in.readUTF();
    type = in.readByte();
    tid = in.readInt();
    name = in.readUTF();
    creationTime = in.readInt();
    JMSReplyTo = Dest.create(type, tid, name, creationTime);
    JMSType = in.readUTF();
    JMSRedelivered = in.readBoolean();
  }

  void writeString(DataOutputStream out, String s) throws IOException
  {
    //UTF8 (modified) does not accept null strings
    if (s == null)
      out.writeUTF("");
    else
      out.writeUTF(s);
  }

  /**
   * A missing destination is written as type -1, id 0, empty name, time 0, so readers always find
   * the same four fields.
   */
  void writeDestination(DataOutputStream out, Dest dest) throws IOException
  {
    if (dest != null)
      {
      out.writeByte(dest.ttype);
      out.writeInt(dest.tableid);
      writeString(out, dest.name);
      out.writeInt(dest.creationTime);
      }
    else
      {
      out.writeByte(-1);
      out.writeInt(0);
      writeString(out, "");
      out.writeInt(0);
      }
  }

  void writeHeaders(DataOutputStream out) throws IOException
  {
    writeDestination(out, JMSDestination);
    out.writeInt(JMSDeliveryMode);
    out.writeLong(JMSExpiration);
    out.writeInt(JMSPriority);
    writeString(out, id);
    out.writeLong(JMSTimestamp);
    writeString(out, JMSCorrelationID);
    writeDestination(out, JMSReplyTo);
    writeString(out, JMSType);
    out.writeBoolean(JMSRedelivered);
  }

  /**
   * The leading byte is the type code written by writeProperty; an unrecognized code consumes no
   * value and yields null.
   */
  Object readProperty(DataInputStream in) throws IOException
  {
    byte propType = in.readByte();
    Object o = null;
    switch (propType)
    {
    case 'B':
      o = new Boolean(in.readBoolean());
      break;
    case 'b':
      o = new Byte(in.readByte());
      break;
    case 's':
      o = new Short(in.readShort());
      break;
    case 'l':
      o = new Long(in.readLong());
      break;
    case 'I':
      o = new Integer(in.readInt());
      break;
    case 'f':
      o = new Float(in.readFloat());
      break;
    case 'd':
      o = new Double(in.readDouble());
      break;
    case 'S':
      o = in.readUTF();
      break;
    default:
      System.out.println("Unknown propType " + propType);
      break;
    }
    return o;
  }

  void readProps(DataInputStream in) throws IOException
  {
    numProps = in.readInt();
    // A reused message has its old properties cleared; a message with no table and zero properties
    // keeps props null.
    if (props == null)
    {
      if (numProps > 0)
	props = new Hashtable();
    }
    else
      props.clear();
    for (int i = 0; i < numProps; i++)
    {
      String name = in.readUTF();
      Object o = readProperty(in);
      props.put(name, o);
    }
  }

  /**
   * Values of any other class are sent as an empty string with code S.
   */
  void writeProperty(DataOutputStream out, Object o) throws IOException
  {
    if (o instanceof Boolean) {
      out.writeByte('B');
      out.writeBoolean(((Boolean)o).booleanValue());
    } else if (o instanceof Byte) {
      out.writeByte('b');
      out.writeByte(((Byte)o).byteValue());
    } else if (o instanceof Short) {
      out.writeByte('s');
      out.writeShort(((Short)o).shortValue());
    } else if (o instanceof Long) {
      out.writeByte('l');
      out.writeLong(((Long)o).longValue());
    } else if (o instanceof Integer) {
      out.writeByte('I');
      out.writeInt(((Integer)o).intValue());
    } else if (o instanceof Float) {
      out.writeByte('f');
      out.writeFloat(((Float)o).floatValue());
    } else if (o instanceof Double) {
      out.writeByte('d');
      out.writeDouble(((Double)o).doubleValue());
    } else if (o instanceof String) {
      out.writeByte('S');
      out.writeUTF((String)o);
    } else {
      out.writeByte('S');
      out.writeUTF("");
    }
  }

  void writeProps(DataOutputStream out) throws IOException
  {
    if (props == null)
    {
      out.writeInt(0);
      return;
    }
    // Hashtable order is unspecified, which is harmless because readProps keys entries by name.
    out.writeInt(props.size());
    Enumeration en = props.keys();
    while (en.hasMoreElements())
    {
      String name = (String)en.nextElement();
      writeString(out, name);
      writeProperty(out, props.get(name));
    }
  }

  //Creates the query for the table that assigns the message to the destination
  //using a prepared statement for the body (ByteBuffer)
  public void buildInsertQuery(StringBuffer fields, StringBuffer values,
			JmsServer server)
  { 
    // Each appended fragment begins with a comma, so the caller's field and value lists must
    // already hold their leading entries.
    if (props != null)
    {
      Enumeration en = props.keys();
      while (en.hasMoreElements())
      {
        String name = (String)en.nextElement();
        //Property names are Java identifiers and are used as column names
        if (!isIdentifier(name))
          continue;
        fields.append(",");
        values.append(",");
        fields.append(name);
        // Names not starting with JMS (case-insensitive) get a trailing underscore, e.g. property
        // color becomes column color_, while JMSXGroupID is used as is.
        if (!name.toUpperCase().startsWith("JMS"))
	  fields.append('_');
        Object o = props.get(name);
        String s;
        // Booleans are stored as 1 or 0; other values use String.valueOf and are quoted.
        if (o instanceof Boolean)
          s = ((Boolean)o).booleanValue() ? "1" : "0";
        else
          s = String.valueOf(o);
        this.appendString(values, s);
      }
    }
    // The values appended below must follow this column order exactly; each destination fills four
    // columns as name, tid, ttype, creation time.
    fields.append(",JMSDestinationName,JMSDestinationTid,JMSDestinationTtype,JMSDestinationCreationTime,JMSDeliveryMode,JMSExpiration,JMSPriority,JMSMessageID,JMSTimestamp,JMSCorrelationID,JMSReplyToName,JMSReplyToTid,JMSReplyToTtype,JMSReplyToCreationTime,JMSType,JMSRedelivered,JMS_Message");
    values.append(",");
    appendDestination(values, JMSDestination, server);
    values.append(",");
    values.append(JMSDeliveryMode);
    values.append(",");
    values.append(JMSExpiration);
    values.append(",");
    values.append(JMSPriority);
    values.append(",");
    appendString(values, id);
    values.append(",");
    values.append(JMSTimestamp);
    values.append(",");
    appendString(values, JMSCorrelationID);
    values.append(",");
    appendDestination(values, JMSReplyTo, server);
    values.append(",");
    appendString(values, JMSType);
    values.append(",");
    // StringBuffer.append(boolean) writes the literal true or false.
    values.append(JMSRedelivered);
    // The final placeholder is left for the JMS_Message column, to be bound by the caller.
    values.append(",?");
  } 

  /**
   * Rejects empty names, a bad first character such as in 2x, any non-identifier character such as
   * the dash in my-prop, and identifier-ignorable characters.
   */
  private static boolean isIdentifier(String name)
  {
    if (name == null || name.length() == 0
        || !Character.isJavaIdentifierStart(name.charAt(0)))
      return false;
    for (int i = 1; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c))
        return false;
    }
    return true;
  }

  /**
   * A null column value leaves the property absent; props must already exist, which retrieveFields
   * guarantees.
   */
  void retrieveProperty(String name, String s)
  {
    if (s != null)
      props.put(name, s);
  }

  /**
   * The type char comes from the row's type-code string; the null marker x matches no case, so
   * nothing is stored for that column.
   */
  void retrieveProperty(String name, ResultSet rs, char type, int rowIndex) throws SQLException
  {
    Object o = null;
    switch (type)
    {
     case 'B':
      o = new Boolean(rs.getInt(rowIndex) != 0);
      break;
     case 'b':
      o = new Byte(rs.getByte(rowIndex));
      break;
     case 's':
      o = new Short(rs.getShort(rowIndex));
      break;
     case 'l':
      o = new Long(rs.getLong(rowIndex));
      break;
     case 'I':
      o = new Integer(rs.getInt(rowIndex));
      break;
     case 'f':
      o = new Float(rs.getFloat(rowIndex));
      break;
     case 'd':
      o = new Double(rs.getDouble(rowIndex));
      break;
     case 'S':
      o = rs.getString(rowIndex);
      break;
    }
    if (o != null)
      props.put(name, o);
  }

  /**
   * Columns run: message index, type, destination (4), delivery mode, expiration, priority, id,
   * timestamp, correlation id, reply-to (4), type name, redelivered, nine JMSX string columns, the
   * type-code string, one column per entry of propNames, then the body.
   */
  public void retrieveFields(ResultSet rs, String[] propNames) throws SQLException
  {
    if (props == null)
      props = new Hashtable();
    else
      props.clear();
    int rowIndex = 1;
    messageIndex = rs.getInt(rowIndex++);
    messageType = rs.getByte(rowIndex++);
    // readDestination advances only its own copy of the index, so four columns are skipped here by
    // hand.
    JMSDestination = readDestination(rs, rowIndex);
    rowIndex += 4;
    JMSDeliveryMode = rs.getInt(rowIndex++);
    JMSExpiration = rs.getLong(rowIndex++);
    JMSPriority = rs.getInt(rowIndex++);
    id = rs.getString(rowIndex++);
    JMSTimestamp = rs.getLong(rowIndex++);
    JMSCorrelationID = rs.getString(rowIndex++);
    JMSReplyTo = readDestination(rs, rowIndex);
    rowIndex += 4;
    JMSType = rs.getString(rowIndex++);
    JMSRedelivered = rs.getBoolean(rowIndex++);
    retrieveProperty("JMSXUserID", rs.getString(rowIndex++));
    retrieveProperty("JMSXAppID", rs.getString(rowIndex++));
    retrieveProperty("JMSXDeliveryCount", rs.getString(rowIndex++));
    retrieveProperty("JMSXGroupID", rs.getString(rowIndex++));
    retrieveProperty("JMSXGroupSeq", rs.getString(rowIndex++));
    retrieveProperty("JMSXProducerTXID", rs.getString(rowIndex++));
    retrieveProperty("JMSXConsumerTXID", rs.getString(rowIndex++));
    retrieveProperty("JMSXRcvTimestamp", rs.getString(rowIndex++));
    retrieveProperty("JMSXState", rs.getString(rowIndex++));
    // Its nth character gives the type of the nth column in propNames.
    String ids = rs.getString(rowIndex++);
    if (propNames != null)
    {
      for (int i = 0; i < propNames.length; i++)
        retrieveProperty(propNames[i], rs, ids.charAt(i), rowIndex++);
    }
    byte[] b = rs.getBytes(rowIndex++);
    if (b == null || b.length == 0)
      dataSize = 0;
    else
    {
      dataSize = b.length;
      // The body is copied into the existing buffer when it fits; otherwise the returned array
      // itself becomes the buffer, and dataSize equals its length.
      if (buffer != null && b.length <= buffer.length)
	System.arraycopy(b, 0, buffer, 0, dataSize);
      else
	buffer = b;
    }
  }

  /**
   * Used for the fixed JMSX columns: any value is stored as its toString text and a missing one as
   * a VARCHAR NULL.
   */
  void setPropertyField(PreparedStatement ps, int rowIndex, String propName) throws SQLException
  {
    Object value;
    if (props == null)
      value = null;
    else
      value = props.get(propName);
    if (value == null)
      ps.setNull(rowIndex, Types.VARCHAR);
    else
      ps.setString(rowIndex, value.toString());
  }

  /**
   * Binds one user property column and appends one type code to sb, keeping the code string
   * aligned with propNames; for example a true Boolean then a missing name bind 1 and NULL and
   * append Bx.
   */
  void setPropertyField(PreparedStatement ps, int rowIndex, String propName, int propType, StringBuffer sb) throws SQLException
  {
    Object value;
    if (props == null)
      value = null;
    else
      value = props.get(propName);
    if (value == null)
    {
      ps.setNull(rowIndex, propType);
      sb.append('x');
    }
    else
    {
      if (value instanceof Boolean)
	{
	  sb.append('B');
	  if (((Boolean)value).booleanValue())
	    ps.setInt(rowIndex, 1);
	  else
	    ps.setInt(rowIndex, 0);
	}
      else if (value instanceof Byte)
	{
	  sb.append('b');
	  ps.setByte(rowIndex, ((Byte)value).byteValue());
	}
      else if (value instanceof Short)
	{
	  sb.append('s');
	  ps.setShort(rowIndex, ((Short)value).shortValue());
	}
      else if (value instanceof Long)
	{
	  sb.append('l');
	  ps.setLong(rowIndex, ((Long)value).longValue());
	}
      else if (value instanceof Integer)
	{
	  sb.append('I');
	  // Integer values are bound with setLong but still recorded as I, so retrieveProperty reads
	  // them back as Integer.
	  ps.setLong(rowIndex, ((Integer)value).intValue());
	}
      else if (value instanceof Float)
	{
	  sb.append('f');
	  ps.setFloat(rowIndex, ((Float)value).floatValue());
	}
      else if (value instanceof Double)
	{
	  sb.append('d');
	  ps.setDouble(rowIndex, ((Double)value).doubleValue());
	}
      else if (value instanceof String)
	{
	  sb.append('S');
	  ps.setString(rowIndex, (String)value);
	}
      else
      {
	sb.append('S');
	ps.setString(rowIndex, "");
      }
    }
  }

  Dest readDestination(ResultSet rs, int rowIndex) throws SQLException
  {
    String name = rs.getString(rowIndex++);
    int tid = rs.getInt(rowIndex++);
    byte type = rs.getByte(rowIndex++);
    int creationTime = rs.getInt(rowIndex++);
    return Dest.create(type, tid, name, creationTime);
  }

  /**
   * Binds four parameters in name, tid, ttype, creation-time order and returns the index after the
   * last one.
   */
  int setDestination(PreparedStatement ps, Dest dest, int rowIndex) throws SQLException
  {
    if (dest == null)
      {
      ps.setString(rowIndex++, "");
      ps.setInt(rowIndex++, 0);
      ps.setByte(rowIndex++, (byte)-1);
      ps.setInt(rowIndex++, 0);
      }
    else
      {
      ps.setString(rowIndex++, dest.name);
      ps.setInt(rowIndex++, dest.tableid);
      ps.setByte(rowIndex++, dest.ttype);
      ps.setInt(rowIndex++, dest.creationTime);
      }
    return rowIndex;
  }

  public void setFields(PreparedStatement ps, String[] propNames, int[] propTypes, int index) throws SQLException
  {
    // Parameter order must match the column order retrieveFields reads; index becomes the first
    // column.
    ps.clearParameters();
    int rowIndex = 1;
    ps.setInt(rowIndex++, index);
    ps.setByte(rowIndex++, messageType);
    rowIndex = setDestination(ps, JMSDestination, rowIndex);
    ps.setInt(rowIndex++, JMSDeliveryMode);
    // JmsServer.canSetLong chooses between binding longs directly and binding their decimal text.
    if (JmsServer.canSetLong)
      ps.setLong(rowIndex++, JMSExpiration);
    else
      ps.setString(rowIndex++, String.valueOf(JMSExpiration));
    ps.setInt(rowIndex++, JMSPriority);
    ps.setString(rowIndex++, id);
    if (JmsServer.canSetLong)
      ps.setLong(rowIndex++, JMSTimestamp);
    else
      ps.setString(rowIndex++, String.valueOf(JMSTimestamp));
    ps.setString(rowIndex++, JMSCorrelationID);
    rowIndex = setDestination(ps, JMSReplyTo, rowIndex);
    ps.setString(rowIndex++, JMSType);
    ps.setBoolean(rowIndex++, JMSRedelivered);
    setPropertyField(ps, rowIndex++, "JMSXUserID");
    setPropertyField(ps, rowIndex++, "JMSXAppID");
    setPropertyField(ps, rowIndex++, "JMSXDeliveryCount");
    setPropertyField(ps, rowIndex++, "JMSXGroupID");
    setPropertyField(ps, rowIndex++, "JMSXGroupSeq");
    setPropertyField(ps, rowIndex++, "JMSXProducerTXID");
    setPropertyField(ps, rowIndex++, "JMSXConsumerTXID");
    // The JMSXRcvTimestamp slot gets the current time at binding, not the stored property.
    if (JmsServer.canSetLong)
      ps.setLong(rowIndex++, System.currentTimeMillis());
    else
      ps.setString(rowIndex++, String.valueOf(System.currentTimeMillis()));
    setPropertyField(ps, rowIndex++, "JMSXState");
    // Built alongside the user property columns and stored after them as the type-code string
    // retrieveFields later reads.
    StringBuffer identifiers = new StringBuffer();
    if (propNames != null)
    {
      for (int i = 0; i < propNames.length; i++)
        setPropertyField(ps, rowIndex++, propNames[i], propTypes[i], identifiers);
    }
    ps.setString(rowIndex++, identifiers.toString());
    // An empty body is stored as a VARBINARY NULL, which retrieveFields turns back into dataSize
    // 0.
    if (dataSize <= 0)
      {
      ps.setNull(rowIndex++, Types.VARBINARY);
      }
    else
      {
      // Copied to an exact-length array because buffer may be longer than dataSize.
      byte[] data = new byte[dataSize];
      System.arraycopy(buffer, 0, data, 0, dataSize);
      ps.setBytes(rowIndex++, data);
      }
  }

  //Appends a destination to the SQL.
  public void appendDestination(StringBuffer sb, Dest dest,
			      JmsServer server)
  { 
    if (dest == null)
    {
      //Same values as setDestination uses for a missing destination
      appendString(sb, "");
      // Matches what setDestination binds for a missing destination: empty name, tid 0, ttype -1,
      // creation time 0.
      sb.append(",0,-1,0");
      return;
    }
    appendString(sb, dest.name);
    sb.append(',');
    sb.append(dest.tableid);
    sb.append(',');
    sb.append(dest.ttype);
    sb.append(',');
    sb.append(dest.creationTime);
  } 

  public String getProperty(String s)
  {
    return (String)props.get(s);
  }

  /**
   * Wraps the text in single quotes and doubles each inner quote, so it's becomes 'it''s'.
   */
  void appendString(StringBuffer sb, String s)
  { 
    sb.append('\'');
    for (int i = 0; i < s.length(); i++)
    { 
      char c = s.charAt(i);
      sb.append(c);
      if (c == '\'')
	sb.append(c);
    } 
    sb.append('\'');
  } 

  public String getId()
  {
    return id;
  }

  public byte[] getBytes()
  {
    // Always returns a fresh array of exactly dataSize bytes, empty when there is no body.
    byte[] b = new byte[dataSize];
    if (dataSize > 0)
      System.arraycopy(buffer, 0, b, 0, dataSize);
    return b;
  }

  public void setId(String s)
  {
    id = s;
  }

  void onRead()
  {
  }

  void onWrite()
  {
  }

  /**
   * Zero here matches the plain-message case in readServerMessage.
   */
  byte getMessageType()
  {
    return 0;
  }
}
