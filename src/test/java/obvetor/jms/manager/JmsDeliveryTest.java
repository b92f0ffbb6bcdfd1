/*
 * Sends and receives through the queue orders of the in-process server that JmsManagerTest starts,
 * using its shared factory and port. send opens a connection for one message and closes it; main
 * is the entry point of a second JVM launched by the charset test. The tests cover text crossing
 * JVMs with different default charsets, the redelivered flag, priority order, release of an
 * unacknowledged message while a database delete is slow, and the server's reused workers.
 */
package obvetor.jms.manager;

import static org.junit.Assert.*;

import javax.jms.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Redelivery, a released message and the server's reused worker threads, against the server in
 * process that JmsManagerTest starts (queue orders, String property color). Needs a display.
 * Each test selects on colors of its own, so the tests leave each other's messages alone.
 */
public class JmsDeliveryTest {
    @BeforeClass
    public static void startServer() throws Exception {
        JmsManagerTest.startServer();
    }

    /**
     * A fresh non-transacted connection per message, closed once the send returns.
     */
    static void send(String text, String color) throws Exception {
        QueueConnection con = JmsManagerTest.factory.createQueueConnection();
        QueueSession session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        TextMessage msg = session.createTextMessage(text);
        msg.setStringProperty("color", color);
        session.createSender(session.createQueue("orders")).send(msg);
        con.close();
    }

    /** Sends a text from a program whose default charset is ISO-8859-1. */
    public static void main(String[] args) throws Exception {
        // The child JVM shares no static state, so it builds its own factory from the port passed
        // as its first argument.
        JmsManagerTest.factory = new obvetor.jms.client.ConnectionFactory("127.0.0.1", Integer.parseInt(args[0]), null);
        send("gr\u00fc\u00dfe", "charset");
    }

    @Test
    public void textFromASenderWithAnotherDefaultCharsetArrivesUnchanged() throws Exception {
        // The child runs this class's main with ISO-8859-1 as default charset and prints into this
        // process's output; exit code 0 shows its send succeeded.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
            "-cp", System.getProperty("java.class.path"), JmsDeliveryTest.class.getName(), "" + JmsManagerTest.port)
            .inheritIO().start();
        assertEquals(0, p.waitFor());
        QueueConnection con = JmsManagerTest.factory.createQueueConnection();
        QueueSession session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(session.createQueue("orders"), "color = 'charset'");
        // Receivers deliver nothing until their connection is started.
        con.start();
        assertEquals("gr\u00fc\u00dfe", ((TextMessage) receiver.receive(5000)).getText());
        con.close();
    }

    @Test
    public void rolledBackAndRecoveredMessagesAreMarkedRedelivered() throws Exception {
        QueueConnection con = JmsManagerTest.factory.createQueueConnection();
        // The session is transacted, so the acknowledge mode 0 is ignored.
        QueueSession tx = con.createQueueSession(true, 0);
        QueueReceiver receiver = tx.createReceiver(tx.createQueue("orders"), "color = 'tx'");
        con.start();
        send("tx", "tx");
        assertFalse(receiver.receive(5000).getJMSRedelivered());
        // Rollback puts the received message back; it must return with JMSRedelivered set, and
        // commit then consumes it.
        tx.rollback();
        javax.jms.Message again = receiver.receive(5000);
        assertEquals("tx", ((TextMessage) again).getText());
        assertTrue(again.getJMSRedelivered());
        tx.commit();
        // A second session on the already started connection; recover redelivers the
        // unacknowledged message, and acknowledge consumes it.
        QueueSession ack = con.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        receiver = ack.createReceiver(ack.createQueue("orders"), "color = 'ack'");
        send("ack", "ack");
        assertFalse(receiver.receive(5000).getJMSRedelivered());
        ack.recover();
        again = receiver.receive(5000);
        assertTrue(again.getJMSRedelivered());
        again.acknowledge();
        con.close();
    }

    /** Ten urgent messages after a routine one, all queued before the receiver starts: none is lost. */
    @Test
    public void olderLowerPriorityMessageFollowsTheUrgentOnes() throws Exception {
        QueueConnection producer = JmsManagerTest.factory.createQueueConnection();
        QueueSession session = producer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(session.createQueue("orders"));
        for (int i = 0; i <= 10; i++) {
            TextMessage msg = session.createTextMessage("m" + i);
            msg.setStringProperty("color", "prio");
            // m0 goes with priority 1, m1 to m10 with 9, all persistent with time to live 0,
            // meaning no expiry.
            sender.send(msg, DeliveryMode.PERSISTENT, i == 0 ? 1 : 9, 0);
        }
        producer.close();
        QueueConnection con = JmsManagerTest.factory.createQueueConnection();
        session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(session.createQueue("orders"), "color = 'prio'");
        con.start();
        for (int i = 1; i <= 11; i++) {
            TextMessage msg = (TextMessage) receiver.receive(5000);
            assertNotNull("message " + i, msg);
            // i % 11 gives m1 to m10 for i from 1 to 10 and m0 for i = 11, so the routine message
            // must come last.
            assertEquals("m" + i % 11, msg.getText());
        }
        con.close();
    }

    /** A slow store: each DELETE on the queue's table, the senders' expiry step too, takes 50 ms. */
    public static class SlowDelete implements org.h2.api.Trigger {
        public void fire(java.sql.Connection con, Object[] oldRow, Object[] newRow) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Rounds of a connection that takes the message and closes at once, while its sender is in its
     * expiry step: it releases the message then, not at its next poll (20 s), to another consumer.
     */
    @Test
    public void messageReleasedByAClosedConnectionReachesAWaitingConsumer() throws Exception {
        java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:h2:mem:jms");
        // H2 shares a named in-memory database within the JVM, so the trigger lands on the
        // server's queue table; H2 loads SlowDelete by its class name.
        db.createStatement().execute("CREATE TRIGGER SLOW_DELETE BEFORE DELETE ON JMSQ_ORDERS FOR EACH STATEMENT CALL \""
            + SlowDelete.class.getName() + "\"");
        for (int round = 0; round < 5; round++) {
            QueueConnection first = JmsManagerTest.factory.createQueueConnection();
            QueueSession session = first.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
            QueueReceiver held = session.createReceiver(session.createQueue("orders"), "color = 'held'");
            first.start();
            send("held", "held");
            assertNotNull(held.receive(5000));
            // The message is left unacknowledged in client-acknowledge mode, so closing must hand
            // it on to the waiting receiver within 5 s.
            first.close();
            QueueConnection second = JmsManagerTest.factory.createQueueConnection();
            session = second.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver waiting = session.createReceiver(session.createQueue("orders"), "color = 'held'");
            second.start();
            assertNotNull("round " + round, waiting.receive(5000));
            second.close();
        }
        // Dropping the trigger keeps later tests off the slow store.
        db.createStatement().execute("DROP TRIGGER SLOW_DELETE");
        db.close();
    }

    /**
     * The server has 64 worker threads, taken in turn: 70 started connections, then 64 that never
     * start, each waiting for a message of its own, pass through every worker.
     */
    @Test
    public void reusedWorkersStartStoppedAndWithoutAnotherConnectionsMessages() throws Exception {
        // 70 started connections outnumber the 64 workers, so every worker has served a started
        // connection before the idle ones come.
        for (int i = 0; i < 70; i++) {
            QueueConnection started = JmsManagerTest.factory.createQueueConnection();
            started.start();
            started.close();
        }
        QueueConnection producer = JmsManagerTest.factory.createQueueConnection();
        QueueSession session = producer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("orders");
        QueueSender sender = session.createSender(queue);
        for (int round = 0; round < 2; round++) {
            QueueConnection[] idle = new QueueConnection[32];
            QueueReceiver[] never = new QueueReceiver[32];
            for (int i = 0; i < 32; i++) {
                // Colors idle0 to idle63 across both rounds, one per never-started connection,
                // each with a matching message already queued.
                String color = "idle" + (round * 32 + i);
                TextMessage msg = session.createTextMessage(color);
                msg.setStringProperty("color", color);
                sender.send(msg);
                idle[i] = JmsManagerTest.factory.createQueueConnection();
                never[i] = idle[i].createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
                    .createReceiver(queue, "color = '" + color + "'");
            }
            // Leaves time for a worker that wrongly delivers to do so before the checks.
            Thread.sleep(300);
            for (int i = 0; i < 32; i++) {
                // A connection never started must deliver nothing, even on a worker that served a
                // started one.
                assertNull("before start()", never[i].receiveNoWait());
                idle[i].close();
            }
        }
        QueueConnection con = JmsManagerTest.factory.createQueueConnection();
        QueueReceiver own = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue, "color = 'own'");
        TextMessage msg = session.createTextMessage("own");
        msg.setStringProperty("color", "own");
        sender.send(msg);
        // Receiver and message both exist before start, so the message must be delivered once this
        // connection starts on a reused worker.
        con.start();
        assertEquals("own", ((TextMessage) own.receive(5000)).getText());
        con.close();
        producer.close();
    }
}
