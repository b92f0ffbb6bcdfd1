/*
 * Builds JMS queue and topic connections that all share one server list plus a primary host and
 * port, passing along optional credentials. Each no-argument method delegates to its credentialed
 * variant with null credentials, and plain connections are created as queue connections.
 */
package obvetor.jms.client;

import obvetor.jms.main.ServerInfo;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class ConnectionFactory implements QueueConnectionFactory, TopicConnectionFactory
{

   String hostname;
   int hostport;
   /**
    * Each connection tries these servers in turn before falling back to hostname and hostport.
    */
   ServerInfo[] servers;

   public ConnectionFactory(String hostname, int hostport, ServerInfo[] servers)
   {
      this.hostname = hostname;
      this.hostport = hostport;
      this.servers = servers;
   }

   public QueueConnection createQueueConnection() throws JMSException
   {
      // The null username and password reach the server as empty strings, because writeString
      // sends "" for null.
      return createQueueConnection(null, null);
   }

   public QueueConnection createQueueConnection(
      String username,
      String password)
      throws JMSException
   {
      // The connection connects inside its constructor and throws JMSException if neither the
      // servers nor the hostname accept.
      return (new JmsQueueConnection(servers, hostname, hostport, username, password));
   }

   public TopicConnection createTopicConnection() throws JMSException
   {
      return createTopicConnection(null, null);
   }

   public TopicConnection createTopicConnection(
      String username,
      String password)
      throws JMSException
   {
      return (new JmsTopicConnection(servers, hostname, hostport, username, password));
   }

   /**
    * A plain connection is a queue connection, so its sessions are queue sessions.
    */
   public Connection createConnection() throws JMSException
   {
      return createQueueConnection();
   }

   public Connection createConnection(String username, String password) throws JMSException
   {
      return createQueueConnection(username, password);
   }

}
