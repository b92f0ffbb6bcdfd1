/*
 * Asks a yes/no question in a modal dialog centered over the parent, and stores the answer in
 * confirm for the caller to read after setVisible(true) returns. The constructor places two
 * buttons and a centered label that holds the question text, and each time the dialog is shown it
 * beeps. Yes and No set confirm and hide the dialog. The close box disposes the dialog without
 * changing confirm, so it reads false unless Yes was pressed earlier.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class ConfirmDialog extends Dialog
{
   boolean	confirm = false;

	public ConfirmDialog(Frame parent, String t)
	{
		// Passing true makes the dialog modal, which is what lets the caller read confirm as soon
		// as showing it returns.
		super(parent, true);
      frame = parent;

		setLayout(null);
		setBackground(java.awt.Color.lightGray);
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
		text.setText("");
		text.setAlignment(Label.CENTER);
		add(text);
		text.setBounds(24,12,300,36);

      setTitle("Exit Confirmation");
		ConfirmDialog_WinListener lWin = new ConfirmDialog_WinListener(this);
		addWindowListener(lWin);
		ConfirmDialog_EvtListener lAction = new ConfirmDialog_EvtListener();
      noButton.addActionListener(lAction);
		yesButton.addActionListener(lAction);

		// The question text is set last and replaces the empty text used during layout; an AWT
		// Label shows a single line.
		text.setText(t);
	}

   public void addNotify()
	{
		Dimension d = getSize();
		super.addNotify();

		if (fComponentsAdjusted)
			return;

      // Adjust components according to the insets
      setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	boolean fComponentsAdjusted = false;

   public ConfirmDialog(Frame parent, String title, String t)
	{
		this(parent, t);
      setTitle(title);
   }

   public void setVisible(boolean b)
	{
		if  (b)
      {
			Rectangle r1 = this.getParent().getBounds();
			Rectangle r2 = this.getBounds();

			// With the parent at (0,0) sized 800x600, for example, the dialog goes to (0 +
			// (800-337)/2, 0 + (600-135)/2) = (231,232).
			setLocation(r1.x + (r1.width - r2.width) / 2, r1.y + (r1.height - r2.height) / 2);
			// Beeps on every show, after centering and before the dialog appears.
			Toolkit.getDefaultToolkit().beep();
		}

      super.setVisible(b);
	}

	Frame frame = null;

	Button yesButton = new Button();
	Button noButton = new Button();
	Label text = new Label();

	class ConfirmDialog_EvtListener implements java.awt.event.ActionListener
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

	void yesButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
	{
      // confirm is set before hiding because hiding a modal dialog releases the waiting caller,
      // which reads the flag straight away.
      confirm = true;
		setVisible(false);
	}

	void noButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		noButton_ActionPerformed_Interaction1(event);
	}

	void noButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
	{
      confirm = false;
		// No writes false explicitly, so the answer does not depend on any value left from an
		// earlier Yes.
		setVisible(false);
	}

	class ConfirmDialog_WinListener extends java.awt.event.WindowAdapter
	{
		ConfirmDialog adaptee;

		ConfirmDialog_WinListener(ConfirmDialog adaptee)
		{
			this.adaptee = adaptee;
		}
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == adaptee)
				adaptee.ConfirmDialog_WindowClosing(event);
		}
	}

	void ConfirmDialog_WindowClosing(java.awt.event.WindowEvent event)
	{
		ConfirmDialog_WindowClosing_Interaction1(event);
	}

	void ConfirmDialog_WindowClosing_Interaction1(java.awt.event.WindowEvent event)
	{
		try {
			// Unlike Yes and No, closing the window disposes it and leaves confirm untouched.
			dispose();
		} catch (Exception e)
		{
		}
	}
}
