/*
 * Temporary queue with destination type 2 that keeps its connection so delete() can pass the table
 * id to it; with no connection, delete does nothing.
 */
package obvetor.jms.client;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class JmsTemporaryQueue extends JmsQueue implements TemporaryQueue {
    public JmsConnection con;

    public JmsTemporaryQueue(JmsConnection con, int tid, String name, int creationTime) {
        super(tid, name, (byte) 2, creationTime);
        this.con=con;
    }

    public void delete() throws JMSException {
        if (con!=null) con.deleteTemporaryQueue(tableid);
    }
}
