/*
 * Asks the user to confirm leaving the application, and beeps when setVisible(true) centres it on
 * its parent frame. Yes hides and disposes the parent frame, disposes the dialog and ends the JVM
 * with status 0. No and the window close button only dispose the dialog, so the program goes on.
 * Whether the dialog is modal comes from the constructor argument.
 */
package obvetor.tools.blxpack;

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

//-----------------------------------------------------------------
/**
*  Quit with confirmation.
 */
//-----------------------------------------------------------------
public class QuitDialog extends Dialog {
		public QuitDialog(Frame parent, boolean modal) {
		super(parent,modal);
               // Kept because Yes must dispose the owner frame as well as this dialog.
               this.frame = parent;
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(337,135);
		setVisible(false);
		yesButton.setLabel(" Yes ");
		add(yesButton);
		yesButton.setFont(new Font("Dialog", Font.BOLD, 12));
		yesButton.setBounds(72,80,79,22);
		noButton.setLabel("  No  ");
		add(noButton);
		noButton.setFont(new Font("Dialog", Font.BOLD, 12));
		noButton.setBounds(185,80,79,22);
		label1.setText("Exit application?");
		label1.setAlignment(Label.CENTER);
		add(label1);
		label1.setBounds(78,33,180,23);
		setTitle("Exit Confirmation");
		addWindowListener(new WinAdapter(this));
		EvtListener eventListener = new EvtListener();
		noButton.addActionListener(eventListener);
		yesButton.addActionListener(eventListener);
	}

	public void addNotify() {
		// Grows the 337 by 135 layout size by the insets and moves each child by the left and top
		// insets, so the constructor's coordinates fall inside the client area. getInsets is read
		// afresh for each use, and the flag prevents a second pass.
		Dimension d = getSize();
		super.addNotify();
		if (fComponentsAdjusted)
			return;
		// Adjust components according to insets
		setSize((getInsets().left + getInsets().right) + d.width,
			(getInsets().top + getInsets().bottom) + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
	      }
		fComponentsAdjusted = true;
	}

	public QuitDialog(Frame parent, String title, boolean modal) {
		this(parent,modal);
		setTitle(title);
	}

	public void setVisible(boolean b) {
		if (b) {
			Rectangle parentBounds = getParent().getBounds();
			Rectangle bounds = getBounds();
			setLocation(parentBounds.x + (parentBounds.width - bounds.width) / 2,
				parentBounds.y + (parentBounds.height - bounds.height) / 2);
			// The beep comes only when the dialog is shown, after it has been centred.
			java.awt.Toolkit.getDefaultToolkit().beep();
		}
		super.setVisible(b);
	}

	boolean fComponentsAdjusted = false;

	Frame frame = null;
	Button yesButton = new Button();
	Button noButton = new Button();
	Label label1 = new Label();

	class EvtListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == yesButton)
				yesButton_ActionPerformed(event);
			else if (object == noButton)
				noButton_ActionPerformed(event);
		}
	}

	void yesButton_ActionPerformed(ActionEvent event) {
		yesButton_ActionPerformed_Interaction1(event);
	}

	void yesButton_ActionPerformed_Interaction1(ActionEvent event) {
		try {
			// The parent is hidden and disposed first, then this dialog, then the JVM exits. Any
			// exception is swallowed; if frame is null, for example, the NullPointerException is
			// caught and System.exit is never reached.
			frame.setVisible(false);
                        frame.dispose();
			dispose();
			System.exit(0);
		}
		catch (Exception e) {
		}
	}

	void noButton_ActionPerformed(ActionEvent event) {
		noButton_ActionPerformed_Interaction1(event);
	}

	void noButton_ActionPerformed_Interaction1(ActionEvent event) {
		try {
			// Only this dialog is released, and the parent frame stays open.
			dispose();
		}
		catch (Exception e) {
		}
	}

	static class WinAdapter extends WindowAdapter {
		private final QuitDialog adaptee;
		WinAdapter(QuitDialog adaptee) {
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent event) {
			if (event.getSource() == adaptee)
				adaptee.QuitDialog_WindowClosing(event);
		}
	}

	void QuitDialog_WindowClosing(WindowEvent event) {
		QuitDialog_WindowClosing_Interaction1(event);
	}

	void QuitDialog_WindowClosing_Interaction1(WindowEvent event) {
		try {
			// Closing from the title bar is handled the same way as No.
			dispose();
		}
		catch (Exception e) {
		}
	}
}
