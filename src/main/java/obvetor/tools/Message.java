/*
 * Modal AWT dialog that shows a read-only message with either a single OK button or a two-button
 * pair (OK/Cancel or Yes/No), and records which button closed it. Callers build it and optionally
 * call setOkCancel or setYesNo. They then call setVisible(true), which blocks because the dialog
 * is modal, and read getOk afterwards. Components are placed at absolute coordinates and shifted
 * by the window insets once, in addNotify.
 */
package obvetor.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/*
 The Message class provides a tool for presenting messages in a 
 modal dialog box.
 */

public class Message extends Dialog
{
	/**
	 * Result read by getOk; starts true and keeps its last value when the dialog is closed from
	 * the window frame, since that path leaves it untouched.
	 */
	boolean ok = true;

	public Message(Frame f) {

		super(f);

		// {{INIT_CONTROLS
		setLayout(null);
		setBackground(new Color(12632256));
		setSize(456, 163);
		setVisible(false);
		singleOkButton.setLabel("OK");
		add(singleOkButton);
		singleOkButton.setBounds(168, 120, 100, 24);
		multiOkButton.setLabel("OK");
		add(multiOkButton);
		multiOkButton.setBounds(96, 120, 96, 24);
		// The two-button pair starts hidden; setOkCancel or setYesNo swaps it in for the single
		// centred OK button.
		multiOkButton.setVisible(false);
		multiCancelButton.setLabel("Cancel");
		add(multiCancelButton);
		multiCancelButton.setBounds(240, 120, 96, 24);
		multiCancelButton.setVisible(false);
		text.setEditable(false);
		add(text);
		text.setBounds(24, 12, 408, 84);
		//}}

		//{{REGISTER_LISTENERS
		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		SymAction lSymAction = new SymAction();
		multiOkButton.addActionListener(lSymAction);
		singleOkButton.addActionListener(lSymAction);
		multiCancelButton.addActionListener(lSymAction);
		//}}

		setModal(true);
	}

	/**
	 * Leaves the pair's labels unchanged, so after setYesNo they still read Yes and No.
	 */
	public void setOkCancel() { singleOkButton.setVisible(false); multiOkButton.setVisible(true); multiCancelButton.setVisible(true); }
	public void setYesNo() { singleOkButton.setVisible(false); multiOkButton.setVisible(true); multiCancelButton.setVisible(true);
						   multiOkButton.setLabel("Yes"); multiCancelButton.setLabel("No"); }
	
	public void setMessage(String p)
	{
		text.setText(p);
	}
	
	public void addNotify()
	{
		 // Record the size of the window prior to calling parents addNotify.
		 Dimension d = getSize();

		 // The size was captured before this call because insets are only known once the peer
		 // exists; the stored size is then treated as the client area, e.g. 456x163 with
		 // left/right insets 4 and top 23, bottom 4 becomes 464x190.
		 super.addNotify();

		 // Guard so a repeated addNotify neither grows the window nor shifts the components a
		 // second time.
		 if (fComponentsAdjusted)
			  return;

		 // Adjust components according to the insets
		 Insets insets = getInsets();
		 setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
		 Component components[] = getComponents();
		 for (int i = 0; i < components.length; i++)
		 {
			  Point p = components[i].getLocation();
			  p.translate(insets.left, insets.top);
			  components[i].setLocation(p);
		 }
		 fComponentsAdjusted = true;
	}


	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	public Message(Frame f , String title){
		this(f);
		setTitle(title);
	}

	public Message(Frame f , String title, String text){
		this(f);
		setTitle(title);
		setMessage( text );
	}

	public void setVisible(boolean b)
	{
		// Centring runs only when showing, so the constructor's setVisible(false) never touches
		// the parent; e.g. a parent at x=100 with width 800 and dialog width 456 gives x = 100 +
		// (800 - 456) / 2 = 272.
		if (b)
		{
			// center this dialog in its parent frame
			Rectangle bds = getParent().getBounds();
			Rectangle bdsm = this.getBounds();
			setLocation(bds.x + (bds.width - bdsm.width) / 2 , bds.y + (bds.height - bdsm.height) / 2 );
		}
		super.setVisible(b);

	}

	//{{DECLARE_CONTROLS
	java.awt.Button singleOkButton = new java.awt.Button();
	java.awt.Button multiOkButton = new java.awt.Button();
	java.awt.Button multiCancelButton = new java.awt.Button();
	java.awt.TextArea text = new java.awt.TextArea();
	//}}

	class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == Message.this)
				Message_WindowClosing(event);
		}
	}

	void Message_WindowClosing(java.awt.event.WindowEvent event) {
			setVisible(false);
	}


	class SymAction implements java.awt.event.ActionListener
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
		setVisible(false);
	}

	void singleOkButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		ok = true;
		setVisible(false);
	}
	
	void multiCancelButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		// Cancel or No is the only action that makes getOk return false.
		ok = false;
		setVisible(false);
	}

	public boolean getOk()
	{
		return ok;
	}
}
