/*
 * Fixed-layout AWT window that collects progress lines while servers are contacted and counts
 * failures. As an UpdateStatus sink, addMessage appends to the list and setStatus(false)
 * increments failed. A caller that invokes enableOk shows the OK button and blocks until
 * okButton_ActionPerformed, on the event thread, hides the window, sets okPressed under lock and
 * wakes the waiting thread.
 */
package obvetor.blazixui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listing the progress of contacting the servers.
 */
public class Status extends Frame implements UpdateStatus {

    Image iconImage = null;                                 // the AWT main icon
    Thread threads[] = null;
    Object lock = new Object();
    boolean okPressed = false;                              // set under lock when OK is pressed
    /**
     * Number of setStatus(false) calls; successes are not counted.
     */
    int failed = 0;

    public Status() {
        //{{INIT_CONTROLS
        setLayout(null);
        setBackground(Color.lightGray);
        setSize(480, 254);
        setVisible(false);
        label1.setText("Contacting Servers");
        add(label1);
        label1.setBounds(10, 12, 310, 20);
        add(scrollPane1);
        scrollPane1.setBounds(10, 40, 460, 164);
        scrollPane1.add(status);
        status.setBounds(0, 0, 456, 160);
        okButton.setLabel("OK");
        add(okButton);
        okButton.setBounds(200, 220, 80, 24);
        okButton.setVisible(false);
        //}}

        //{{REGISTER_LISTENERS
        setTitle("Contacting Servers");
        addWindowListener(new WinAdapter(this));
        EvtListener listener = new EvtListener();
        okButton.addActionListener(listener);


    }

    /**
     * Creates a new instance of Status
     */
    public Status(String title) {
        this();
        setTitle(title);
    }

    public void setVisible(boolean flag) {
        if (flag) {
            // Each time it is shown, the window moves to 50,50 and takes the icon if one has been
            // set.
            setLocation(50, 50);
            if (iconImage != null) {
                setIconImage(iconImage);
            }
        }
        super.setVisible(flag);
    }

    public static void main(String args[]) {
        (new Status()).setVisible(true);
    }

    /**
     * Once the native peer exists, the window grows by its insets and every child shifts by the
     * top-left inset, so the absolute bounds set in the constructor stay inside the borders. With
     * insets of 8 at the sides and bottom and 30 at the top, 480x254 becomes 496x292 and a child
     * at 10,12 moves to 18,42. fComponentsAdjusted stops a second adjustment.
     */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();
        super.addNotify();
        if (fComponentsAdjusted) {
            return;
        }
        // Adjust components according to the insets
        Insets insets = getInsets();
        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(insets.left, insets.top);
            components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }
    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    //{{DECLARE_CONTROLS
    java.awt.Label label1 = new java.awt.Label();
    java.awt.ScrollPane scrollPane1 = new java.awt.ScrollPane(0);
    java.awt.List status = new java.awt.List(4);
    java.awt.Button okButton = new java.awt.Button();
    //}}

    private static class WinAdapter extends WindowAdapter {

        private final Status adaptee;

        private WinAdapter(Status adaptee) {
            this.adaptee = adaptee;
        }

        public void windowClosing(WindowEvent event) {
            if (event.getSource() == adaptee) {
                adaptee.Status_WindowClosing(event);
            }
        }
    }

    /**
     * Closing the window has no effect; it is hidden only through the OK button.
     */
    void Status_WindowClosing(WindowEvent event) {
    }

    private class EvtListener implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == okButton) {
                okButton_ActionPerformed(event);
            }
        }
    }

    /**
     * Blocks until the OK handler, which runs on the AWT event thread, sets okPressed, so a caller
     * on that thread would never return. Testing the flag in a loop also covers OK being pressed
     * before the wait begins.
     */
    void enableOk() {
        okButton.setVisible(true);
        synchronized (lock) {
            try {
                while (!okPressed) {
                    lock.wait();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Synchronized because messages can come from the connection threads as well as the UI.
     */
    public synchronized void addMessage(String s) {
        status.add(s);
    }

    public synchronized void setStatus(boolean flag) {
        if (!flag) {
            failed++;
        }
    }

    void okButton_ActionPerformed(ActionEvent event) {
        setVisible(false);
        synchronized (lock) {
            okPressed = true;
            lock.notify();
        }
    }
}
