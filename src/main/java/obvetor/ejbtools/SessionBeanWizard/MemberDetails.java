/*
 * Builds a modal AWT dialog that asks for a field name, a type from a fixed list of Java primitive
 * types plus String, and whether to generate a setter. The caller shows it with setVisible(true),
 * which centres the dialog on its parent before showing it, and afterwards reads getOk() to learn
 * whether OK was accepted. OK accepts only when a name is entered and a type is selected;
 * otherwise a Message explains what is missing and the dialog stays open. Cancel hides the dialog
 * with bOk false, and closing the window also hides it.
 */
package obvetor.ejbtools.SessionBeanWizard;

import obvetor.ejbtools.Message;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
	Create a dialog for field info.
**/

public class MemberDetails extends Dialog {
    /**
     * Set true only by a validated OK press and back to false by Cancel; getOk() reports it.
     */
    boolean bOk = false;
    Frame frame;

    public MemberDetails(Frame frame) {

        super(frame);

        this.frame = frame;

        // With no layout manager, every component keeps the absolute bounds set below, measured
        // before addNotify shifts them by the window insets.
        setLayout(null);
        setBackground(java.awt.Color.lightGray);
        setSize(340, 224);
        setVisible(false);
        label1.setText("Field Name");
        add(label1);
        label1.setBounds(24, 24, 84, 24);
        add(fieldName);
        fieldName.setBounds(132, 24, 162, 24);
        label2.setText("Field Type");
        add(label2);
        label2.setBounds(24, 72, 79, 24);
        fieldType.addItem("String");
        fieldType.addItem("int");
        fieldType.addItem("boolean");
        fieldType.addItem("float");
        fieldType.addItem("char");
        fieldType.addItem("double");
        fieldType.addItem("byte");
        fieldType.addItem("short");
        fieldType.addItem("long");
        // Selecting index 0 makes "String" the default type, so the type check in
        // okButton_ActionPerformed passes unless the list is empty.
        try {
            fieldType.select(0);
        }
        catch (IllegalArgumentException e2) {
        }
        add(fieldType);
        fieldType.setBounds(132, 72, 162, 25);
        generateSetter.setLabel("Generate Setter method");
        add(generateSetter);
        generateSetter.setBounds(24, 120, 182, 24);
        okButton.setLabel("OK");
        add(okButton);
        okButton.setBounds(80, 180, 80, 24);
        cancelButton.setLabel("Cancel");
        add(cancelButton);
        cancelButton.setBounds(180, 180, 80, 24);

        setTitle("Session Bean Data Member");

        addWindowListener(new WinAdapter(this));

        EvtListener listener = new EvtListener();
        okButton.addActionListener(listener);
        cancelButton.addActionListener(listener);

        setModal(true);
    }

    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension d = getSize();

        // Insets are only known once the native peer exists, so the size recorded above is taken
        // before this call and the adjustment happens after it.
        super.addNotify();

        if (fComponentsAdjusted)
            return;

        // Adjust components according to the insets
        Insets insets = getInsets();
        // Grows the window by the borders and shifts each child by the left and top insets, e.g.
        // insets left 4 and top 23 move label1 from (24,24) to (28,47).
        setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(insets.left, insets.top);
            components[i].setLocation(p);
        }
        // Guards against shifting the components a second time if addNotify runs again.
        fComponentsAdjusted = true;
    }

    // Used for addNotify check.
    boolean fComponentsAdjusted = false;

    public MemberDetails(Frame frame, String sTitle) {
        this(frame);
        setTitle(sTitle);
    }

    public void setVisible(boolean b) {
        if (b) {
            Rectangle bounds = getParent().getBounds();
            Rectangle abounds = getBounds();

            // Centres on the parent, e.g. parent at (100,100) sized 800x600 and dialog 340x224
            // give x = 100 + 460/2 = 330 and y = 100 + 376/2 = 288.
            setLocation(bounds.x + (bounds.width - abounds.width) / 2, bounds.y + (bounds.height - abounds.height) / 2);
        }
        super.setVisible(b);
    }

    Label label1 = new Label();
    TextField fieldName = new TextField();
    Label label2 = new Label();
    java.awt.Choice fieldType = new java.awt.Choice();
    Checkbox generateSetter = new Checkbox();
    Button okButton = new Button();
    Button cancelButton = new Button();

    static class WinAdapter extends java.awt.event.WindowAdapter {
        private MemberDetails adaptee;

        WinAdapter(MemberDetails adaptee) {
            this.adaptee = adaptee;
        }

        public void windowClosing(WindowEvent e) {
            // Reacts only to close requests from the dialog it was built for.
            if (e.getSource() == adaptee)
                adaptee.MemberDetails_WindowClosing(e);
        }
    }

    void MemberDetails_WindowClosing(WindowEvent e) {
        setVisible(false);
    }

    class EvtListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object o = e.getSource();
            if (o == okButton) {
                okButton_ActionPerformed(e);
            } else if (o == cancelButton) {
                cancelButton_ActionPerformed(e);
            }
        }
    }

    void okButton_ActionPerformed(java.awt.event.ActionEvent event) {

        // An empty name stops OK with a message, leaving bOk unchanged and the dialog visible.
        if (fieldName.getText() == null || fieldName.getText().equals("")) {
            Message msg = new Message(frame, "Missing data", "Please enter a field name");
            msg.setVisible(true);
            // The Message is disposed once its setVisible(true) call has returned.
            msg.dispose();
            return;
        }
        if (fieldType.getSelectedIndex() < 0) {
            Message msg = new Message(frame, "Missing data", "Please select a field type");
            msg.setVisible(true);
            msg.dispose();
            return;
        }
        bOk = true;
        setVisible(false);
    }

    void cancelButton_ActionPerformed(java.awt.event.ActionEvent event) {

        bOk = false;
        setVisible(false);
    }

    public boolean getOk() {

        return bOk;
    }
}
