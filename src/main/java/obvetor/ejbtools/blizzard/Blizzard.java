/*
 * Main window of the wizard launcher: a frame with two labels, two buttons and a File/Help menu
 * bar, all at absolute positions. main builds the frame, stores the command-line arguments, clears
 * DefaultConnect.defaultLoad and shows it at (50,50). One shared action listener routes events by
 * source. Exit and closing the window both open a modal QuitDialog, About opens a modal
 * AboutDialog, and each button starts the entity-bean or session-bean wizard and then hides this
 * frame. addNotify applies the same one-time inset adjustment as the about dialog.
 */
package obvetor.ejbtools.blizzard;

import obvetor.ejbtools.EntityBeanWizard.Main;
import obvetor.ejbtools.QuitDialog;
import obvetor.ejbtools.SessionBeanWizard.SessionMain;
import obvetor.server.utils.DefaultConnect;
import obvetor.utils.Images;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Blizzard extends Frame {

	public Blizzard () {
		setLayout (null);
		setBackground (Color.lightGray);
		// Client area size; addNotify adds the insets to it.
		setSize (326,194);
		setVisible (false);
		openFileDialog1.setMode (FileDialog.LOAD);
		openFileDialog1.setTitle ("Open");
		label1.setText ("Blizzard:  The Blazix EJB Wizard");
		add (label1);
		label1.setBounds (72,12,192,36);
		label2.setText ("Copyright (C) Acme Corp 2001");
		add (label2);
		label2.setBounds (48,48,264,24);
		createEntityBean.setLabel ("Create an Entity Bean");
		add (createEntityBean);
		createEntityBean.setBackground (java.awt.Color.lightGray);
		createEntityBean.setBounds (84,96,147,24);
		createSessionBean.setLabel ("Create a Session Bean");
		add (createSessionBean);
		createSessionBean.setBackground (java.awt.Color.lightGray);
		createSessionBean.setBounds (84,132,147,24);
		setTitle ("Blizzard:  Blazix EJB Wizard");
		menu1.setLabel ("File");
		menu1.add (exitMenuItem);
		exitMenuItem.setLabel ("Exit");
		mainMenuBar.add (menu1);
		menu3.setLabel ("Help");
		menu3.add (aboutMenuItem);
		aboutMenuItem.setLabel ("About...");
		mainMenuBar.add (menu3);
		setMenuBar (mainMenuBar);
		addWindowListener( new WinAdapter( this ) );
		EvtListener listener = new EvtListener();
		exitMenuItem.addActionListener( listener );
		aboutMenuItem.addActionListener( listener );
		createEntityBean.addActionListener( listener );
		createSessionBean.addActionListener( listener );
		Images.setFrameIconImage(this);
	}

	public Blizzard ( String title ) {
		this ();
		setTitle ( title );
	}

	public void setVisible ( boolean b ) 
	{
		if ( b )
		{
			// Unlike AboutDialog's centering, every call with true moves the frame back to
			// (50,50).
			setLocation (50, 50);
		}
		super.setVisible ( b );
	}

	static public void main ( String args[] ) 
	{
		try
		{
		// Create a new instance of our application's frame, 
		// and make it visible.
			Blizzard blizzard = new Blizzard();
			// Stored before the frame is shown, so no button press can run before the field is
			// set.
			blizzard.args = args;
			DefaultConnect.defaultLoad = false;
			blizzard.setVisible (true);
		}
		catch(Throwable t)
		{
			// Any failure while building or showing the frame is printed, and the process exits
			// with status 1.
			System.err.println(t);
			t.printStackTrace();
			//Ensure the application exits with an error condition.
			System.exit(1);
		}
	}

	public void addNotify() 
	{
		// Record the size of the window prior to calling parents addNotify.
		Dimension size = getSize ();
		
		super.addNotify ();
		
		// Guards against growing and shifting a second time if the peer is created again.
		if ( fComponentsAdjusted )
			return;
		
		// Adjust components according to the insets
		setSize ( getInsets ().left + getInsets ().right + size.width, getInsets ().top + getInsets ().bottom + size.height );
		// Each component moves by the left and top insets; for example, with a 4-pixel left inset
		// and a 30-pixel top inset, createEntityBean goes from (84,96) to (88,126).
		Component components[] = getComponents ();
		for ( int i = 0; i < components.length; i++ )
		{
			Point p = components[ i ].getLocation ();
			p.translate ( getInsets ().left, getInsets ().top );
			components[ i ].setLocation ( p );
		}
		fComponentsAdjusted = true;
	}

	boolean fComponentsAdjusted = false;
	FileDialog openFileDialog1 = new FileDialog(this);
	Label label1 = new Label();
	Label label2 = new Label();
	Button createEntityBean = new Button();
	Button createSessionBean = new Button();

	MenuBar mainMenuBar = new MenuBar();
	Menu menu1 = new Menu();
	MenuItem exitMenuItem = new MenuItem();
	Menu menu3 = new Menu();
	MenuItem aboutMenuItem = new MenuItem();

	class EvtListener implements ActionListener {
		public void actionPerformed ( ActionEvent e ) {
			Object s = e.getSource();
			// Sources are compared by identity; an event from anything else does nothing.
			if ( s == Blizzard.this.aboutMenuItem )
				aboutMenuItem_ActionPerformed ( e );
			else if ( s == Blizzard.this.exitMenuItem )
				exitMenuItem_ActionPerformed ( e );
			else if ( s == Blizzard.this.createEntityBean )
				createEntityBean_ActionPerformed ( e );
			else if ( s == Blizzard.this.createSessionBean )
				createSessionBean_ActionPerformed ( e );
		}
	}

	static class WinAdapter extends WindowAdapter {
		private final Blizzard adaptee;
		WinAdapter ( Blizzard adaptee ) {
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent e) {
			if ( e.getSource() == adaptee )
				adaptee.Blizzard_WindowClosing ( e );
		}
	}

	void Blizzard_WindowClosing ( WindowEvent e ) {
		Blizzard_WindowClosing_Interaction1 ( e );
	}

	void Blizzard_WindowClosing_Interaction1 ( WindowEvent e ) {
		try {
			// Closing the window does not dispose this frame here; only the modal QuitDialog is
			// shown, and any exception is swallowed.
			new QuitDialog(this, true).setVisible(true);
		} catch (Exception ex) {
		}
	}

	void aboutMenuItem_ActionPerformed ( ActionEvent e ) {
		aboutMenuItem_ActionPerformed_Interaction1 ( e );
	}

	void aboutMenuItem_ActionPerformed_Interaction1 ( ActionEvent e ) {
		try {
			// Modal, so setVisible blocks until the about box is disposed.
			AboutDialog about = new AboutDialog ( this, true );
			about.setVisible ( true );
		} catch (Exception ex) {
		}
	}

	void exitMenuItem_ActionPerformed ( ActionEvent e ) {
		exitMenuItem_ActionPerformed_Interaction1 ( e );
	}

	void exitMenuItem_ActionPerformed_Interaction1 ( ActionEvent e ) {
		try {
			new QuitDialog(this, true).setVisible(true);
		} catch (Exception ex) {
		}
	}

	void createEntityBean_ActionPerformed ( ActionEvent e ) {
		// Passes the arguments given to Blizzard.main; the field is null if the frame was created
		// without main.
		Main.main(this.args);
		// The frame is hidden rather than disposed, so it can be shown again with
		// setVisible(true).
		this.setVisible(false);
	}

	void createSessionBean_ActionPerformed ( ActionEvent e ) {
		(new SessionMain()).setVisible(true);
		this.setVisible(false);
	}

	String[] args;
}
