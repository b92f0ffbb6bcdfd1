/*
 * Topic consumer that adds the no-local option to JmsConsumer.
 */
package obvetor.jms.client;

import obvetor.jms.SessionBase;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class JmsTopicSubscriber extends JmsConsumer implements TopicSubscriber {
    JmsTopic topic;

    public JmsTopicSubscriber(SessionBase session, JmsTopic topic,
            boolean noLocal, String subscription, String selector) {
        super(session, topic.tableid, topic.name, topic.ttype,
                topic.creationTime, subscription, selector);
        this.topic = topic;
        // Assigned after the super constructor has already registered with the session; when true,
        // JmsConsumer.onMessage drops messages the connection reports as local.
        this.noLocal = noLocal;
        // Only a noLocal subscriber turns on the connection's filtering; one without it leaves the
        // connection as it is.
        if (noLocal) session.getConnection().enableNonLocalFiltering();
    }

    public Topic getTopic() throws JMSException {
        return topic;
    }

    public boolean getNoLocal() throws JMSException {
        return noLocal;
    }
}
