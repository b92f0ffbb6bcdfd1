package obvetor.jms;

import obvetor.jms.client.JmsConnection;
import obvetor.jms.client.JmsTemporaryTopic;
import obvetor.jms.client.JmsTopic;
import obvetor.jms.client.JmsTopicPublisher;
import obvetor.jms.client.JmsTopicSubscriber;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Builds topic-side objects for one connection. It registers subscribers with the connection but
 * not publishers.
 */
public class JmsTopicSession extends SessionBase implements TopicSession
{
  public JmsTopicSession(JmsConnection con, boolean transacted, int acknowledgeMode)
  {
    super(con, transacted, acknowledgeMode);
  }

  /**
   * Creates a topic identity given a Topic name.
   * This facility is provided for the rare cases where clients need to dynamically manipulate topic identity. It allows the creation of a topic identity with a provider-specific name. Clients that depend on this ability are not portable.
   * Note that this method simply creates the name of the topic. The newly created topic identity does not relate to any preexisting topic.
   * 
   * @param topicName A topic name.
   * @return A Topic object which encapsulates the specified name.
   * @throws JMSException for internal error.
   */
  public Topic createTopic(String topicName) throws JMSException
  {
    int[] a = con.lookupDestination(topicName);
    int destinationId = a[0];
    // The type is narrowed to a byte, as in the queue lookup. Any non-zero type counts as a topic
    // and is kept in the returned topic, while type 0 is refused.
    int destinationType = (byte)a[1];
    // destination type 0 denotes a queue
    if (destinationType == 0)
      throw new JMSException("Destination is a queue, not a topic");
    else
      return new JmsTopic(destinationId, topicName, (byte)destinationType, 0);
  }

  /**
   * Creates a nondurable subscriber to the specified topic. 
   * @param topic destination
   */
  public TopicSubscriber createSubscriber(Topic topic) throws JMSException
  {
    // The defaults are an empty selector rather than null, and noLocal false, so local messages
    // are delivered.
    return createSubscriber(topic, "", false);
  }
  
  /**
   * Creates a nondurable subscriber to the specified topic with a message selector and flag noLocal.
   * @param topic destination
   * @param messageSelector the message selector
   * @param noLocal true for no local messages
   */
  public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException
  {
    if (bClosed)
      throw new javax.jms.IllegalStateException("Session is closed");
    // An empty string goes where createDurableSubscriber passes the subscription name.
    JmsTopicSubscriber ts = new JmsTopicSubscriber(this, (JmsTopic)topic, noLocal, "", messageSelector);
    con.register(ts, true);
    return ts;
  }

  /**
   * Creates a durable subscriber to the specified topic.
   * A client uses a TopicSubscriber object to receive messages that have been sent to a topic. 
   * A durable subscriber registers a durable subscription by specifying a unique identity 
   * that is retained by the broker. Subsequent TopicSubscriber objects with the same identity resume the subscription in the state in which it was left 
   * by the earlier TopicSubscriber object.
   * Only the session that created a durable subscriber can use it.
   * 
   * @param topic The non-temporary Topic to subscribe to.
   * @param name The name used to identify this subscription.
   * @return A durable subscriber.
   */ 
  public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
  {
    // The defaults are an empty selector and noLocal false.
    return createDurableSubscriber(topic, name, "", false);
  }

  /**
   * Creates a durable subscriber to the specified topic using a message selector and the noLocal flag.
   * 
   * @param topic The non-temporary Topic to subscribe to.
   * @param name The name used to identify this subscription.
   * @param messageSelector A value of null or empty string indicates that there is no message selector.
   * @param noLocal If true then any messages published to the topic using this session's connection, or any
   * other connection with the same client identifier, will not be added to the durable subscription.
   * @return A durable subscriber.
   * @throws JMSException for an internal error.
   */ 
  public TopicSubscriber createDurableSubscriber(Topic topic, String name, java.lang.String messageSelector, boolean noLocal) throws JMSException
  {
    if (bClosed)
      throw new javax.jms.IllegalStateException("Session is closed");
    // A temporary topic that was not made by this session's connection is refused before anything
    // is registered.
    if (topic instanceof JmsTemporaryTopic && ((JmsTemporaryTopic)topic).con != con)
      throw new InvalidDestinationException("Temporary queue was not produced by this connection");
    // The name is passed on unchecked, including null or empty. Only unsubscribe rejects those.
    JmsTopicSubscriber ts = new JmsTopicSubscriber(this, (JmsTopic)topic, noLocal, name, messageSelector);
    con.register(ts, true);
    return ts;
  }

  /**
   * Creates a TopicPublisher object to publish messages on a topic.
   * 
   * @param topic The Topic, or null if this is an unidentified producer.
   * @return A topic publisher.
   * @throws JMSException for an internal error.
   */
  public TopicPublisher createPublisher(Topic topic) throws JMSException
  {
    if (bClosed)
      throw new javax.jms.IllegalStateException("Session is closed");
    // A null topic passes the cast for the unidentified-producer case. Publishers are not
    // registered with the connection.
    return new JmsTopicPublisher(this, (JmsTopic)topic);
  }

  /**
   * Creates a TemporaryTopic object. Its lifetime will be that of the TopicConnection unless it is deleted earlier.
   * 
   * @return A temporary topic.
   * @throws JMSException for an internal error.
   */
  public TemporaryTopic createTemporaryTopic() throws JMSException
  {
    // Type code 3 requests a temporary topic id; temporary queues use 2. Element 0 becomes the id
    // and element 1 is passed on unchanged.
    int[] a = con.getTempId((byte)3);
    return new JmsTemporaryTopic(con, a[0], "<<Temporary Topic>>", a[1]);
  }

  /**
   * Unsubscribes a durable subscription that has been created by a client.
   * This method deletes the state being maintained on behalf of the subscriber by its provider.
   *
   * @param name The name used to identify this subscription
   * @throws JMSException for an internal error.
   */
  public void unsubscribe(String name) throws JMSException
  {
    // Null and empty names fail here, before the connection is asked to delete anything.
    if (name == null || name.equals(""))
      throw new javax.jms.JMSException("Missing subscription name");
    con.deleteSubscriber(name, false);
  }

  /**
   * The generic producer and consumers of a topic session are its publishers and nondurable
   * subscribers; the destination must be a topic.
   */
  public MessageProducer createProducer(Destination destination) throws JMSException
  {
    return createPublisher((Topic)destination);
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException
  {
    return createSubscriber((Topic)destination);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
  {
    return createSubscriber((Topic)destination, messageSelector, false);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException
  {
    return createSubscriber((Topic)destination, messageSelector, noLocal);
  }

  /**
   * Queue methods are not allowed on a topic session.
   */
  public Queue createQueue(String queueName) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a topic session");
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a topic session");
  }

  public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a topic session");
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a topic session");
  }
}
