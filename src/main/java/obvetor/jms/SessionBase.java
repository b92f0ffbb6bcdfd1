package obvetor.jms;

import obvetor.jms.client.JmsConnection;
import obvetor.jms.client.JmsConsumer;

import java.io.Serializable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * All Session objects are constructed on top of this class.
 * 
 */
public abstract class SessionBase implements Session, Runnable {
	/** Is this session transacted? */
	boolean isTransacted = false;

	/** Connection this session is built on top of */
	protected JmsConnection con;

	/*
	 * The acknowledgement mode for this session
	 */
	int ackmode;

	/**
	 * The list of unacknowledged messages (only used by transacted and
	 * client-acknowledge sessions)
	 */
	SessionMsglist msglist = null;

	/**
	 * The list of messages to be sent if this session is transacted.
	 */
	Vector sendList = null;

	/** Has this session been closed? */
	protected boolean bClosed = false;

	/** Collection of consumers associated with this session */
	Vector consumers = new Vector();

	/**
	 * Store the MessageListener provided by the client (if any)
	 */
	public MessageListener listener = null;

	/**
	 * Maximum number of attempts to deliver a message to a MessageListener
	 * before giving up
	 */
	int maxRetries = 1;

	/**
	 * Number of delivery attempts in AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE
	 * modes
	 */
	final static int MAX_MESSAGE_REDELIVERIES = 5;

	/**
	 * Each item in the list of messages to be acked is of this class
	 */
	private class SessionMsglist {
		SessionMsglist next, prev;

		Msg msg;

		JmsConsumer consumer;

		/** Create an empty SessionMsglist */
		public SessionMsglist() {
			msg = null;
			consumer = null;
			next = this;
			prev = this;
		}

		/** Create a new SessionMsglist */
		public SessionMsglist(Msg msg, JmsConsumer consumer) {
			this.msg = msg;
			this.consumer = consumer;
		}

		/** Add an item to the end of the list */
		synchronized void insertBefore(SessionMsglist newprev) {
			newprev.next = this;
			newprev.prev = prev;
			prev.next = newprev;
			prev = newprev;
		}

		/** Remove all items from the list */
		synchronized SessionMsglist removeAll() {
			SessionMsglist currentnext = next;
			SessionMsglist oldlist;

			if (currentnext == this)
				oldlist = null;
			else {
				prev.next = null;
				next = this;
				prev = this;
				oldlist = currentnext;
			}
			return oldlist;
		}

		/** Is the list empty? */
		boolean isEmpty() {
			return (next == this);
		}

		/** Remove the next Msg from the list */
		synchronized SessionMsglist removeNext() {
			SessionMsglist currentnext = next;
			SessionMsglist rc;

			if (currentnext == this) {
				rc = null;
			} else {
				next = currentnext.next;
				next.prev = this;
				rc = currentnext;
			}
			return rc;
		}
	}

	/**
	 * Constructor - a session can be constructed on top of any connection
	 */
	public SessionBase(JmsConnection con, boolean isTransacted, int ackmode) {
		this.con = con;
		this.isTransacted = isTransacted;
		this.ackmode = ackmode;

		if (this.isTransacted)
			sendList = new Vector(); // list of messages to be sent

		if ((this.isTransacted == true) || (ackmode == Session.CLIENT_ACKNOWLEDGE)) {
			msglist = new SessionMsglist(); // list of messages to be ack'ed
			this.maxRetries = 1;
		} else {
			/*
			 * when either AUTO_ACKNOWLEDGE or DUP_OK_ACKNOWLEDGE modes apply, a
			 * message should be delivered several times if it is not
			 * acknowledged
			 */
			this.maxRetries = MAX_MESSAGE_REDELIVERIES;
		}
	}

	/**
	 * Create a message used for sending bytes.
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		return (BytesMessage) new BytesMsg(this);
	}

	/**
	 * Create a message used for sending key/value pairs.
	 */
	public MapMessage createMapMessage() throws JMSException {
		return (MapMessage) new MapMsg(this);
	}

	/**
	 * Create a simple message used for messages that just contain header
	 * information.
	 */
	public Message createMessage() throws JMSException {
		return (Message) new Msg();
	}

	/**
	 * Create an object message.
	 */
	public ObjectMessage createObjectMessage() throws JMSException {
		return (ObjectMessage) new ObjectMsg(this);
	}

	/**
	 * Create an object message, containing a specified object.
	 */
	public ObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		return (ObjectMessage) new ObjectMsg(this, object);
	}

	/**
	 * Create a message used for sending Java primitives.
	 */
	public StreamMessage createStreamMessage() throws JMSException {
		return (StreamMessage) new StreamMsg(this);
	}

	/**
	 * Create a simple message used for sending textual information.
	 */
	public TextMessage createTextMessage() throws JMSException {
		return (TextMessage) new TextMsg(this);
	}

	/**
	 * Create a message containing the specified text, used for sending textual
	 * information.
	 */
	public TextMessage createTextMessage(String text) throws JMSException {
		return (TextMessage) new TextMsg(this, text);
	}

	/**
	 * Was this session transacted?
	 */
	public boolean getTransacted() throws JMSException {
		return isTransacted;
	}

	/**
	 * The acknowledgement mode this session was created with.
	 */
	public int getAcknowledgeMode() throws JMSException {
		return ackmode;
	}

	/**
	 * Send a message, or keep it until commit if this session is transacted.
	 * 
	 * @param msg
	 *            message to be sent
	 */
	public void sendMessage(Msg msg) throws JMSException {
		if (isTransacted)
			sendList.addElement(msg);
		else
			con.sendMessage(msg, -1);
	}

	/**
	 * Commit any messages that have been sent, and acknowledge any read.
	 * Throws IllegalStateException if session is not transacted
	 */
	public void commit() throws JMSException {
		if (!isTransacted)
			throw new javax.jms.IllegalStateException("Session is not transacted");

		if (sendList != null) {
			Msg msg;
			/* remove messages from list to be sent */
			while (sendList.size() > 0) {
				msg = null;
				synchronized (sendList) {
					try {
						msg = (Msg) sendList.elementAt(0);
						sendList.remove(0);
					} catch (Exception e) {
						break;
					}
				}
				con.sendMessage(msg, -1);
			}
		}

		/* acknowledge all messages recieved in this session */
		ackMessageList();
	}

	/**
	 * Roll back any messages that have been sent, and redeliver any read.
	 * Throws IllegalStateException if session is not transacted
	 */
	public void rollback() throws JMSException {
		if (!isTransacted)
			throw new javax.jms.IllegalStateException("Session is not transacted");

		if (sendList != null)
			sendList.removeAllElements();
		recover();
	}

	/**
	 * Close this session.
	 */
	public void close() throws JMSException {
		while (consumers.isEmpty() == false) {
			JmsConsumer consumer = null;
			try {
				consumer = (JmsConsumer) consumers.elementAt(0);
			} catch (Exception e) /* eat exception */
			{
				return;
			}
			consumer.close(); /* this will remove it from the consumers vector */
		}
		bClosed = true;
	}

	/**
	 * Stop message delivery in this session, resend all messages and restart
	 * delivery.
	 */
	public void recover() throws JMSException {
		if (msglist == null)
			return; // no messages

		SessionMsglist nextmsg;
		SessionMsglist mlist = msglist.removeAll();
		/* Recover these messages */
		while (mlist != null) {
			nextmsg = mlist.next;
			mlist.msg.JMSRedelivered = true;
			mlist.msg.onRead();
			mlist.consumer.onMessage(mlist.msg);
			mlist = nextmsg;
		}
	}

	/**
	 * Return the session's distinguished message listener (optional)
	 */
	public MessageListener getMessageListener() throws JMSException {
		return listener;
	}

	/**
	 * Set the session's distinguished message listener (optional)
	 */
	public void setMessageListener(MessageListener listener)
			throws JMSException {
		this.listener = listener;
	}

	/**
	 * Session.run() currently does nothing
	 */
	public void run() {
	}

	/**
	 * Get the connection being used by a session.
	 */
	public JmsConnection getConnection() {
		return con;
	}

	/**
	 * This is the default processing that is done when a message is received..
	 * This actually provides no means of manipulating the message before it is
	 * actually delivered to the MessageListener
	 */
	public void onMessage(Msg msg, JmsConsumer consumer) throws JMSException {
		/*
		 * Consumers working in browse mode don't acknowledge any messages that
		 * this Session rec'd
		 */
		if (consumer.browseOnly)
			return;

		if ((isTransacted) || (ackmode == Session.CLIENT_ACKNOWLEDGE)) {
			/* client-ack and transacted sessions handled at client-accepting side */
			msglist.insertBefore(new SessionMsglist(msg, consumer));
		} else {
			con.sendAck(msg);
		}
	}

	/**
	 * MsgListener session calls this when the client performs msg.ack()
	 */
	public void ack() throws JMSException {
		if (con.isStopping())
			throw new javax.jms.IllegalStateException("The connection is closed");

		if ((isTransacted) || (ackmode != Session.CLIENT_ACKNOWLEDGE))
			return; /* other sessions are acknowledged on receipt or commit */

		/* acknowledge all messages received in this session */
		ackMessageList();
	}

	/**
	 * Adds a consumer to this session.
	 */
	public void addConsumer(JmsConsumer consumer) {
		consumers.addElement(consumer);
	}

	/**
	 * Removes a consumer from this session.
	 */
	public void removeConsumer(JmsConsumer consumer) {
		consumers.remove(consumer);
	}

	/**
	 * Attempts, up to maxRetries attempts, to deliver a message to a
	 * MessageListener
	 * 
	 * @param listener
	 *            MessageListener destination of message
	 * @param msg
	 *            message to be delivered
	 */
	public void deliverMessage(MessageListener listener, Msg msg) {
		int attempts = 0;
		while (attempts < maxRetries) {
			try {
				listener.onMessage(msg);
				break;
			} catch (RuntimeException re) {
				/* mark the message as redelivered and try again */
				re.printStackTrace();
				msg.JMSRedelivered = true;
				++attempts;
			}
		}
		/*
		 * If the message can't be delivered after that, it is dropped.
		 */
	}

	void ackMessageList() throws JMSException {
		if (msglist == null)
			return;
		while (!msglist.isEmpty()) {
			SessionMsglist sml = msglist.removeNext();
			if (sml != null) {
				con.sendAck(sml.msg);
			}
		}
	}
}
