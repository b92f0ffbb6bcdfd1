package obvetor.jms;

import obvetor.jms.client.JmsConnection;
import obvetor.jms.client.JmsQueue;
import obvetor.jms.client.JmsQueueBrowser;
import obvetor.jms.client.JmsQueueReceiver;
import obvetor.jms.client.JmsQueueSender;
import obvetor.jms.client.JmsTemporaryQueue;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Builds queue-side objects for one connection. Every method that does real work refuses once
 * bClosed is set.
 */
public class JmsQueueSession extends SessionBase implements QueueSession
{
  public JmsQueueSession(JmsConnection con, boolean transacted, int acknowledgeMode)
  {
    super(con, transacted, acknowledgeMode);
  }

  /**
   * Creates a queue identity given a Queue name.
   * This facility is provided for the rare cases where clients need to dynamically manipulate queue identity. It allows the creation of a queue identity with a provider-specific name. Clients that depend on this ability are not portable.
   * Note that this method simply creates the name of the queue. The newly created queue identity does not relate to any preexisting queue.
   *
   * @param queueName A queue name.
   * @return A Queue object which encapsulates the specified name.
   * @throws JMSException if a session method fails due to some internal error.
   */
  public Queue createQueue(String queueName) throws JMSException
  {
    if (bClosed)
      throw new javax.jms.IllegalStateException("Session is closed");

    int[] a = con.lookupDestination(queueName);
    int destinationId = a[0];
    // The type is narrowed to a byte first, so only its low eight bits decide whether the lookup
    // names a queue. Any non-zero value is refused as a topic.
    int destinationType = (byte)a[1];
    
    // destination type 0 denotes a queue
    if (destinationType != 0)
      throw new javax.jms.JMSException("Destination is a topic, not a queue");

    // The identity always carries type 0 and keeps the caller's name string.
    return new JmsQueue(destinationId, queueName, (byte)0, 0);
  }

  /**
   * Creates a QueueReceiver object to receive messages from the specified queue.
   *
   * @param queue The Queue to access.
   * @return A queue. receiver
   * @throws JMSException if a session method fails due to some internal error.
   **/
  public QueueReceiver createReceiver(Queue queue) throws JMSException
  {
    // A null selector means no selection.
    return createReceiver(queue, null);
  }

  /**
   * Creates a QueueReceiver object to receive messages from the specified queue using a message selector.
   *
   * @param queue The Queue to access.
   * @param messageSelector Only messages with properties matching the message selector expression are delivered.
   * A value of null or an empty string indicates that there is no message selector for the message consumer.
   * @return A queue. receiver
   * @throws JMSException if a session method fails due to some internal error.
   **/
  public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
  {
    if (bClosed)
      throw new javax.jms.IllegalStateException("Session is closed");
    // A temporary queue not produced by this connection is refused before a receiver is built, so
    // nothing is registered for it.
    if (queue instanceof JmsTemporaryQueue && ((JmsTemporaryQueue)queue).con != con)
      throw new InvalidDestinationException("Temporary queue was not produced by this connection");

    // A Queue from another implementation fails this cast with ClassCastException, while a null
    // queue passes the cast unchanged.
    JmsQueueReceiver qr = new JmsQueueReceiver(this, (JmsQueue)queue, "", messageSelector);
    // Registration happens only after construction succeeds, so a failing constructor leaves
    // nothing registered with the connection.
    con.register(qr, true);

    return qr;
  }

  /**
   * Creates a QueueSender object to send messages to the specified queue.
   *
   * @param queue The Queue to access, or null if this is an unidentified producer.
   * @return A queue. sender
   * @throws JMSException if a session method fails due to some internal error.
   **/
  public QueueSender createSender(Queue queue) throws JMSException
  {
    if (bClosed)
      throw new javax.jms.IllegalStateException("Session is closed");

    // A null queue passes the cast and reaches the sender, which matches the unidentified-producer
    // case. Senders are not registered with the connection.
    return new JmsQueueSender((JmsQueue)queue, this);
  }

  /**
   * Creates a QueueBrowser object to peek at the messages on the specified queue.
   *
   * @param queue The Queue to examine.
   * @return A queue. browser
   * @throws JMSException if a session method fails due to some internal error.
   **/
  public QueueBrowser createBrowser(Queue queue) throws JMSException
  {
    // A null selector means no selection.
    return createBrowser(queue, null);
  }

  /**
   * Creates a QueueBrowser object to peek at the messages on the specified queue using a message selector.
   *
   * @param queue The Queue to examine.
   * @param messageSelector Only messages with properties matching the message selector expression are delivered.
   * A value of null or an empty string indicates that there is no message selector for the message consumer.
   * @return A queue. browser
   * @throws JMSException if a session method fails due to some internal error.
   **/
  public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
  {
    if (bClosed)
      throw new javax.jms.IllegalStateException("Session is closed");
    if (queue instanceof JmsTemporaryQueue && ((JmsTemporaryQueue)queue).con != con)
      throw new InvalidDestinationException("Temporary queue was not produced by this connection");

    JmsQueueBrowser qb = new JmsQueueBrowser(this, (JmsQueue)queue, "", messageSelector);
    con.register(qb, true);

    return qb;
  }

  /**
   * Creates a TemporaryQueue object. Its lifetime will be that of the QueueConnection 
   * unless it is deleted earlier.
   *
   * @return A temporary queue.
   * @throws JMSException if a session method fails due to some internal error.
   **/
  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    if (bClosed)
      throw new javax.jms.IllegalStateException("Session is closed");
    // Type code 2 asks the connection for a temporary queue id; temporary topics ask with 3.
    // Element 0 becomes the id and element 1 is passed on unchanged.
    int[] a = con.getTempId((byte)2);
    return new JmsTemporaryQueue(con, a[0], "<<Temporary Queue>>", a[1]);
  }

  /**
   * The generic producer and consumers of a queue session are its senders and receivers; the
   * destination must be a queue.
   */
  public MessageProducer createProducer(Destination destination) throws JMSException
  {
    return createSender((Queue)destination);
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException
  {
    return createReceiver((Queue)destination);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
  {
    return createReceiver((Queue)destination, messageSelector);
  }

  // noLocal has no meaning for a queue
  public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException
  {
    return createReceiver((Queue)destination, messageSelector);
  }

  /**
   * Topic methods are not allowed on a queue session.
   */
  public Topic createTopic(String topicName) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a queue session");
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a queue session");
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a queue session");
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a queue session");
  }

  public void unsubscribe(String name) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Not allowed on a queue session");
  }
}
