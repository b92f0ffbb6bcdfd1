/*
 * Shows a modal dialog for one ServerData that fetches its log or starts a new log file. Viewing
 * reads an optional line count, hides the dialog, and either asks a running server directly over
 * its admin connection or passes the request to the manager with the server's index. Restarting
 * always goes through ServerData.restartLog. The component fields are initialized before the
 * constructor body runs, which lets the constructor configure and place them.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ServerLog extends Dialog {
	ServerData sd;
	public ServerLog(Frame parent, ServerData sd)
	{
		super(parent);
		this.sd = sd;
		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		// The size and bounds are client-area values; addNotify later grows the window by the
		// frame insets.
		setSize(367,194);
		setVisible(false);
		viewLog.setLabel("View Server Log");
		add(viewLog);
		viewLog.setBounds(24,24,108,24);
		onlyLast.setState(true);
		onlyLast.setLabel("only last");
		add(onlyLast);
		onlyLast.setBounds(156,24,76,24);
		numLines.setText("200");
		add(numLines);
		numLines.setBounds(240,24,40,24);
		label1.setText("lines");
		add(label1);
		label1.setBounds(288,24,50,22);
		restartLog.setLabel("Restart Log");
		add(restartLog);
		restartLog.setBounds(24,108,108,25);
		label2.setText("Closes existing logfile and starts new one");
		add(label2);
		label2.setBounds(40,144,247,24);
		label3.setText("Retrieves complete server log or last N lines of it");
		add(label3);
		label3.setBounds(40,60,300,26);
		setTitle("Server Log File");

		addWindowListener(new WinAdapter(this));
		EvtListener oListener = new EvtListener();
		viewLog.addActionListener(oListener);
		restartLog.addActionListener(oListener);
		setModal(true);
	}

	/**
	 * Insets are known only once the peer exists. On the first call the window grows by the insets
	 * and every component shifts by the left and top inset; the flag stops later calls from
	 * shifting them again. Example: 367x194 with insets of 4, 4, 23 and 4 becomes 375x221, and
	 * viewLog moves to 28,47.
	 */
	public void addNotify()
	{
		// Record the size of the window prior to calling parents addNotify.
		java.awt.Dimension size = getSize();

		super.addNotify();

		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
		java.awt.Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			java.awt.Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	// Shows or hides the component depending on the boolean flag b.
	// @param b  if true, show the component; otherwise, hide the component.
	// @see java.awt.Component#isVisible
	public void setVisible(boolean b) {
		// Centers the dialog over its parent: a parent at 100,100 of 800x600 places a 375x221
		// dialog at 312,289.
		if ( b ) {
			java.awt.Rectangle bnds = getParent().getBounds();
			java.awt.Rectangle mine = getBounds();
			setLocation(bnds.x + (bnds.width-mine.width)/2,
				bnds.y + (bnds.height-mine.height)/2);
		}
		super.setVisible(b);
	}

	java.awt.Button viewLog = new java.awt.Button();
	java.awt.Checkbox onlyLast = new java.awt.Checkbox();
	java.awt.TextField numLines = new java.awt.TextField();
	java.awt.Label label1 = new java.awt.Label();
	java.awt.Button restartLog = new java.awt.Button();
	java.awt.Label label2 = new java.awt.Label();
	java.awt.Label label3 = new java.awt.Label();

	private static class WinAdapter extends WindowAdapter {
		private final ServerLog owner;

		private WinAdapter(ServerLog owner) {
			this.owner = owner;
		}

		@Override
		public void windowClosing(WindowEvent event) {
			// Reacts only to closing this dialog.
			if (event.getSource() == owner) {
				owner.ServerLog_WindowClosing(event);
			}
		}
	}

	void ServerLog_WindowClosing(WindowEvent event) {
		// Hide the Window
		setVisible(false);
	}

	private class EvtListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if ( object == viewLog )
				viewLog_ActionPerformed(event);
			else if ( object == restartLog )
				restartLog_ActionPerformed(event);
		}
	}

	/**
	 * -1 requests the entire log. A count that is not a number shows an error and leaves the
	 * dialog open. When the server is not running, the manager fetches the log by the server's
	 * index.
	 */
	void viewLog_ActionPerformed(ActionEvent event) {
		int lines = -1;
		if ( onlyLast.getState() ) {
			try {
				lines = Integer.parseInt(numLines.getText());
			} catch (Exception e) {
				(new Message((Frame)this.getParent(),"Error in Input","Number of lines is not correctly formatted")).setVisible(true);
				return;
			}
		}
		setVisible(false);
		if ( sd.running ) sd.viewLog((Frame)this.getParent(),lines);
		else              sd.manager.getLog(sd.index,lines);
	}

	/**
	 * Unlike viewing, restarting leaves this dialog showing.
	 */
	void restartLog_ActionPerformed(ActionEvent event) {
		sd.restartLog((Frame)this.getParent());
	}
}
