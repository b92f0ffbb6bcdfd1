/*
 * Queue destination whose name serves as both its queue name and its string form; the table id,
 * type and creation time are held by Dest.
 */
package obvetor.jms.client;

import obvetor.jms.Dest;

import javax.jms.JMSException;
import javax.jms.Queue;

public class JmsQueue extends Dest implements Queue {
    public JmsQueue(int tid, String name, byte ttype, int creationTime) {
        super(tid, name, ttype, creationTime);
    }

    public String getQueueName() throws JMSException {
        return name;
    }

    public String toString() {
        return name;
    }
}
