/*
 * Topic destination whose name serves as both its topic name and its string form; the type is
 * whatever the caller passes, and the other fields are held by Dest.
 */
package obvetor.jms.client;

import obvetor.jms.Dest;

import javax.jms.JMSException;
import javax.jms.Topic;

public class JmsTopic extends Dest implements Topic {

    public JmsTopic(int tid, String name, byte ttype, int creationTime) {
        super(tid, name, ttype, creationTime);
    }


    public String getTopicName() throws JMSException {
        return name;
    }

    public String toString() {
        return name;
    }
}
