/*
 * A small fixed-size about box with two text labels and an OK button, placed at absolute pixel
 * positions. Each time it is shown it is centered over its parent frame, and it disposes itself
 * when OK is pressed or the window is closed. addNotify shifts every component by the window
 * insets once, after the native peer exists, so the hard-coded coordinates count from inside the
 * border.
 */
package obvetor.ejbtools.blizzard;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AboutDialog extends Dialog {

	public AboutDialog ( Frame frame, boolean modal ) {
		super( frame, modal );
		// With no layout manager, the setBounds calls below are the only positioning.
		setLayout (null);
		setBackground (Color.lightGray);
		// This is the client area; addNotify later grows the window by the insets so all of it
		// stays usable.
		setSize (278,142);
		setVisible (false);
		label1.setText ("Blizzard:  The Blazix EJB Wizard");
		add (label1);
		label1.setBounds (16,11,248,25);
		okButton.setLabel ("OK");
		add (okButton);
		okButton.setBounds (106,96,66,27);
		label2.setText ("(C) Copyright Acme Corp 2001");
		add (label2);
		label2.setBounds (16,48,240,22);
		setTitle ("Blizzard - About");
		this.addWindowListener( new WinAdapter( this ) );
		EvtListener listener = new EvtListener();
		okButton.addActionListener( listener );
	}

	public AboutDialog ( Frame frame, String title, boolean modal ) {
		this ( frame, modal );
		setTitle ( title );
	}

	public void addNotify() 
	{
		// Record the size of the window prior to calling parents addNotify.
		Dimension size = getSize ();
		
		// Insets are only meaningful once the peer exists, so the size is read before this call
		// and the insets after it.
		super.addNotify ();
		
		// Without this guard, a second addNotify would grow the window and shift the components
		// again.
		if ( fComponentsAdjusted )
			return;
		
		// Adjust components according to the insets
		Insets insets = getInsets ();
		// Example: with insets of 30 top and 4 on the other sides, the window becomes 286x176 and
		// label1 moves from (16,11) to (20,41).
		setSize ( insets.left + insets.right + size.width, insets.top + insets.bottom + size.height );
		Component components[] = getComponents ();
		for ( int i = 0; i < components.length; i++ )
		{
		Point p = components[ i ].getLocation ();
		p.translate ( insets.left, insets.top );
		components[ i ].setLocation ( p );
		}
		fComponentsAdjusted = true;
	}

	public void setVisible ( boolean b ) 
	{
		if ( b )
		{
			// Center the dialog over its parent
			Rectangle bounds = getParent ().getBounds ();
			Rectangle abounds = getBounds ();
			// Example: a parent at (50,50) sized 336x228 and a 286x176 dialog give (75,76); a
			// dialog larger than its parent gets a position above and left of it.
			setLocation ( bounds.x + ( bounds.width - abounds.width )/ 2,
			bounds.y + ( bounds.height - abounds.height )/2);
		}
		super.setVisible ( b );
	}

	Label label1 = new Label();
	Button okButton = new Button();
	Label label2 = new Label();

	boolean fComponentsAdjusted = false;

	class EvtListener implements ActionListener {
		public void actionPerformed ( ActionEvent e ) {
			Object s = e.getSource();
			// The listener matches by source identity; events from any other source are ignored.
			if ( s == okButton )
				okButton_ActionPerformed ( e );
		}
	}

	void okButton_ActionPerformed ( ActionEvent e ) {
		okButton_ActionPerformed_Interaction1 ( e );
	}

	void okButton_ActionPerformed_Interaction1 ( ActionEvent e ) {
		// Any exception from dispose is swallowed.
		try {
			dispose();
		} catch (Exception ex) {
		}
	}

	static class WinAdapter extends WindowAdapter {
		private final AboutDialog adaptee;
		WinAdapter ( AboutDialog adaptee ) {
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent e) {
			if ( e.getSource() == adaptee )
				adaptee.AboutDialog_WindowClosing ( e );
		}
	}

	void AboutDialog_WindowClosing ( WindowEvent e ) {
		AboutDialog_WindowClosing_Interaction1 ( e );
	}

	void AboutDialog_WindowClosing_Interaction1 ( WindowEvent e ) {
		try {
			dispose();
		} catch (Exception ex) {
		}
	}

}
