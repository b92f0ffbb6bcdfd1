package obvetor.jms;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * Implements the StreamMessage interface.
 * 
 */
public class StreamMsg extends DataStreamMsg implements StreamMessage {

	/*
	 * variables for tracking reading of received byte arrays, since they can be
	 * read in several "chunks" from input stream
	 */

	byte[] bytes = null;

	int nOfs = 0;

	int nBytes = 0;

	/**
	 * StreamMessage.
	 */
	public StreamMsg(SessionBase session) throws JMSException {
		super(session);
		messageType = 1;
	}

	/**
	 * Read in an entire object in from the stream and return the data.
	 */
	public Object readObject() throws JMSException {
		if (writeOnly)
			throw new MessageNotReadableException("Message is write-only");

		Object obj;
		try {
			switch (in.readByte()) {
			case 'B':
				obj = new Byte(in.readByte());
				break;

			case 'b':
				obj = new Boolean(in.readBoolean());
				break;

			case 's':
				obj = new Short(in.readShort());
				break;

			case 'c':
				obj = new Character(in.readChar());
				break;

			case 'i':
				obj = new Integer(in.readInt());
				break;

			case 'L':
			case 'l':
				obj = new Long(in.readLong());
				break;

			case 'f':
				obj = new Float(in.readFloat());
				break;

			case 'd':
				obj = new Double(in.readDouble());
				break;

			case 'S':
				obj = in.readUTF();
				break;

			case '[':
				/* read in a byte array with its length as an int, followed by the bytes */
				int len = in.readInt();
				obj = new byte[len];
				in.readFully((byte[]) obj, 0, len);
				break;

			case 'x':
				obj = null;
				break;

			default:
				throw new MessageFormatException("Data corrupted");
			}

		} catch (java.io.EOFException e) {
			throw new javax.jms.MessageEOFException("End of data");
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
		return obj;
	}

	/**
	 * Write a Java object to the message. The class of the object must be Byte,
	 * Boolean, Character, Double, Float, Integer, Long, Short, String or byte[].
	 */
	public void writeObject(Object value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			if (value == null) {
				out.writeByte('x');
			} else if (value instanceof Boolean) {
				out.writeByte('b');
				out.writeBoolean(((Boolean) value).booleanValue());
			} else if (value instanceof Integer) {
				out.writeByte('i');
				out.writeInt(((Integer) value).intValue());
			} else if (value instanceof Short) {
				out.writeByte('s');
				out.writeShort(((Short) value).shortValue());
			} else if (value instanceof Character) {
				out.writeByte('c');
				out.writeChar(((Character) value).charValue());
			} else if (value instanceof Byte) {
				out.writeByte('B');
				out.writeByte(((Byte) value).byteValue());
			} else if (value instanceof Long) {
				out.writeByte('l');
				out.writeLong(((Long) value).longValue());
			} else if (value instanceof Float) {
				out.writeByte('f');
				out.writeFloat(((Float) value).floatValue());
			} else if (value instanceof Double) {
				out.writeByte('d');
				out.writeDouble(((Double) value).doubleValue());
			} else if (value instanceof String) {
				out.writeByte('S');
				out.writeUTF((String) value);
			} else if (value instanceof byte[]) {
				/* write a byte array with its length as an int, followed by the bytes */
				byte[] array = (byte[]) value;
				out.writeByte('[');
				out.writeInt(array.length);
				out.write(array, 0, array.length);
			} else
				throw new MessageFormatException(
						"StreamMessage.writeObject can only "
								+ "be given primitive type objecs.");
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Read a boolean from the stream.
	 */
	public boolean readBoolean() throws JMSException {
		return Utils.getBoolean(readObject());
	}

	/**
	 * Read a byte value from the stream.
	 */
	public byte readByte() throws JMSException {
		return Utils.getByte(readObject());
	}

	/**
	 * Read a short from the stream.
	 */
	public short readShort() throws JMSException {
		return Utils.getShort(readObject());
	}

	/**
	 * Read a Unicode character value from the stream.
	 */
	public char readChar() throws JMSException {
		return Utils.getChar(readObject());
	}

	/**
	 * Read an integer value from the stream.
	 */
	public int readInt() throws JMSException {
		return Utils.getInt(readObject());
	}

	/**
	 * Read a long value from the stream.
	 */
	public long readLong() throws JMSException {
		return Utils.getLong(readObject());
	}

	/**
	 * Read a float value from the stream.
	 */
	public float readFloat() throws JMSException {
		return Utils.getFloat(readObject());
	}

	/**
	 * Read a double from the stream.
	 */
	public double readDouble() throws JMSException {
		return Utils.getDouble(readObject());
	}

	/**
	 * Read in a string from the stream.
	 */
	public String readString() throws JMSException {
		return Utils.getString(readObject());
	}

	/**
	 * Read a byte array from the stream. Only works if an entire byte array
	 * (entire length) needs to be in read. Otherwise, use the two-arg version.
	 */
	public int readBytes(byte[] value) throws JMSException {
		return readBytes(value, 0, value.length);
	}

	/**
	 * Continue reading from the stream into the given array, using the given
	 * offset into the array to start.
	 */
	public int readBytes(byte[] value, int offset, int length)
			throws JMSException {
		/*
		 * if this is the first time into -bytes-, read the byte array in, and
		 * keep it until reading is finished
		 */
		if (nBytes == 0) /* zero signifies first read of -bytes- */
		{
			/* reading unknown number of bytes at unknown offset */
			Object o = readObject();
			if (!(o instanceof byte[]))
				throw new MessageFormatException(
						"Attempt to read field of incorrect type");

			bytes = (byte[]) o;
			nOfs = 0;
			nBytes = bytes.length;
		}

		if (nBytes <= 0)
			return 0; /* someone tried reading empty array, probably */

		int left = nBytes - nOfs;
		if (left == 0) {
			nBytes = 0;
			return -1; /* no more bytes in this field */
		}
		int toGet = length;

		/* compute number of bytes written to the -target- array */
		if ((left == 0) || (left < toGet))
			nBytes = 0;
		else
			left = toGet;

		if (left > 0)
			System.arraycopy(bytes, nOfs, value, offset, left);

		nOfs += left;
		return left;
	}

	/**
	 * Write a boolean to the stream.
	 */
	public void writeBoolean(boolean value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			out.writeByte('b');
			out.writeBoolean(value);
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write a byte value to the stream.
	 */
	public void writeByte(byte value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			out.writeByte('B');
			out.writeByte(value);
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write a short to the stream.
	 */
	public void writeShort(short value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			out.writeByte('s');
			out.writeShort(value);
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write a Unicode character value to the stream.
	 */
	public void writeChar(char value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			out.writeByte('c');
			out.writeChar(value);
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write an int to the stream.
	 */
	public void writeInt(int value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			out.writeByte('i');
			out.writeInt(value);
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write a long to the stream.
	 */
	public void writeLong(long value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			out.writeByte('l');
			out.writeLong(value);
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write a float to the stream.
	 */
	public void writeFloat(float value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			out.writeByte('f');
			out.writeFloat(value);
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write a double to the stream.
	 */
	public void writeDouble(double value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			out.writeByte('d');
			out.writeDouble(value);
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write a string to the stream.
	 */
	public void writeString(String value) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			if (value == null) {
				out.writeByte('x');
			} else {
				out.writeByte('S');
				out.writeUTF(value);
			}
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	/**
	 * Write an array of bytes to the stream. It can later only be read back
	 * wholesale.
	 */
	public void writeBytes(byte[] value) throws JMSException {
		writeBytes(value, 0, value.length);
	}

	/**
	 * Write an array of bytes into the stream, starting with a specific offset
	 * and length.
	 */
	public void writeBytes(byte[] value, int offset, int length)
			throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("Message is read-only");
		try {
			if (value == null) {
				out.writeByte('x');
			} else {
				out.writeByte('[');
				out.writeInt(length);
				out.write(value, offset, length);
			}
		} catch (java.io.IOException e) {
			throw new JMSException(e.toString());
		}
	}

	public byte getMessageType() {
		return 1;
	}
}
