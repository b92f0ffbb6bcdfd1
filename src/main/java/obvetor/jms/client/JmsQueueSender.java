/*
 * Implements the JMS QueueSender interface on top of JmsProducer. The sender keeps the queue it
 * was made for, reports that queue as both its queue and its destination, and passes every send to
 * the producer's sendMessage.
 */
package obvetor.jms.client;

import obvetor.jms.Msg;
import obvetor.jms.SessionBase;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class JmsQueueSender extends JmsProducer implements QueueSender {
    JmsQueue queue;

    public JmsQueueSender(JmsQueue queue, SessionBase session) {
        super(session);
        this.queue = queue;
    }

    public Queue getQueue() throws JMSException {
        return queue;
    }

    public Destination getDestination() throws JMSException {
        return queue;
    }

    /**
     * The shorter overloads fill in this sender's queue and its current defaults. All of them
     * end in the five-argument form.
     */
    public void send(Message msg) throws JMSException {
        send(queue, msg, deliveryMode, priority, timeToLive);
    }

    public void send(Message msg, int deliveryMode, int priority,
                     long timeToLive) throws JMSException {
        send(queue, msg, deliveryMode, priority, timeToLive);
    }

    public void send(Queue queue, Message msg) throws JMSException {
        send(queue, msg, deliveryMode, priority, timeToLive);
    }

    public void send(Queue queue, Message msg, int deliveryMode,
                     int priority, long timeToLive) throws JMSException {
        // Every overload ends up here. A Queue or Message that is not this provider's JmsQueue or
        // Msg fails at these casts with ClassCastException, not JMSException.
        sendMessage((JmsQueue) queue, (Msg) msg, deliveryMode, priority,
                    timeToLive);
    }
}
