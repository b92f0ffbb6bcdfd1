/*
 * An exit confirmation dialog: Yes hides and disposes the owning frame, disposes itself and ends
 * the JVM with status 0, while No or the close box only dispose the dialog. Children sit at
 * absolute positions and are shifted by the native insets once in addNotify. Each call to
 * setVisible(true) centers the dialog over its parent and beeps. The frame field keeps the parent
 * given to the constructor so the Yes handler can close it.
 */
package obvetor.tools.i18n;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class QuitDialog extends Dialog {

    //DESIGN COMPONENTS
	Button yesButton = new Button();
	Button noButton = new Button();
	Label label1 = new Label();

	public QuitDialog(Frame parent, boolean modal) {
		super(parent, modal);
		// Field initializers, including frame = null, run before this body, so this assignment is
		// the one that stays.
		this.frame = parent;
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(337,135);
		// The override below only centers and beeps for true, so this call does neither.
		setVisible(false);
		yesButton.setLabel(" Yes ");
		add(yesButton);
		yesButton.setFont(new Font("Dialog", Font.BOLD, 12));
		yesButton.setBounds(72,80,79,22);
		noButton.setLabel("  No  ");
		add(noButton);
		noButton.setFont(new Font("Dialog", Font.BOLD, 12));
		noButton.setBounds(185,80,79,22);
		label1.setText("Please confirm: exit application?");
		label1.setAlignment(Label.CENTER);
		add(label1);
		label1.setBounds(78,33,180,23);
		setTitle("Exit confirmation");

		QuitDialogWindowListener aQuitDialogWindowListener = new QuitDialogWindowListener();
		addWindowListener(aQuitDialogWindowListener);
		EvtListener  aEvtListener = new EvtListener();
		noButton.addActionListener(aEvtListener);
		yesButton.addActionListener(aEvtListener);
	}
    
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension d = getSize();
        
        super.addNotify();
        
        if (fComponentsAdjusted)
            return;
        
        // Adjust components according to the insets
        setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(getInsets().left, getInsets().top);
            components[i].setLocation(p);
        }
        // Used for addNotify check.
        fComponentsAdjusted = true;
    }
    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    
    public QuitDialog(Frame parent, String title, boolean modal) {
		this(parent, modal);
		setTitle(title);
	}
    
    public void setVisible(boolean b) {
        if (b) {
            // Expects a non-null parent, as AboutDialog does.
            Rectangle r1 = getParent().getBounds();
            Rectangle r2 = getBounds();

            setLocation(r1.x + (r1.width - r2.width)/2, r1.y + (r1.height - r2.height)/2);
            // Beeps on every showing, not only the first.
            Toolkit.getDefaultToolkit().beep();
        }
        super.setVisible(b);
    }
    Frame frame = null;
	
	class QuitDialogWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent aEvent) {
			Object object = aEvent.getSource();
			if (object == QuitDialog.this)
				QuitDialog_WindowClosing(aEvent);
		}
	}

	class EvtListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			// One listener serves both buttons and routes by source; events from anything else are
			// ignored.
			if (object == yesButton)
				yesButton_ActionPerformed(event);
			else if (object == noButton)
				noButton_ActionPerformed(event);
		}
	}

	void yesButton_ActionPerformed(ActionEvent event) {
		yesButton_ActionPerformed_Interaction1(event);
	}

	/**
	 * Order matters: the frame is closed before the JVM exits. With a null frame the first call
	 * throws, the catch swallows it, and neither dispose nor exit happens.
	 */
	void yesButton_ActionPerformed_Interaction1(ActionEvent event) {
		try {
			// Hide the Frame
			frame.setVisible(false);
			// Dispose the Frame
			frame.dispose();
			// Dispose the Dialog
			dispose();
			// Exit Application
			System.exit(0);
		} catch (Exception e) {
		}
	}

	void noButton_ActionPerformed(ActionEvent event) {
		noButton_ActionPerformed_Interaction1(event);
	}

	/**
	 * Only the dialog closes; the owning frame and the application stay as they were.
	 */
	void noButton_ActionPerformed_Interaction1(ActionEvent event) {
		try {
			// Dispose the Dialog
			dispose();
		} catch (Exception e) {
		}
	}

	void QuitDialog_WindowClosing(WindowEvent aEvent) {
		QuitDialog_WindowClosing_Interaction1(aEvent);
	}

	void QuitDialog_WindowClosing_Interaction1(WindowEvent aEvent) {
		try {
			// Dispose the Dialog
			dispose();
		} catch (Exception e) {
		}
	}
}
