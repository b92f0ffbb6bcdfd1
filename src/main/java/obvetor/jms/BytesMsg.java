/*
 * Gives a JMS bytes message typed read and write calls over the growable byte buffer kept by
 * DataStreamMsg. Writes go through the inherited DataOutputStream out and are refused once the
 * message is read-only. Reads go through the DataInputStream in and are refused while the message
 * is write-only. A written body therefore has to be switched to reading by reset or onRead before
 * it can be read. Values use the DataInput and DataOutput encodings: big-endian numbers and
 * length-prefixed modified UTF-8 strings.
 */
package obvetor.jms;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class BytesMsg extends DataStreamMsg implements BytesMessage {

    /**
     * The super constructor already runs clearBody, so a new message is empty, write-only and
     * backed by a 256-byte buffer.
     */
    public BytesMsg(SessionBase session) throws JMSException {
	super(session);
	messageType = 5;
    }

    public long getBodyLength() throws JMSException {
	// While writing, size is the buffer's capacity rather than the count of bytes written, which
	// is why the length is refused until reset trims size to index.
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	// The body as read spans size bytes of localbuffer.
	return size;
    }

    public boolean readBoolean() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    // DataInputStream reads one byte and treats any nonzero value as true, so 0x02 reads as
	    // true.
	    return in.readBoolean();
	} catch (EOFException eof) {
	    // DataReader returns -1 past size, and DataInputStream turns that into EOFException;
	    // mapping it to MessageEOFException lets callers tell the end of the body apart from other
	    // failures.
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    // Only the text of e, taken from toString, is carried in the JMSException; the IOException
	    // itself is not attached.
	    throw new JMSException(e.toString());
	}
    }

    public byte readByte() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    return in.readByte();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public int readUnsignedByte() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    // For example, the byte 0xF0 reads as 240 here but as -16 through readByte.
	    return in.readUnsignedByte();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public short readShort() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    // Two bytes read big-endian: 0xFF 0xFE gives -2 here and 65534 through readUnsignedShort.
	    return in.readShort();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public int readUnsignedShort() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    return in.readUnsignedShort();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public char readChar() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    // Two bytes read big-endian as one UTF-16 unit; for example, 0x00 0x41 gives 'A'.
	    return in.readChar();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public int readInt() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    // With only 2 bytes left, DataInputStream still consumes both before it meets the end, so
	    // after the MessageEOFException index sits at size and those bytes cannot be read again.
	    return in.readInt();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public long readLong() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    return in.readLong();
	} catch (EOFException eof) { 
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public float readFloat() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    return in.readFloat();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public double readDouble() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    return in.readDouble();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public String readUTF() throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    // Reads a 2-byte length and then that many bytes of modified UTF-8. A length reaching past
	    // the end raises EOFException. Malformed bytes raise UTFDataFormatException, which falls
	    // into the generic JMSException branch.
	    return in.readUTF();
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");}
	catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public int readBytes(byte[] value) throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    // At the end of the body InputStream.read returns -1 instead of throwing. Otherwise it
	    // returns the number of bytes copied: with 10 bytes left and a 16-byte array the call
	    // gives 10, and the next call gives -1.
	    return in.read(value);
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}        
    }

    public int readBytes(byte[] value, int length) throws JMSException {
	if (writeOnly)
	    throw new MessageNotReadableException("Message is write-only");
	
	try {
	    // Copies at most length bytes to the start of value; a length larger than value.length
	    // raises an unchecked IndexOutOfBoundsException, which passes through unconverted.
	    return in.read(value, 0, length);
	} catch (EOFException eof) {
	    throw new MessageEOFException("End of data");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}        
    }

    public void writeBoolean(boolean value) throws JMSException {
	// readOnly is set by reset and onRead and cleared only by clearBody, so a received or reset
	// message has to be cleared before it can be written again.
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	try {
	    // Written as a single byte, 1 for true or 0 for false.
	    out.writeBoolean(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeByte(byte value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	try {
	    out.writeByte(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeShort(short value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	try {
	    out.writeShort(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeChar(char value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	try {
	    out.writeChar(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeInt(int value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	try {
	    // Four bytes big-endian, so 258 becomes 00 00 01 02; each byte goes through
	    // DataCollector.write, which grows the buffer when index reaches size.
	    out.writeInt(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeLong(long value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	try {
	    out.writeLong(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeFloat(float value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	try {
	    out.writeFloat(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeDouble(double value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	try {
	    out.writeDouble(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeUTF(String value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	
	// Checked before the try so that the NullPointerException reaches the caller as it is rather
	// than as a JMSException.
	if (value == null)
	    throw new java.lang.NullPointerException();
	
	try {
	    // If the modified UTF-8 form of a string exceeds 65535 bytes, DataOutputStream throws
	    // UTFDataFormatException, which is reported here as a JMSException.
	    out.writeUTF(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}        
    }

    public void writeBytes(byte[] value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	
	try {
	    // Raw bytes with no length prefix, so a reader has to know the count, for example to pass
	    // it to readBytes(value, length).
	    out.write(value);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	
	try {
	    // The range is checked against value by the output stream, and a bad offset or length
	    // raises an unchecked IndexOutOfBoundsException.
	    out.write(value, offset, length);
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}
    }

    public void writeObject(Object value) throws JMSException {
	if (readOnly)
	    throw new MessageNotWriteableException("Message is read-only");
	
	// As in writeUTF, the check sits outside the try so the NullPointerException is not wrapped.
	if (value == null)
	    throw new NullPointerException();
	
	try {
	    // Each accepted type is written in its own primitive encoding with no type tag, so the
	    // reader must know the order and the types. Any other type ends in
	    // MessageFormatException.
	    if (value instanceof Integer) {
		out.writeInt(((Integer) value).intValue());
	    } else if (value instanceof Short) {
		out.writeShort(((Short) value).shortValue());
	    } else if (value instanceof Byte) {
		out.writeByte(((Byte) value).byteValue());
	    } else if (value instanceof Long) {
		out.writeLong(((Long) value).longValue());
	    } else if (value instanceof Float) {
		out.writeFloat(((Float) value).floatValue());
	    } else if (value instanceof Double) {
		out.writeDouble(((Double) value).doubleValue());
	    } else if (value instanceof String) {
		out.writeUTF((String) value);
	    } else if (value instanceof Boolean) {
		out.writeBoolean(((Boolean) value).booleanValue());
	    } else if (value instanceof Character) {
		out.writeChar(((Character) value).charValue());
	    } else if (value instanceof byte[]) {
		// Like writeBytes, the array is written with no length, so on reading its end cannot be
		// found unless the count is known.
		out.write((byte[]) value);
	    } else
		throw new MessageFormatException("BytesMessage.writeObject can only be given primitive type objecs.");
	} catch (java.io.IOException e) {
	    throw new JMSException(e.toString());
	}        
    }

    byte
    getMessageType() {
	// Returns the same value the constructor stores in messageType.
	return 5;
    }
}
