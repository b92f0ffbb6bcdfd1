/*
 * Asks the user to confirm leaving the program and ends the process on Yes. Yes hides and disposes
 * the parent frame, disposes the dialog and calls System.exit(0); No or closing the window only
 * disposes the dialog. Components sit at fixed positions that addNotify shifts by the window
 * insets once, and showing the dialog centers it over its parent and sounds a beep.
 */
package obvetor.ejbtools;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

//----
//	A dialog window that asks for confirmation before exiting.





public class QuitDialog extends java.awt.Dialog
{
	/**
	 * The parent is kept in frame because the Yes handler hides and disposes it; modal decides
	 * whether showing the dialog blocks the caller.
	 */
	public QuitDialog(Frame parent, boolean modal)
	{
		super(parent, modal);
		frame = parent;
		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		setSize(337,135);
		setVisible(false);
		yesButton.setLabel(" Yes ");
		add(yesButton);
		yesButton.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
		yesButton.setBounds(72,80,79,22);
		noButton.setLabel("  No  ");
		add(noButton);
		noButton.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
		noButton.setBounds(185,80,79,22);
		label1.setText("Please confirm:  Exit the wizard?");
		label1.setAlignment(java.awt.Label.CENTER);
		add(label1);
		label1.setBounds(24,33,288,27);
		setTitle("Blizzard: Blazix EJB Wizard");

		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		EvtListener listener = new EvtListener();
		noButton.addActionListener(listener);
		yesButton.addActionListener(listener);

	}

	/**
	 * Grows the window by the insets and moves every component by the left and top insets, once
	 * only because of fComponentsAdjusted, so the fixed coordinates set in the constructor stay
	 * clear of the frame border.
	 */
	public void addNotify()
	{
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();

		super.addNotify();

		if ( fComponentsAdjusted )
			return;

		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + d.width, 
			getInsets().top + getInsets().bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		// Used for addNotify check.
		fComponentsAdjusted = true;
	}
	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	/**
	 * Replaces the title that the main constructor sets.
	 */
	public QuitDialog(Frame parent, String title, boolean modal)
	{
		this(parent, modal);
		setTitle(title);
	}

	public void setVisible(boolean b)
	{
		if(b)
		{
			Rectangle boundsbounds = getParent().getBounds();
			Rectangle bounds = getBounds();
	    
			setLocation(boundsbounds.x + (boundsbounds.width - bounds.width) / 2,
			boundsbounds.y + (boundsbounds.height - bounds.height) / 2);
	    
			// The beep sounds only when the dialog is being shown, not when it is hidden.
			Toolkit.getDefaultToolkit().beep();  
		}
		super.setVisible(b);
	}

	Frame frame = null;
	Button yesButton = new Button();
	Button noButton = new Button();
	Label label1 = new Label();

		

	class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == QuitDialog.this)
				QuitDialog_WindowClosing(event);
		}
	}

	void QuitDialog_WindowClosing(java.awt.event.WindowEvent event)
	{
		QuitDialog_WindowClosing_Interaction1(event);
	}

	void QuitDialog_WindowClosing_Interaction1(java.awt.event.WindowEvent event)
	{
		try {

			// Close the dialog
			this.dispose();

		} catch (Exception e){
		}
	}

	class EvtListener implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == yesButton)
				yesButton_ActionPerformed(event);
			else if (object == noButton)
				noButton_ActionPerformed(event);
		}
	}

	void yesButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		yesButton_ActionPerformed_Interaction1(event);
	}

	/**
	 * Any exception from hiding, disposing or exiting is caught and ignored, so the handler gives
	 * no sign of failure.
	 */
	void yesButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
	{
		try {

			// Hide the frame
			frame.setVisible(false);
			frame.dispose();

			// Close the dialog
			this.dispose();

			// Terminates the JVM with status 0, after the frame and dialog have been released.
			System.exit(0);

		} catch (Exception e){
		}
	}

	void noButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		noButton_ActionPerformed_Interaction1(event);
	}

	void noButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
	{
		try {

			// Close the dialog
			this.dispose();

		} catch (Exception e){
		}
	}
}
