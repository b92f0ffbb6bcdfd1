/*
 * Shows a small fixed-layout informational window with two text labels and an OK button, centered
 * over its parent frame each time it is shown. The constructor places every child at absolute
 * coordinates, and addNotify later enlarges the window and shifts the children by the frame
 * insets, but only once. The OK button and the window close box each go through their own listener
 * class to a handler that disposes the dialog.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;

public class AboutDialog extends Dialog
{

	public AboutDialog(Frame parent, boolean modal)
	{
		super(parent, modal);

		// With a null layout, the setBounds calls below decide every position, measured as if
		// there were no title bar or border until addNotify corrects them.
		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		setSize(249,150);
		setVisible(false);
		label1.setText("Blazix JMS Manager");
		add(label1);
		label1.setBounds(60,36,166,21);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(96,108,66,27);
		label2.setText("Copyright (C) Acme Corp, 2001");
		add(label2);
		label2.setBounds(12,60,228,24);

      setTitle("About JMS Manager");
		AboutDialog_WinListener lWin = new AboutDialog_WinListener(this);
		addWindowListener(lWin);
		AboutDialog_EvtListener lAction = new AboutDialog_EvtListener();
      okButton.addActionListener(lAction);
	}
	
   public AboutDialog(Frame parent, String title, boolean modal)
	{
		this(parent, modal);
      setTitle(title);
   }

   public void addNotify()
	{
		// The size is read before super.addNotify because the insets are only known once the
		// native peer exists, and this stored size is the content area that gets enlarged.
		Dimension d = getSize();
		super.addNotify();

		// The flag stops the inset shift from being applied a second time when the peer is created
		// again after a dispose.
		if (fComponentsAdjusted)
			return;

      // Adjust components according to the insets
		Insets ins = getInsets();
		// With insets left 4, top 23, right 4 and bottom 4, for example, 249x150 becomes 257x177
		// and label1 moves from (60,36) to (64,59).
		setSize(ins.left + ins.right + d.width, ins.top + ins.bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(ins.left, ins.top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

   public void setVisible(boolean b)
	{
		if(b)
      {
			Rectangle r1 = getParent().getBounds();
			Rectangle r2 = getBounds();
			// With the parent at (100,100) sized 600x400, for example, x = 100 + (600-249)/2 = 275
			// and y = 100 + (400-150)/2 = 225, using integer division.
			setLocation(r1.x + (r1.width - r2.width) / 2, r1.y + (r1.height - r2.height) / 2);
		}

      super.setVisible(b);
	}

	Label label1 = new Label();
	Button okButton = new Button();
	Label label2 = new Label();

   boolean fComponentsAdjusted = false;

	class AboutDialog_EvtListener implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == okButton)
				okButton_ActionPerformed(event);
		}
	}

	void okButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		okButton_ActionPerformed_Interaction1(event);
	}

	void okButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
	{
		// Disposing releases the native window instead of only hiding it, so showing the dialog
		// again recreates the peer.
		try {
			// Hide the About dialog
			dispose();
		} catch (Exception e)
		{
		}
	}

	class AboutDialog_WinListener extends java.awt.event.WindowAdapter
	{
		AboutDialog adaptee;

		AboutDialog_WinListener(AboutDialog adaptee)
		{
			this.adaptee = adaptee;
		}
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == adaptee)
				adaptee.AboutDialog_WindowClosing(event);
		}
	}

	void AboutDialog_WindowClosing(java.awt.event.WindowEvent event)
	{
		AboutDialog_WindowClosing_Interaction1(event);
	}

	void AboutDialog_WindowClosing_Interaction1(java.awt.event.WindowEvent event)
	{
		try {
			dispose();
		} catch (Exception e)
		{
		}
	}
}
