/*
 * Buffers messages that the session pushes to one consumer and hands them out either to a
 * registered MessageListener or to callers of the receive methods. Arrivals come in through
 * onMessage: with a listener set they are delivered at once, otherwise they are queued in msgs and
 * a waiting receiver is woken through listenLock. Each message handed out is also reported back
 * through session.onMessage. The msgs monitor guards the queue and the listener, while listenLock
 * is used only for wait and notify; onMessage takes them in that order, and the receive loops
 * never hold both at once.
 */
package obvetor.jms.client;

import obvetor.jms.Msg;
import obvetor.jms.SessionBase;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class JmsConsumer implements MessageConsumer {
    String selector = null;
    int index = -1, remoteIndex = -1;
    int tid;
    String name;
    SessionBase session;
    JmsConnection con;
    byte ttype;
    int creationTime = 0;
    /**
     * Recorded before the noLocal check, so it advances even for messages that are then dropped.
     */
    int lastMessageIndex = -1;
    public boolean browseOnly = false;
    protected boolean noLocal = false;
    MessageListener listener = null;
    Object listenLock = new Object();
    /**
     * Backlog of messages that arrived while no listener was set, oldest first; every access is
     * synchronized on the vector itself.
     */
    Vector msgs = new Vector();
    boolean shutdown = false;
    String subscription;
    int subsid = 0;
    /**
     * Static, so onExpired on any one consumer stops the receive loops of every consumer of this
     * class on their next pass, not just its own.
     */
    static boolean bExpired = false;

    /**
     * Upper bound in milliseconds on a single wait in receive(), so the loop rechecks the queue
     * and both flags at least every 20 seconds even if no notify arrives.
     */
    static final long MSGWAIT_TIME = 20000;

    JmsConsumer(SessionBase session, int tid, String name, byte ttype,
                int creationTime, String subscription, String selector) {
        this.session = session;
        session.addConsumer(this);
        this.con = session.getConnection();
        this.tid = tid;
        this.name = name;
        this.ttype = ttype;
        this.creationTime = creationTime;
        this.subscription = subscription;
        this.selector = selector;
    }

    public void setBrowseOnly(boolean browseOnly) {
        this.browseOnly = browseOnly;
    }

    public String getMessageSelector() throws JMSException {
        return selector;
    }

    public MessageListener getMessageListener() throws JMSException {
        return listener;
    }

    public void setMessageListener(MessageListener listener) throws
            JMSException {
        // Holding the msgs monitor keeps onMessage from queuing or delivering during the flush, so
        // the new listener gets the backlog in arrival order before any later message. Passing
        // null only stops direct delivery; later arrivals queue again.
        synchronized (msgs) {
            this.listener = listener;
            if (listener != null && !msgs.isEmpty()) {
                for (int i = 0; i < msgs.size(); i++) {
                    Msg msg = (Msg) msgs.elementAt(i);
                    session.deliverMessage(listener, msg);
                    session.onMessage(msg, this);
                }
                msgs.removeAllElements();
            }
        }
    }

    public void onMessage(Msg msg) {
        lastMessageIndex = msg.messageIndex;
        // Local messages are dropped only when noLocal is on; they are neither queued nor reported
        // to session.onMessage.
        if (noLocal && con.isLocalMessage(msg)) {
            return;
        }
        msg.tid = tid;
        msg.subsid = subsid;
        msg.ttype = ttype;

        synchronized (msgs) {
            if (listener != null) {
                session.deliverMessage(listener, msg);
                try {
                    // A JMSException from the session is ignored on this path, whereas the receive
                    // methods let it propagate.
                    session.onMessage(msg, this);
                } catch (JMSException e) {}
            }
            else {
                msgs.add(msg);
                synchronized (listenLock) {
                    listenLock.notify();
                }
            }
        }
    }

    public Message receive() throws JMSException {
        // The flags are tested before the queue, so once shutdown or bExpired is set this ends
        // with an exception even if messages are still queued.
        while (!shutdown && !bExpired) {
            Msg msg = null;
            synchronized (msgs) {
                if (!msgs.isEmpty()) {
                    msg = (Msg) msgs.firstElement();
                    msgs.removeElementAt(0);
                }
            }
            if (msg != null) {
                session.onMessage(msg, this);
                return msg;
            }
            // block waiting for message
            try {
                synchronized (listenLock) {
                    listenLock.wait(MSGWAIT_TIME);
                }
            }
            catch (InterruptedException e) {
                // Restores the thread's interrupt status before turning the interruption into a
                // JMSException.
                Thread.currentThread().interrupt();
                throw new JMSException("Receive interrupted");
            }
        }
        // If both flags are set, the expiry exception takes precedence over the lost-connection
        // one.
        if (bExpired)
            throw new JMSException(
                "Blazix JMS Evaluation trial run expired.  JMS server must be stopped and restarted to continue evaluation.");
        throw new JMSException("JMS Server connection lost");
    }

    /**
     * Returns null if nothing is queued by the deadline. A timeout of 0 blocks like receive(); a
     * negative one skips the loop and polls once.
     */
    public Message receive(long timeout) throws JMSException {
        if (timeout == 0)
            return receive();
        // Example: timeout 500 at time 1000 gives endTime 1500, and each pass waits only for what
        // is left of those 500 ms.
        long endTime = System.currentTimeMillis() + timeout;
        while (endTime > System.currentTimeMillis()) {
            Msg msg = null;
            synchronized (msgs) {
                if (!msgs.isEmpty()) {
                    msg = (Msg) msgs.firstElement();
                    msgs.removeElementAt(0);
                }
            }
            if (msg != null) {
                session.onMessage(msg, this);
                return msg;
            }
            // block waiting for message
            long remaining = endTime - System.currentTimeMillis();
            if (remaining <= 0)
                break;
            try {
                synchronized (listenLock) {
                    listenLock.wait(remaining);
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new JMSException("Receive interrupted");
            }
            // The flags are checked only after a wait, so a message already queued is still
            // returned after shutdown or expiry.
            if (bExpired)
                throw new JMSException(
                        "Blazix JMS Evaluation trial run expired.  JMS server must be stopped and restarted to continue evaluation.");
            if (shutdown)
                throw new JMSException("JMS Server connection lost");
        }
        // One last non-blocking poll picks up a message queued just as the deadline passed;
        // otherwise the result is null.
        return receiveNoWait();
    }

    public Message receiveNoWait() throws JMSException {
        synchronized (msgs) {
            if (!msgs.isEmpty()) {
                Msg msg = (Msg) msgs.firstElement();
                msgs.removeElementAt(0);
                session.onMessage(msg, this);
                return msg;
            }
        }
        return null;
    }

    public void onShutDown() {
        // The flag is set before notifying so the woken receiver sees it and throws; notify wakes
        // only one waiter, and others notice within MSGWAIT_TIME or at their own deadline.
        shutdown = true;
        synchronized (listenLock) {
            listenLock.notify();
        }
    }

    public void onExpired() {
        bExpired = true;
        synchronized (listenLock) {
            listenLock.notify();
        }
    }

    public void close() throws JMSException {
        session.removeConsumer(this);
        con.unregister(this);
    }
}
