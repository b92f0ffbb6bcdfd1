/*
 * Runs one of four JMS scenarios, chosen by the first argument, against a server found through a
 * JNDI context at a fixed address; an unknown argument does nothing after the lookups. Both
 * connection factories are looked up first, whichever branch runs. Each branch creates its own
 * connection and sessions, starts the connection before it receives, and closes the connection at
 * the end, which also closes its sessions and consumers.
 */
package examples;

import java.util.Hashtable;

import javax.jms.*;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A client of the JMS server of examples/jms.ini, found through JNDI. The queue "orders" with the
 * String property "color" and the topic "news" are made with the JMS manager first.
 *
 *   JmsExample queue             sends a text, bytes, map, stream and object message and a blue
 *                                one, and receives the red ones
 *   JmsExample publish TEXT      publishes TEXT on news
 *   JmsExample subscribe         reads news as the durable subscription "sub1" of client "reader"
 *                                and as a non-durable subscriber, until nothing comes for 3 s
 *   JmsExample request           asks through orders for an answer on a temporary queue
 */
public class JmsExample {
    public static void main(String[] args) throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "obvetor.jms.jndi.JmsContextFactory");
        env.put("obvetor.jms.server1", "127.0.0.1:3050");
        Context ctx = new InitialContext(env);
        QueueConnectionFactory qcf = (QueueConnectionFactory) ctx.lookup("QueueConnectionFactory");
        TopicConnectionFactory tcf = (TopicConnectionFactory) ctx.lookup("TopicConnectionFactory");

        if (args[0].equals("queue")) {
            QueueConnection con = qcf.createQueueConnection();
            QueueSession session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue orders = (Queue) ctx.lookup("orders");
            QueueSender sender = session.createSender(orders);
            BytesMessage bytes = session.createBytesMessage();
            // The int and the UTF string must be read back in this same order.
            bytes.writeInt(42);
            bytes.writeUTF("bytes");
            MapMessage map = session.createMapMessage();
            map.setString("item", "book");
            map.setChar("size", 'L');
            map.setDouble("price", 9.5);
            StreamMessage stream = session.createStreamMessage();
            stream.writeBoolean(true);
            stream.writeLong(7L);
            stream.writeString("stream");
            Message[] msgs = {session.createTextMessage("text"), bytes, map, stream,
                session.createObjectMessage(new java.util.Date(0)), session.createTextMessage("blue one")};
            for (int i = 0; i < msgs.length; i++) {
                // The last message, at index 5, is marked blue and the five before it red, so the
                // red selector below returns those five and leaves the blue one on the queue.
                msgs[i].setStringProperty("color", i < msgs.length - 1 ? "red" : "blue");
                sender.send(msgs[i]);
            }
            // The receiver is created after the sends, and the queue holds the messages until
            // then; receive only delivers once the connection is started.
            QueueReceiver receiver = session.createReceiver(orders, "color = 'red'");
            con.start();
            // The loop ends once three seconds pass with no red message arriving.
            for (Message m; (m = receiver.receive(3000)) != null; ) {
                // The bytes message reports a body length of 11: four bytes for the int, then a
                // two-byte length prefix and five bytes for "bytes".
                if (m instanceof TextMessage)
                    System.out.println("text: " + ((TextMessage) m).getText());
                else if (m instanceof BytesMessage)
                    System.out.println("bytes (" + ((BytesMessage) m).getBodyLength() + "): "
                        + ((BytesMessage) m).readInt() + " " + ((BytesMessage) m).readUTF());
                else if (m instanceof MapMessage) {
                    MapMessage mm = (MapMessage) m;
                    System.out.println("map: " + mm.getString("item") + " " + mm.getChar("size") + " " + mm.getDouble("price"));
                } else if (m instanceof StreamMessage) {
                    StreamMessage sm = (StreamMessage) m;
                    System.out.print("stream:");
                    // readObject returns each value boxed, so this prints " true 7 stream", and
                    // MessageEOFException at the end of the stream ends the loop.
                    try {
                        for (;;)
                            System.out.print(" " + sm.readObject());
                    } catch (MessageEOFException e) {
                        System.out.println();
                    }
                } else if (m instanceof ObjectMessage)
                    System.out.println("object: " + ((ObjectMessage) m).getObject());
            }
            con.close();
        } else if (args[0].equals("publish")) {
            TopicConnection con = tcf.createTopicConnection();
            TopicSession session = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // A subscriber gets this message only if it exists at publish time, or if it is the
            // durable subscription sub1 created by an earlier run.
            session.createPublisher((Topic) ctx.lookup("news")).publish(session.createTextMessage(args[1]));
            con.close();
        } else if (args[0].equals("subscribe")) {
            TopicConnection con = tcf.createTopicConnection();
            // The durable subscription is tied to this client ID, which has to be set before the
            // connection is otherwise used, so it is set here before any session is made.
            con.setClientID("reader");
            TopicSession session = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic news = (Topic) ctx.lookup("news");
            TopicSubscriber durable = session.createDurableSubscriber(news, "sub1");
            TopicSession session2 = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber plain = session2.createSubscriber(news);
            con.start();
            System.out.println("subscribed; publish within 10 s");
            // The first wait is 10 s to leave time to publish; after each message, the loop's
            // update drops it to 3 s.
            long wait = 10000;
            for (Message m; (m = durable.receive(wait)) != null; wait = 3000)
                System.out.println("durable: " + ((TextMessage) m).getText());
            // The non-durable copies are read afterwards, stopping after one second with nothing.
            for (Message m; (m = plain.receive(1000)) != null; )
                System.out.println("non-durable: " + ((TextMessage) m).getText());
            con.close();
        } else if (args[0].equals("request")) {
            QueueConnection con = qcf.createQueueConnection();
            final Queue orders = (Queue) ctx.lookup("orders");
            final QueueSession server = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The selector takes only the request, so red and blue messages on orders stay there
            // for the queue scenario.
            final QueueReceiver requests = server.createReceiver(orders, "color = 'request'");
            // Answers from a thread of its own: a listener runs on the connection's reader thread,
            // which a send from there would wait on
            Thread responder = new Thread() {
                public void run() {
                    try {
                        TextMessage m = (TextMessage) requests.receive(5000);
                        // The answer goes to the reply-to queue carried by the request, which is
                        // the temporary queue of the asking session.
                        server.createSender((Queue) m.getJMSReplyTo()).send(server.createTextMessage("answer to " + m.getText()));
                    } catch (JMSException e) {
                        e.printStackTrace();
                    }
                }
            };
            QueueSession session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            TemporaryQueue replies = session.createTemporaryQueue();
            TextMessage question = session.createTextMessage("question");
            question.setStringProperty("color", "request");
            question.setJMSReplyTo(replies);
            // The connection is started before the responder begins receiving and before the
            // question is sent, so both receives can be served.
            con.start();
            responder.start();
            session.createSender(orders).send(question);
            // Waits up to 5 s for the reply, which reads "answer to question".
            System.out.println(((TextMessage) session.createReceiver(replies).receive(5000)).getText());
            con.close();
        }
    }
}
