/*
 * Shows a text message in a modal dialog centered over the owning frame, with a read-only text
 * area and an OK button. The constructor makes the dialog modal before laying it out, so
 * setVisible(true) blocks until OK or the close box hides it. Both of those paths only hide the
 * dialog and never dispose it. addNotify applies the same one-time inset correction as the other
 * dialogs.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;

public class Message extends Dialog
{
	public Message(Frame parent, String t)
	{
		super(parent);

      setModal(true);
		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		setSize(252,136);
		setVisible(false);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(85,108,82,24);
		// A read-only TextArea is used so that text split with \n, as in the duplicate-name and
		// reserved-word messages, appears on separate lines.
		message.setEditable(false);
		add(message);
		message.setBounds(12,12,224,82);

      setTitle("Message");
		Message_WinListener lWin = new Message_WinListener(this);
		addWindowListener(lWin);
		Message_EvtListener lAction = new Message_EvtListener();
      okButton.addActionListener(lAction);

		// The text is set after layout and has to fit, or be scrolled, inside the fixed 224x82
		// area.
		message.setText(t);
	}

   public void addNotify()
	{
		Dimension d = getSize();
		super.addNotify();

		if (fComponentsAdjusted)
			return;

      // Adjust components according to the insets
		Insets ins = getInsets();
		// The size captured before super.addNotify is the content area, and the borders are added
		// around it here.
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

	boolean fComponentsAdjusted = false;

   public Message(Frame parent, String title, String t)
	{
		this(parent, t);
      setTitle(title);
   }

   public void setVisible(boolean b)
	{
		if(b)
      {
			Rectangle r1 = getParent().getBounds();
			Rectangle r2 = getBounds();
			// If the parent is narrower than the dialog, the offset goes negative; a parent 200
			// wide at x=50 gives x = 50 + (200-252)/2 = 24.
			setLocation(r1.x + (r1.width - r2.width) / 2, r1.y + (r1.height - r2.height) / 2);
		}
		super.setVisible(b);
	}

	Button okButton = new Button();
	TextArea message = new TextArea();

	class Message_WinListener extends java.awt.event.WindowAdapter
	{
		Message adaptee;

		Message_WinListener(Message adaptee)
		{
			this.adaptee = adaptee;
		}
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == adaptee)
				adaptee.Message_WindowClosing(event);
		}
	}

	void Message_WindowClosing(java.awt.event.WindowEvent event)
	{

      // Hiding instead of disposing keeps the peer alive, so a reused Message is not adjusted
      // again.
      setVisible(false);
	}

	class Message_EvtListener implements java.awt.event.ActionListener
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
      // OK and the close box behave identically; neither one records which of them was used.
      setVisible(false);
	}
}
