/*
 * Stores a Serializable as Java-serialized bytes in the inherited buffer and dataSize. setObject
 * serializes the object at once, and getObject deserializes a new copy on each call. A readOnly
 * field declared here hides the one in Msg; reset and onRead set it, while clearBody and onWrite
 * clear it.
 */
package obvetor.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

/**
 * Implements the ObjectMessage interface.
 * 
 */
public class ObjectMsg extends Msg implements ObjectMessage {
	/**
	 * Is the object message body read-write (false) or read-only (true)?
	 */
	boolean readOnly = false;

	public ObjectMsg(SessionBase session, Serializable object)
			throws JMSException {
		this(session);
		setObject(object);
	}

	public ObjectMsg(SessionBase session) throws JMSException {
		this.session = session;
		// Type code 4 matches getMessageType.
		messageType = 4;
		clearBody();
	}

	public void reset() throws JMSException {
		readOnly = true;
	}

	public void clearBody() throws JMSException {
		super.clearBody();
		dataSize = 0;
		readOnly = false;
	}

	void onRead() {
		readOnly = true;
	}

	void onWrite() {
		readOnly = false;
	}

	byte getMessageType() {
		return 4;
	}

	public void setObject(Serializable object) throws JMSException {
		// This checks this class's own body flag, not the property flag in Msg.
		if (readOnly)
			throw new MessageNotWriteableException("message is read-only");
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			oos.flush();
			buffer = bos.toByteArray();
			dataSize = buffer.length;
		} catch (IOException ioe) {
			throw new JMSException(ioe.toString());
		}
	}

	public Serializable getObject() throws JMSException {
		// dataSize is 0 only after clearBody; setObject(null) still writes a non-empty stream,
		// which reads back as null.
		if (dataSize <= 0)
			return null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer, 0,
					dataSize);
			ObjectInputStream ois = new ObjectInputStream(bis);
			Serializable obj = (Serializable) ois.readObject();
			return obj;
		} catch (Exception ioe) {
			throw new JMSException(ioe.toString());
		}
	}
}
