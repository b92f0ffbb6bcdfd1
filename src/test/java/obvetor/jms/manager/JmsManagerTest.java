/*
 * Starts a JMS server in process on an in-memory H2 store and drives it through the client API: a
 * queue with a message selector, a durable topic subscription, the message wire format and the
 * manager's name check. startServer writes an ini file and validates it. It creates the orders
 * queue and the news topic through the manager, then runs the server on a daemon thread and waits
 * until its port accepts connections. The static manager, factory and port it fills are shared by
 * all tests, and the name-check test relies on AWT windows.
 */
package obvetor.jms.manager;

import static org.junit.Assert.*;

import obvetor.cluster.ClusterConfig;
import obvetor.jms.MessageBase;
import obvetor.jms.TextMsg;
import obvetor.jms.client.ConnectionFactory;
import obvetor.jms.main.JmsConfig;
import obvetor.jms.server.JmsServer;
import obvetor.server.common.HttpStreamTest;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.*;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The manager creates the store and a queue and a topic in an in-memory H2 database; the server
 * runs in process on a free port of 127.0.0.1. Needs a display.
 */
public class JmsManagerTest {
    /**
     * Built on the JDBC connection of the validated config; also used by
     * checkValidNameRefusesWithAMessage after setup.
     */
    static JmsManager mgr;
    /**
     * Connects straight to the server's host and port; only the topic test uses it, while the
     * queue test gets its factory through JNDI.
     */
    static ConnectionFactory factory;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // The same value goes into the ini and into every client address, so the server and all
        // clients meet on it.
        port = HttpStreamTest.freePort();
        File ini = File.createTempFile("jms", ".ini");
        ini.deleteOnExit();
        FileWriter w = new FileWriter(ini);
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so
        // the tables the manager creates below are still there when the server opens its own
        // connections.
        w.write("server.port: " + port + "\nserver.address: 127.0.0.1\njms.dataSource: jmsdb\n"
            + "dataSource.name: jmsdb\ndataSource.jmsdb.driverClass: org.h2.Driver\n"
            + "dataSource.jmsdb.url: jdbc:h2:mem:jms;DB_CLOSE_DELAY=-1\n");
        w.close();
        final JmsConfig config = new JmsConfig(new String[] {"-c", ini.getPath()});
        // Problems in the ini are printed to standard error, and the assertion stops setup before
        // anything uses a bad file.
        assertTrue(config.validateIniFile(System.err));
        mgr = new JmsManager(config.getConnection());
        Vector props = new Vector();
        // The single property entry goes with the single property name color, which the selector
        // in the queue test filters on.
        props.addElement(new PropsData("String", "20"));
        mgr.createDestination("orders", 0, new String[] {"color"}, props, 0);
        mgr.createDestination("news", 1, new String[0], new Vector(), 0);
        // JmsServer.start runs off the test thread, so setup can go on to probe the port while the
        // server starts.
        Thread server = new Thread() {
            public void run() {
                JmsServer.start(config, new ClusterConfig(new String[0]));
            }
        };
        // A daemon thread does not keep the JVM running once the tests end.
        server.setDaemon(true);
        server.start();
        // Tries to connect every 100 ms; the attempt at i = 101 is the first with i > 100, so the
        // 102nd failure, about ten seconds in, rethrows its IOException.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        Thread.sleep(500);
        factory = new ConnectionFactory("127.0.0.1", port, null);
    }

    /** The connection factory and the queue come through JNDI, as a client finds them. */
    @Test
    public void queueRoundTripOfEachTypeWithSelector() throws Exception {
        Hashtable env = new Hashtable();
        // The context factory reads the server address from the obvetor.jms.server1 entry, the way
        // a client configures it.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "obvetor.jms.jndi.JmsContextFactory");
        env.put("obvetor.jms.server1", "127.0.0.1:" + port);
        Context ctx = new InitialContext(env);
        try {
            // An unbound name must raise NameNotFoundException rather than return null.
            ctx.lookup("nosuch");
            fail();
        } catch (NameNotFoundException e) {}
        QueueConnection con = ((QueueConnectionFactory) ctx.lookup("QueueConnectionFactory")).createQueueConnection();
        QueueSession session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) ctx.lookup("orders");
        QueueSender sender = session.createSender(queue);
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeInt(7);
        MapMessage map = session.createMapMessage();
        map.setChar("c", 'x');
        StreamMessage stream = session.createStreamMessage();
        stream.writeString("s");
        // Seven messages: one of each body type, a bare Message and a last text message whose
        // color will differ.
        javax.jms.Message[] sent = {session.createTextMessage("hello"), bytes, map, stream,
            session.createObjectMessage(new Integer(42)), session.createMessage(), session.createTextMessage("blue")};
        for (int i = 0; i < sent.length; i++) {
            // Indexes 0 to 5 get red and only index 6 gets blue, so the red selector below must
            // skip exactly the last message.
            sent[i].setStringProperty("color", i < sent.length - 1 ? "red" : "blue");
            sender.send(sent[i]);
        }
        // The receiver is created after every send, so the test also checks that queued messages
        // wait for a later consumer and arrive in send order.
        QueueReceiver receiver = session.createReceiver(queue, "color = 'red'");
        con.start();
        // No message is delivered before start; receive(0) waits with no timeout.
        assertEquals("hello", ((TextMessage) receiver.receive(0)).getText());
        BytesMessage b = (BytesMessage) receiver.receive(5000);
        // One writeInt gives a four-byte body.
        assertEquals(4, b.getBodyLength());
        assertEquals(7, b.readInt());
        assertEquals('x', ((MapMessage) receiver.receive(5000)).getChar("c"));
        StreamMessage s = (StreamMessage) receiver.receive(5000);
        assertEquals("s", s.readString());
        // The stream holds a single string, so a second read must end with MessageEOFException.
        try {
            s.readString();
            fail();
        } catch (MessageEOFException e) {}
        assertEquals(new Integer(42), ((ObjectMessage) receiver.receive(5000)).getObject());
        // The bare Message keeps its property, and nothing sets a reply-to destination on it.
        javax.jms.Message plain = receiver.receive(5000);
        assertEquals("red", plain.getStringProperty("color"));
        assertNull(plain.getJMSReplyTo());
        // Only the blue message is left in the queue, and the selector never matches it.
        assertNull(receiver.receive(1000));
        con.close();
    }

    /** A message cut short, as by a lost connection, ends in the IOException that the readers handle. */
    @Test(timeout = 10000)
    public void messageCutShortEndsTheReadWithEOF() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new TextMsg(null, "hello").writeMessage(new DataOutputStream(bytes));
        // Dropping the last two bytes leaves a message whose length fields promise more than the
        // stream holds.
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 2);
        try {
            new MessageBase().readMessage(new DataInputStream(new ByteArrayInputStream(cut)));
            fail();
        } catch (EOFException e) {}
    }

    /**
     * The client ID client1 and the subscription name sub1 identify the durable subscriber across
     * connections. zero is published before the subscription exists, one while it is connected and
     * two while it is offline; after reconnecting, only two may arrive.
     */
    @Test
    public void durableSubscriptionResumesWithoutReplays() throws Exception {
        TopicConnection con = factory.createTopicConnection();
        // The client ID is set before the durable subscriber is created on this connection.
        con.setClientID("client1");
        TopicSession session = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("news");
        session.createPublisher(topic).publish(session.createTextMessage("zero"));
        TopicSubscriber sub = session.createDurableSubscriber(topic, "sub1");
        con.start();
        session.createPublisher(topic).publish(session.createTextMessage("one"));
        assertEquals("one", ((TextMessage) sub.receive(5000)).getText());
        con.close();
        TopicConnection other = factory.createTopicConnection();
        TopicSession otherSession = other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // This connection has no client ID, and it publishes while sub1 is offline.
        otherSession.createPublisher(topic).publish(otherSession.createTextMessage("two"));
        other.close();
        // Leaves the server time to handle the publish and the close before sub1 reconnects.
        Thread.sleep(300);
        con = factory.createTopicConnection();
        con.setClientID("client1");
        session = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        sub = session.createDurableSubscriber(topic, "sub1");
        TopicSubscriber plain = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic);
        con.start();
        assertEquals("two", ((TextMessage) sub.receive(5000)).getText());
        // one was already delivered before the close, and zero predates the subscription, so
        // neither may be replayed.
        assertNull(sub.receive(1000));
        // A non-durable subscriber only sees messages published after it exists, and none are.
        assertNull(plain.receive(500));
        con.close();
    }

    @Test
    public void checkValidNameRefusesWithAMessage() throws Exception {
        // Letters, digits and an underscore after a letter pass without a window.
        assertTrue(mgr.checkValidName("orders_2"));
        // The one-element array carries the result out of the anonymous thread.
        final boolean[] valid = {true};
        // The refused name opens a Message window, and the call may not return until that window
        // is hidden, so it runs on its own thread while this thread hides windows.
        Thread t = new Thread() {
            public void run() {
                valid[0] = mgr.checkValidName("2 orders");
            }
        };
        // Windows that already exist are excluded, so only a Message window opened by this call
        // counts as shown.
        java.util.List before = java.util.Arrays.asList(Window.getWindows());
        t.start();
        // hide the message until the call returns: a hide while the dialog is still opening is
        // lost, and the dialog may then wait unseen, so every message is hidden again
        boolean shown = false;
        // Repeats every 50 ms until the checking thread returns.
        for (; t.isAlive(); Thread.sleep(50)) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
                if (windows[i] instanceof Message) {
                    shown |= !before.contains(windows[i]);
                    windows[i].setVisible(false);
                }
        }
        assertTrue(shown);
        assertFalse(valid[0]);
    }
}
