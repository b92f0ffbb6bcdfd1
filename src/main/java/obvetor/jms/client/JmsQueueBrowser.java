/*
 * Browses a queue as a browse-only consumer whose listener adds each message it is given to this
 * class's own msgs vector, separate from the inherited one of the same name; getEnumeration reads
 * the messages gathered so far. Because listener is assigned in the constructor,
 * JmsConsumer.onMessage hands arrivals to session.deliverMessage with it instead of queuing them.
 */
package obvetor.jms.client;

import obvetor.jms.JmsQueueSession;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

public class JmsQueueBrowser extends JmsConsumer implements QueueBrowser {
    JmsQueue queue;
    Vector msgs = new Vector();

    private class BrowserListener implements MessageListener {
        public void onMessage(Message msg) {
            msgs.addElement(msg);
        }
    }

    public JmsQueueBrowser(JmsQueueSession session, JmsQueue queue,
                           String subscription, String selector) {
        super(session, queue.tableid, queue.name, queue.ttype, queue.creationTime,
              subscription, selector);
        this.queue = queue;
        browseOnly = true;
        listener = new BrowserListener();
    }

    public Queue getQueue() throws JMSException {
        return queue;
    }

    public Enumeration getEnumeration() throws JMSException {
        return msgs.elements();
    }
}
