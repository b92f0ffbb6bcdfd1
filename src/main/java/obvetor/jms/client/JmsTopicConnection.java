/*
 * Connection that creates topic sessions, passing the server info array, host, port and
 * credentials unchanged to the JmsConnection constructor. Each createTopicSession call builds a
 * new JmsTopicSession bound to this connection, with transacted and acknowledgeMode passed through
 * as given.
 */
package obvetor.jms.client;

import obvetor.jms.JmsTopicSession;
import obvetor.jms.main.ServerInfo;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class JmsTopicConnection extends JmsConnection implements TopicConnection {
    public JmsTopicConnection(ServerInfo[] info, String host, int port,
                              String username, String password) throws
            JMSException {
        super(info, host, port, username, password);
    }

    public TopicSession createTopicSession(boolean transacted,
                                           int acknowledgeMode) throws JMSException {
        return new JmsTopicSession(this, transacted,
                acknowledgeMode);
    }

    public Session createSession(boolean transacted, int acknowledgeMode)
            throws JMSException {
        // The generic createSession also returns a topic session, so code using only the
        // Connection interface gets topic behaviour with the same transacted and acknowledgement
        // arguments.
        return createTopicSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic,
            String messageSelector, ServerSessionPool sessionPool,
                                                       int maxMessages) {
        return null;
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
            String subscriptionName, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws
            JMSException {
        return null;
    }
}
