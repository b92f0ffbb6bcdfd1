/*
 * Connection that creates queue sessions, passing the server info array, host, port and
 * credentials unchanged to the JmsConnection constructor.
 */
package obvetor.jms.client;

import obvetor.jms.JmsQueueSession;
import obvetor.jms.main.ServerInfo;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

public class JmsQueueConnection extends JmsConnection implements QueueConnection {
    public JmsQueueConnection(ServerInfo info[], String host, int port,
            String username, String password) throws JMSException {
        super(info, host, port, username, password);
    }

    public QueueSession createQueueSession(boolean transacted,
                                           int acknowledgeMode) throws JMSException {
        // Each call builds a new session bound to this connection, with transacted and
        // acknowledgeMode passed through as given.
        return new JmsQueueSession(this, transacted,
                acknowledgeMode);
    }

    /**
     * The generic createSession always yields a queue session, so code working only through the
     * Connection interface still gets queue behaviour.
     */
    public Session createSession(boolean transacted, int acknowledgeMode)
            throws JMSException {
        return createQueueSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue,
            String messageSelector, ServerSessionPool sessionPool,
                                                       int maxMessages) throws JMSException {
        return null;
    }
}
