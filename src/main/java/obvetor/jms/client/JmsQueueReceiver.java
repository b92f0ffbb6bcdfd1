/*
 * Queue consumer whose receiving and listener logic comes entirely from JmsConsumer, set up from
 * the queue's table id, name, type and creation time; it keeps the queue only for getQueue.
 */
package obvetor.jms.client;

import obvetor.jms.JmsQueueSession;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class JmsQueueReceiver extends JmsConsumer implements QueueReceiver {
    JmsQueue queue;

    public JmsQueueReceiver(JmsQueueSession session, JmsQueue queue,
                            String subscription, String selector) {
        super(session, queue.tableid, queue.name, queue.ttype, queue.creationTime,
              subscription, selector);
        this.queue = queue;
    }


    public Queue getQueue() throws JMSException {
        return queue;
    }
}
