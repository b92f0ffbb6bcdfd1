/*
 * Publisher bound to one topic: every publish overload ends in the inherited sendMessage, which
 * stamps the headers and hands the message to the session. The forms without a topic use the bound
 * one, and those without delivery settings use the producer's current defaults.
 */
package obvetor.jms.client;

import obvetor.jms.Msg;
import obvetor.jms.SessionBase;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class JmsTopicPublisher extends JmsProducer implements TopicPublisher {
    JmsTopic topic;

    public JmsTopicPublisher(SessionBase session, JmsTopic topic) {
        super(session);
        this.topic = topic;
    }

    public Topic getTopic() throws JMSException {
        return topic;
    }

    public Destination getDestination() throws JMSException {
        // Supplies the destination that the inherited send overloads without one use, so send(msg)
        // and publish(msg) go to the same topic.
        return topic;
    }

    public void publish(Message msg) throws JMSException {
        publish(topic, msg, deliveryMode, priority, timeToLive);
    }

    public void publish(Message msg, int deliveryMode, int priority,
                        long timeToLive) throws JMSException {
        publish(topic, msg, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message msg) throws JMSException {
        publish(topic, msg, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message msg, int deliveryMode,
                        int priority, long timeToLive) throws JMSException {
        // The topic must be a JmsTopic, which includes temporary topics; other Topic
        // implementations fail the cast.
        sendMessage((JmsTopic) topic, (Msg) msg, deliveryMode, priority,
                    timeToLive);
    }
}
