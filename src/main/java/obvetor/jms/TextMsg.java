package obvetor.jms;

import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 * Implements the TextMessage interface.
 * 
 */
public class TextMsg extends Msg implements TextMessage {
	/**
	 * Is the text message body read-write (false) or read-only (true).
	 */
	boolean readOnly = false;

	/**
	 * The text of the message body.
	 */
	String text = null;

	public TextMsg(SessionBase session, String text) throws JMSException {
		this(session);
		setText(text);
	}

	public TextMsg(SessionBase session) throws JMSException {
		this.session = session;
		messageType = 3;
		clearBody();
	}

	public void reset() throws JMSException {
		readOnly = true;
	}

	public void clearBody() throws JMSException {
		super.clearBody();
		text = null;
		readOnly = false;
	}

	void onRead() {
		readOnly = true;
		if (dataSize <= 0)
			text = null;
		else
			text = new String(buffer, 0, dataSize, StandardCharsets.UTF_8);
	}

	void onWrite() {
		readOnly = false;
		/* a null text is encoded as an empty body */
		buffer = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		dataSize = buffer.length;
	}

	byte getMessageType() {
		return 3;
	}

	public void setText(String text) throws JMSException {
		if (readOnly)
			throw new MessageNotWriteableException("message is read-only");
		this.text = text;
	}

	public String getText() throws JMSException {
		return text;
	}

}
