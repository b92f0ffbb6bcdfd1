/*
 * Shows a small AWT window that asks for a keystore password with the typed characters masked, and
 * blocks the calling thread until the window is dismissed. readPassword creates the frame with a
 * fresh lock object and waits on it. Pressing OK or closing the window hides the frame through
 * setVisible(false), which notifies that lock. readPassword then wakes and returns the password
 * field's text.
 */
package obvetor.server.conn;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Allows the password to be read without it being echoed on the window
 * <P>To use:
 * <pre>
 * String password = PasswordReader.readPassword("keystore file name");
 * </pre>
 */
public class PasswordReader extends Frame {
    
    Object lock;
    
    public PasswordReader(Object lock) {
        super();
        this.lock = lock;
        setLayout(null);
        setBackground(new Color(12632256));
        setSize(370,151);
        // This call already notifies the lock, but nothing is waiting on it yet, so the notify is
        // lost harmlessly.
        setVisible(false);
        label1.setText("KeyStore:");
        add(label1);
        label1.setBounds(24,36,84,24);
        label2.setText("Please enter the keystore password for SSL");
        add(label2);
        label2.setBounds(24,12,300,24);
        keyStore.setEditable(false);
        keyStore.setEnabled(false);
        add(keyStore);
        keyStore.setBounds(108,36,238,22);
        label3.setText("Password:");
        add(label3);
        label3.setBounds(24,72,75,23);
        password.setEchoChar('*');
        add(password);
        password.setBounds(108,72,239,23);
        okButton.setLabel("OK");
        add(okButton);
        okButton.setBounds(132,108,110,26);
        setTitle("Enter Keystore Password for SSL");
    // end of component initialisation
        addWindowListener(new WinAdapter(this));

        // Register the action listeners
        EvtListener lis = new EvtListener();
        okButton.addActionListener(lis);
    }
    
    /**
     * Showing always places the frame at (50,50); hiding wakes whatever thread waits on the shared
     * lock.
     */
    public void setVisible(boolean b) {
        if (b) setLocation(50,50);
        super.setVisible(b);
        if (!b)
            try {
                // notify must hold the monitor. The event thread can enter here only because
                // readPassword's wait has released the lock.
                synchronized (lock) {
                    lock.notify();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
    }
    
    /**
     * The bounds above treat the frame as content only. Once the native peer exists the insets are
     * known, so the frame grows by them and every child shifts by the left and top insets. For
     * example, with insets of 30 at the top and 4 on the other sides, 370x151 becomes 378x185 and
     * label1 moves from (24,36) to (28,66).
     */
    public void addNotify() {
            Dimension size = getSize();
            super.addNotify();
            // The flag stops a second addNotify from growing the frame and shifting the children
            // again.
            if (fComponentsAdjusted)
                    return;
            // ajust component positions regarding insets
            Insets insets = getInsets();
            setSize(insets.left + insets.right + size.width, 
                            insets.top + insets.bottom + size.height);
            Component myComponents[] = getComponents();
            for (int i = 0; i < myComponents.length; i++) {
                    Component comp = myComponents[i];
                    Point compPosition = comp.getLocation();
                    compPosition.translate(insets.left, insets.top);
                    comp.setLocation(compPosition);
            }
            fComponentsAdjusted = true;
    }
    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    
    // Class for window close processing
    static class WinAdapter extends WindowAdapter {
            private final PasswordReader adaptee;
            WinAdapter(PasswordReader adaptee) {
                    this.adaptee = adaptee;
            }
            public void windowClosing(WindowEvent evt) {
                    // Only closing events from the frame this adapter was built for are passed on.
                    if (evt.getSource() == adaptee)
                            adaptee.PasswordReader_WindowClosing(evt);
            }
    }
    
    /**
     * Closing hides the frame, which notifies the lock, then disposes it.
     */
    void PasswordReader_WindowClosing(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    Label label1 = new Label();
    Label label2 = new Label();
    TextField keyStore = new TextField();
    Label label3 = new Label();
    TextField password = new TextField();
    Button okButton = new Button();
    
    // Inner class for listening for events
class EvtListener implements ActionListener {

     public void actionPerformed(ActionEvent e) {
          // Only the OK button is registered with this listener, but the source is still checked
          // before acting.
          if (e.getSource() == okButton)
         okButton_ActionPerformed(e);
     }
}

void okButton_ActionPerformed(ActionEvent event) {
    setVisible(false);
    dispose();
}


// Now the static methods.
public static String readPassword(String keyStore) {
    Object lock = new Object();
    // The lock is taken before the frame is shown, so a notify from the event thread cannot slip
    // in before wait starts; that thread blocks at its synchronized block until wait releases the
    // lock.
    synchronized(lock) {
        PasswordReader pr = new PasswordReader(lock);
        pr.keyStore.setText(keyStore);
        pr.setVisible(true);
        try {
            // Interruption is swallowed, so the method goes on to return whatever text is in the
            // field.
            lock.wait();
        }
        catch(Exception e) {}
        // The field still holds its text after dispose; an empty field yields an empty string.
        return pr.password.getText();
    }
}
}
