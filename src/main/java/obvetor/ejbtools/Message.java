/*
 * A modal AWT dialog shows a read-only message with either one OK button or a pair of OK/Cancel or
 * Yes/No buttons. The caller sets the text and button mode and shows it; because it is modal, that
 * call blocks until a button or the window close hides it, and the caller then reads getOk.
 * Components sit at fixed pixel positions with no layout manager, and addNotify shifts them once
 * by the window insets.
 */
package obvetor.ejbtools;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;

//----
//	A modal dialog window that shows a message.



public class Message extends Dialog
{
	/**
	 * Changed only by the button handlers; closing the window from its frame hides it without
	 * touching this, so getOk then keeps the last value, true if no button was ever pressed.
	 */
	boolean ok = true;

	public Message(Frame parent)
	{
		super(parent);
		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		setSize(456,163);
		setVisible(false);
		singleOkButton.setLabel("OK");
		add(singleOkButton);
		singleOkButton.setBounds(168,120,100,24);
		multiOkButton.setLabel("OK");
		add(multiOkButton);
		multiOkButton.setBounds(96,120,96,24);
		multiOkButton.setVisible(false);
		multiCancelButton.setLabel("Cancel");
		add(multiCancelButton);
		multiCancelButton.setBounds(240,120,96,24);
		multiCancelButton.setVisible(false);
		text.setEditable(false);
		add(text);
		text.setBounds(24,12,408,84);

		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		EvtListener listener = new EvtListener();
		multiOkButton.addActionListener(listener);
		singleOkButton.addActionListener(listener);
		multiCancelButton.addActionListener(listener);

		setModal(true);
	}
	
	/**
	 * Keeps the constructor's OK and Cancel labels; only setYesNo relabels the pair.
	 */
	public void setOkCancel()
	{
		singleOkButton.setVisible(false);
		multiOkButton.setVisible(true);
		multiCancelButton.setVisible(true);
	}
	
	public void setYesNo()
	{
		singleOkButton.setVisible(false);
		multiOkButton.setVisible(true);
		multiCancelButton.setVisible(true);
		multiOkButton.setLabel( "Yes" );
		multiCancelButton.setLabel( "No" );
	}
	
	public void setMessage( String msg )
	{
		text.setText( msg );
	}
	

	/**
	 * Size is read before the peer exists, then grown by the insets, and every component is moved
	 * by the left and top insets so constructor coordinates measure from the inner area; with
	 * insets left 4, right 4, top 23, bottom 4 the 456x163 window becomes 464x190 and the OK
	 * button moves from (168,120) to (172,143). The flag stops a later addNotify from shifting
	 * again.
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

	public Message(Frame parent, String title)
	{
		this(parent);
		setTitle(title);
	}


	public Message(Frame parent, String title, String message)
	{
		this(parent);
		setTitle(title);
		setMessage(message);
	}

	/**
	 * Centers over the parent each time it is shown: with the parent at x 100 and 800 wide, a
	 * 456-wide dialog goes to x 100+(800-456)/2 = 272.
	 */
	public void setVisible(boolean b)
	{
		if(b)
		{
			Rectangle boundsbounds = getParent().getBounds();
			Rectangle bounds = getBounds();
	    
			setLocation(boundsbounds.x + (boundsbounds.width - bounds.width) / 2,
			boundsbounds.y + (boundsbounds.height - bounds.height) / 2);
		}
		super.setVisible(b);
	}


	Button singleOkButton = new Button();
	Button multiOkButton = new Button();
	Button multiCancelButton = new Button();
	
	TextArea text = new TextArea();

		

	class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == Message.this)
				Message_WindowClosing(event);
		}
	}

	void Message_WindowClosing(java.awt.event.WindowEvent event)
	{
		// Hide the Dialog
		setVisible( false );
	}

	class EvtListener implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == multiOkButton)
				multiOkButton_ActionPerformed(event);
			else if (object == singleOkButton)
				singleOkButton_ActionPerformed(event);
			else if (object == multiCancelButton)
				multiCancelButton_ActionPerformed(event);
		}
	}

	void multiOkButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		ok = true;
		
		setVisible( false );
	}

	void singleOkButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
			ok = true;
		
		setVisible( false );
	}

	void multiCancelButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		ok = false;

		setVisible( false );
	}
	
	public boolean getOk()
	{
		return ok;
	}
}
