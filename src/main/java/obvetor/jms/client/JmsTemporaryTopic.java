/*
 * Temporary topic with destination type 3; delete() passes its table id to the connection's
 * deleteTemporaryQueue and does nothing when con is null.
 */
package obvetor.jms.client;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class JmsTemporaryTopic extends JmsTopic implements TemporaryTopic {
    public JmsConnection con;

    public JmsTemporaryTopic(JmsConnection con, int tid, String name, int creationTime) {
        super(tid, name, (byte) 3, creationTime);
        this.con=con;
    }

    public void delete() throws JMSException {
        if (con!=null) con.deleteTemporaryQueue(tableid);
    }
}
