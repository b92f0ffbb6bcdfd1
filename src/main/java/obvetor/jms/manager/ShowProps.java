/*
 * Shows a dialog with a queue-name label, a scrollable list of property entries and a Close
 * button. Nothing in this class adds items to the props list or changes nameLabel past its initial
 * text, so both are package-visible for the code that opens the dialog. The dialog is laid out
 * with absolute bounds, then addNotify widens it by the window insets and shifts every child by
 * those insets. Closing the window or pressing Close only hides the dialog, so it can be shown
 * again.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Show Properties Dialog class.
 * This class is used to show the list of the queue properties
 */

public class ShowProps extends Dialog{

	public ShowProps(Frame parent) {
		super(parent);
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(280,269);
		// This goes through the overridden setVisible with false, so no centering runs before the
		// parent and size are settled.
		setVisible(false);
		nameLabel.setText("Queue Name:");
		add(nameLabel);
		nameLabel.setBounds(24,12,228,18);
		label1.setText("Properties");
		add(label1);
		label1.setBounds(24,48,110,18);
		add(scrollPane1);
		scrollPane1.setBounds(60,84,192,132);
		scrollPane1.add(props);
		props.setBounds(2,2,188,128);
		closeButton.setLabel("Close");
		add(closeButton);
		closeButton.setBounds(104,228,72,24);
		// The three-argument constructor calls setTitle again after this, so its title replaces
		// this default.
		setTitle("Properties");

		WinListener aWinListener = new WinListener(this);
		addWindowListener(aWinListener);
		EvtListener EvtListener = new EvtListener();
		closeButton.addActionListener(EvtListener);
	}

	public ShowProps(Frame parent, boolean modal) {
		this(parent);
		setModal(modal);
	}

	/**
	 * The size is read before super.addNotify because insets are only known once the peer exists.
	 * The window then grows by the insets so the 280x269 client area is kept.
	 */
	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension size = getSize();

		super.addNotify();

		// Without this flag a second addNotify, such as after dispose and re-show, would shift
		// every component by the insets again.
		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++){
			Point p = components[i].getLocation();
			// With insets left 4 and top 23, the Close button at (104,228) moves to (108,251).
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	public ShowProps(Frame parent, String title, boolean modal) {
		this(parent, modal);
		setTitle(title);
	}

	/**
	 * Centers the dialog over its parent when it is shown.
	 */
	public void setVisible(boolean b) {
		if (b) {
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			// Integer division rounds down: a parent at (0,0,800,600) places this 280x269 dialog
			// at (260,165).
			setLocation(bounds.x + (bounds.width - abounds.width) / 2, bounds.y + (bounds.height - abounds.height) / 2);
		}
		super.setVisible(b);
	}

	Label nameLabel = new Label();
	Label label1 = new Label();
	ScrollPane scrollPane1 = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	List props = new List();
	Button closeButton = new Button();

	private static class WinListener extends WindowAdapter {
		private final ShowProps owner;
		private WinListener(ShowProps thisOwner) { owner = thisOwner;}
		/**
		 * Only events from the owning dialog are forwarded, so a shared listener cannot hide the
		 * wrong window.
		 */
		public void windowClosing(WindowEvent event) {
			if (event.getSource() == owner)
				owner.ShowProps_WindowClosing(event);
		}
	}

	void ShowProps_WindowClosing(WindowEvent e) {
		setVisible(false);
	}

	private class EvtListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == closeButton )
				closeButton_ActionPerformed(event);
		}
	}

	void closeButton_ActionPerformed(ActionEvent event) {
		setVisible(false);
	}
}
