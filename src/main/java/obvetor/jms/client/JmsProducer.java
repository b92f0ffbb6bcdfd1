/*
 * Base for message senders bound to a session: it holds the delivery mode, priority and time to
 * live used when a send call omits them, stamps each message's destination, delivery mode,
 * priority, timestamp and expiration, and then passes it to session.sendMessage. Every send
 * overload funnels into sendMessage, and the forms without a destination use getDestination(),
 * which a subclass supplies. Disabling message IDs or timestamps is accepted but ignored, and
 * those getters always report false.
 */
package obvetor.jms.client;

import obvetor.jms.Dest;
import obvetor.jms.Msg;
import obvetor.jms.SessionBase;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public abstract class JmsProducer implements MessageProducer {
    SessionBase session;
    /**
     * 86,400,000 ms, used as the time to live until setTimeToLive is called.
     */
    static final long DEFAULT_TIME_TO_LIVE = 1000 * 60 * 60 * 24;   // 1 day
    /**
     * 432,000,000 ms, the expiration span given to type 1 messages sent with a time to live of 0;
     * the int product fits without overflow.
     */
    static final long TOPIC_MAX_EXPIRATION = 1000 * 60 * 60 * 24 * 5;   // 5 days
    protected int deliveryMode = DeliveryMode.PERSISTENT;
    protected int priority = 3;
    protected long timeToLive = DEFAULT_TIME_TO_LIVE;

    JmsProducer(SessionBase session) {
        this.session = session;
    }

    // UNSUPPORTED
    public void setDisableMessageID(boolean disableMessageID) throws JMSException {}

    public boolean getDisableMessageID() throws JMSException {
        return false;
    }

    // UNSUPPORTED
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws
            JMSException {}

    public boolean getDisableMessageTimestamp() throws JMSException {
        return false;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        // Stored as given with no range check; it reaches msg.setJMSDeliveryMode on the next send
        // that does not pass its own mode.
        this.deliveryMode = deliveryMode;
    }

    public int getDeliveryMode() throws JMSException {
        return deliveryMode;
    }

    public void setPriority(int priority) throws JMSException {
        this.priority = priority;
    }

    public int getPriority() throws JMSException {
        return priority;
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        this.timeToLive = timeToLive;
    }

    public long getTimeToLive() throws JMSException {
        return timeToLive;
    }

    public void close() throws JMSException {
    }

    /**
     * The shorter overloads fill in this producer's destination and its current defaults. The
     * destination's own type (dest.ttype) tells queue from topic.
     */
    public void send(Message msg) throws JMSException {
        send(getDestination(), msg, deliveryMode, priority, timeToLive);
    }

    public void send(Message msg, int deliveryMode, int priority,
                     long timeToLive) throws JMSException {
        send(getDestination(), msg, deliveryMode, priority, timeToLive);
    }

    public void send(Destination dest, Message msg) throws JMSException {
        send(dest, msg, deliveryMode, priority, timeToLive);
    }

    public void send(Destination dest, Message msg, int deliveryMode,
                     int priority, long timeToLive) throws JMSException {
        // The casts require this package's Dest and Msg types; a Destination or Message of another
        // implementation fails with ClassCastException.
        sendMessage((Dest) dest, (Msg) msg, deliveryMode, priority,
                    timeToLive);
    }

    protected void sendMessage(Dest dest, Msg msg, int deliveryMode,
                               int priority, long timeToLive) throws JMSException {
        msg.JMSDestination = dest;
        msg.setJMSDeliveryMode(deliveryMode);
        msg.setJMSPriority(priority);

        // Expiration is derived from the send time: with timeToLive 60000 and ct 1,000,000 it is
        // 1,060,000, and a negative time to live gives an expiration already in the past.
        long ct = System.currentTimeMillis();
        msg.setJMSTimestamp(ct);
        if (timeToLive == 0) {
            // topic messages without a time to live still expire eventually
            if (dest.ttype == 1)
                msg.setJMSExpiration(ct + TOPIC_MAX_EXPIRATION);
            else
                msg.setJMSExpiration(0);
        }
        else
            msg.setJMSExpiration(ct + timeToLive);
        // The message reaches the session only after all header fields above are set.
        session.sendMessage(msg);
    }
}
