package obvetor.jms;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

/**
 * The map body lives in a Hashtable while in memory; onWrite and onRead move it to and from
 * buffer.
 */
public class MapMsg extends Msg implements MapMessage,java.io.Serializable
{
  boolean readOnly = false;
  java.util.Hashtable map = new java.util.Hashtable();
  /**
   * Hashtable rejects null values with NullPointerException. A null passed to setString, setBytes
   * or setObject is therefore stored as this shared marker, compared by identity, and turned back
   * into null by get. The name still counts for itemExists and getMapNames.
   */
  static Object nullObj = new Object();
  
  /**
   * Session and type are set before clearBody, which also puts the body in write mode.
   */
  public MapMsg(SessionBase ase) throws JMSException
  {
    super.session = ase;
    this.messageType=2;
    clearBody();
  }
  
  /**
   * Returns null both for an absent name and for one set to null.
   */
  Object get(String n)
  {
    Object o = map.get(n);
    if (o == nullObj) o=null;
    return o;
  }
  
  public boolean getBoolean(String name) throws JMSException
  {
    return Utils.getBoolean(get(name));
  }
  
  public byte getByte(String name) throws JMSException
  {
    return Utils.getByte(get(name));
  }
  
  public short getShort(String name) throws JMSException
  {
    return Utils.getShort(get(name));
  }
  
  public char getChar(String name) throws JMSException
  {
    return Utils.getChar(get(name));
  }
  
  public int getInt(String name) throws JMSException
  {
    return Utils.getInt(get(name));
  }
  
  public long getLong(String name) throws JMSException
  {
    return Utils.getLong(get(name));
  }
  
  public float getFloat(String name) throws JMSException
  {
    return Utils.getFloat(get(name));
  }
  
  public double getDouble(String name) throws JMSException
  {
    return Utils.getDouble(get(name));
  }
  
  public String getString(String name) throws JMSException
  {
    return Utils.getString(get(name));
  }
  
  public byte[] getBytes(String name) throws JMSException
  {
    // The stored array itself is returned, not a copy, so changes by the caller reach the message.
    Object o = get(name);
    if (o == null) return null;
    if (o instanceof byte[]) return (byte[])o;
    throw new javax.jms.MessageFormatException("Wrong type");
  }
  
  /** 
    * Returns the Java object value with the given name.
    * <P>This method can be used to return, in objectified format, an object in the Java programming language ("Java object") that has been stored in the Map with the equivalent setObject method call, or its equivalent primitive set<type> method.
    * <P>Note that byte values are returned as byte[], not Byte[].
    *
    * @param name the name of the Java object
    * @return the Java object value with the given name, in objectified format (for example, if the object was set as an int, an Integer is returned)
    * @exception JMSException if a JMS error occurs
    */
  public Object getObject(String name) throws JMSException
  {
    return get(name);
  }

  /** 
    * Returns an enumeration of the Map message's names.
    *
    * @return an enumeration of all the names in this Map message.
    * @exception JMSException if a JMS error occurs
    */
  public Enumeration getMapNames() throws JMSException
  {
    // Includes names set to null. Hashtable gives no defined order.
    return map.keys();
  }

  /** 
    * Sets a boolean value into the Map message.
    *
    * @param name the name of the boolean
    * @param value the boolean value to set in the Map message
    * @exception JMSException if a JMS error occurs
    * @exception MessageNotWriteableException if the message is in read-only mode
    */
  public void setBoolean(String name, boolean value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    // A null name makes Hashtable.put throw NullPointerException. Each set replaces any earlier
    // value under the name, whatever its type.
    map.put(name, new Boolean(value));
  }

  /** 
   * Sets a byte value into the Map message.
   *
   * @param name the name of the byte
   * @param value the byte value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setByte(String name, byte value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    map.put(name, new Byte(value));
  }

  /** 
   * Sets a short value into the Map message.
   *
   * @param name the name of the short
   * @param value the short value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setShort(String name, short value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    map.put(name, new Short(value));
  }

  /** 
   * Sets a Unicode character value into the Map message.
   *
   * @param name the name of the Unicode character
   * @param value the Unicode character value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setChar(String name, char value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    map.put(name, new Character(value));
  }
  
  /** 
   * Sets an int value into the Map message.
   *
   * @param name the name of the int
   * @param value the int value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setInt(String name, int value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    map.put(name, new Integer(value));
  }

  /** 
   * Sets a long value into the Map message.
   *
   * @param name the name of the long
   * @param value the long value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setLong(String name, long value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    map.put(name, new Long(value));
  }

  /** 
   * Sets a float value into the Map message.
   *
   * @param name the name of the float
   * @param value the float value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setFloat(String name, float value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    map.put(name, new Float(value));
  }

  /** 
   * Sets a double value into the Map message.
   *
   * @param name the name of the double
   * @param value the double value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setDouble(String name, double value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    map.put(name, new Double(value));
  }

  /** 
   * Sets a String value into the Map message.
   *
   * @param name the name of the String
   * @param value the String value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setString(String name, String value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    if (value == null)
    {
      map.put(name, nullObj);
      return;
    }
    
    map.put(name, value);
  }

  /** 
   * Sets a byte array value into the Map message.
   *
   * @param name the name of the byte array
   * @param value the byte array value to set in the Map message. The array is copied so the value for name will not be altered by future modifications.
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setBytes(String name, byte[] value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    if (value == null)
    {
      map.put(name, nullObj);
      return;
    }
    
    // Copied so that later changes to the caller's array do not alter the stored value.
    byte[] b = new byte[value.length];
    System.arraycopy(value,0,b,0,value.length);
    
    map.put(name, b);
  }

  /** 
   * Sets a portion of the byte array value into the Map message.
   *
   * @param name the name of the byte array
   * @param value the byte array value to set in the Map message.
   * @param offset the initial offset within the byte array
   * @param length the number of bytes to use
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   */
  public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    if (value == null) 
    {
      map.put(name, nullObj);
      return;
    }
    
    // A negative length throws NegativeArraySizeException, and an offset and length reaching past
    // the array make arraycopy throw IndexOutOfBoundsException. Example: a 10-byte array with
    // offset 4 and length 6 stores bytes 4 to 9.
    byte[] b = new byte[length];
    System.arraycopy(value,offset,b,0,length);
    
    map.put(name, b);
  }

  /**
   *  Sets a Java object value into the Map message.
   *
   * <P>The <CODE>setObject </CODE> method is the equivalent of
   * <CODE>Map.put</CODE>, when that method is given types Boolean, Byte, Short, Integer, Long, Float, Double, String, or byte[].
   *
   * @param name the name of the Java object
   * @param value the Java object value to set in the Map message
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read-only mode
   * @exception MessageFormatException if the object is of an unsupported type
   */
  public void setObject(String name, Object value) throws JMSException
  { 
    if (readOnly) throw new javax.jms.MessageNotWriteableException("message is read-only");
    if (value == null)
    {
      map.put(name, nullObj);
      return;
    }
  
    // Character is not in this list, so setObject refuses a value that setChar would store.
    if ((value instanceof Boolean) ||
        (value instanceof Byte) ||
        (value instanceof Short) ||
        (value instanceof Integer) ||
        (value instanceof Long) ||
        (value instanceof Float) ||
        (value instanceof Double) ||
        (value instanceof String) ||
        (value instanceof byte[]))
    {
      // Stored as given, so a byte[] here is not copied, unlike in setBytes.
      map.put(name, value);
    }
    else
    {
      throw new MessageFormatException("Wrong type");
    }
  }

  /**
   * Indicates whether an item exists in this MapMessage.
   *
   * @param name The name of the item to test.
   * @return True if the items was found; false if it does not exist.
   */
  public boolean itemExists(String name) throws JMSException
  {
    return map.containsKey(name);
  }
  
  /**
   * Puts the message body in read-only mode.
   */
  public void reset() throws JMSException
  {
    // Only the flag changes; the map and buffer are left as they are.
    readOnly=true;
  }
  
  /**
   * Clears out the message body. All other values remain. This message body is in write mode after this call.
   */
  public void clearBody() throws JMSException
  {
    super.clearBody();
    map.clear();
    readOnly=false;
  }

  /**
   * Parses the layout onWrite produces: an int entry count, then for each entry a UTF name, a
   * one-byte type tag and the value. Entries are added to the current map, which is not cleared
   * first, and the body becomes read-only.
   */
  void onRead()
  {
    readOnly=true;
    try
    {
      DataInputStream inStream = new DataInputStream(new java.io.ByteArrayInputStream(buffer,0,dataSize));
      int count = inStream.readInt();
      for (int i=0; i<count; ++i)
      {
        String name = inStream.readUTF();
        Object value = null;
        
        int ch = inStream.readByte();
        switch (ch)
        {
          case 'b': value = new Boolean(inStream.readBoolean()); break;
          case 'B': value = new Byte(inStream.readByte()); break;
          case 's': value = new Short(inStream.readShort()); break;
          case 'c': value = new Character(inStream.readChar()); break;
          case 'i': value = new Integer(inStream.readInt()); break;
          case 'l': value = new Long(inStream.readLong()); break;
          case 'f': value = new Float(inStream.readFloat()); break;
          case 'd': value = new Double(inStream.readDouble()); break;
          case 'S': value = inStream.readUTF(); break;
          case '[':
          {
            int len = inStream.readInt();
            // A negative length, or one larger than the bytes left, is rejected before allocating,
            // so a corrupt prefix cannot force a huge array. Example: with 12 bytes remaining, a
            // length of 40 throws.
            if (len < 0 || len > inStream.available())
              throw new IOException("Invalid byte array length: " + len);
            byte[] b = new byte[len]; inStream.readFully(b, 0, len);
            value = b;
            break;
          }
          // Stores the marker, so the name exists with a null value. This is the last case, so no
          // break is needed.
          case 'x': value = nullObj; 
        }
        
        // A tag outside the list leaves value null, so no entry is stored for that name.
        if (value != null)
          map.put(name, value);
      }
 
      inStream.close();
    }
    catch (IOException ise)
    {
      // Parse errors are printed and swallowed, such as an EOFException from a short buffer.
      // Entries read before the failure stay in the map.
      ise.printStackTrace();
    }
  }
  
  /**
   * Serializes the map into buffer in the layout onRead parses, and puts the body back in write
   * mode.
   */
  void onWrite()
  {
    readOnly=false;
    try 
    {
      java.io.ByteArrayOutputStream bOutput = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream outStream = new java.io.DataOutputStream(bOutput);
      
      // Each key below writes exactly one entry, so this count matches what onRead loops over.
      outStream.writeInt(map.size());
      for (Enumeration e = map.keys(); e.hasMoreElements();)
      {
        String name = (String)e.nextElement();
        // writeUTF throws UTFDataFormatException for a name over 65535 encoded bytes. The failure
        // is printed below, and buffer keeps its previous contents.
        outStream.writeUTF(name);
        Object value = map.get(name);
        if (value == nullObj)
          outStream.writeByte('x');
        else if (value instanceof Boolean)
        {
          outStream.writeByte('b');
          outStream.writeBoolean(((Boolean)value).booleanValue());
        }
        else if (value instanceof Byte)
        {
          outStream.writeByte('B');
          outStream.writeByte(((Byte)value).byteValue());
        }
        else if (value instanceof Short)
        {
          outStream.writeByte('s');
          outStream.writeShort(((Short)value).shortValue());
        }
        else if (value instanceof Character)
        {
          outStream.writeByte('c');
          outStream.writeChar(((Character)value).charValue());
        }
        else if (value instanceof Integer)
        {
          outStream.writeByte('i');
          outStream.writeInt(((Integer)value).intValue());
        }
        else if (value instanceof Long)
        {
          outStream.writeByte('l');
          outStream.writeLong(((Long)value).longValue());
        }
        else if (value instanceof Float)
        {
          outStream.writeByte('f');
          outStream.writeFloat(((Float)value).floatValue());
        }
        else if (value instanceof Double)
        {
          outStream.writeByte('d');
          outStream.writeDouble(((Double)value).doubleValue());
        }
        else if (value instanceof String)
        {
          outStream.writeByte('S');
          outStream.writeUTF((String)value);
        }
        else if (value instanceof byte[])
        {
          outStream.writeByte('[');
          byte b[] = (byte[])value;
          // This length prefix is what onRead checks against the remaining bytes.
          outStream.writeInt(b.length);
          outStream.write(b,0,b.length);
        }
        else
          outStream.writeByte('x');
      }
      
      outStream.flush();
      // buffer and dataSize are replaced together, and only after every entry was written.
      buffer = bOutput.toByteArray();
      dataSize = buffer.length;
    } 
    catch (IOException ise)
    {
      ise.printStackTrace();
    }
  }

  /**
   * Same value as the messageType set in the constructor.
   */
  byte getMessageType() { return 2; }
}
