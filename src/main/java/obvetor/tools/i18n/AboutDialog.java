/*
 * An about box with two fixed text labels and an OK button, placed by absolute coordinates,
 * centered over its parent each time it is shown, and disposed by either OK or the window's close
 * box. The constructor positions children as if the window had no border; addNotify then grows the
 * window by its native insets and shifts every child by the top-left inset, only once, as guarded
 * by fComponentsAdjusted. Two inner listeners check the event source and forward through a pair of
 * handler methods that end in dispose.
 */
package obvetor.tools.i18n;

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

    //DESIGN COMPONENTS
	Label label1 = new Label();
	Button okButton = new Button();
	Label label2 = new Label();

	public AboutDialog(Frame parent, boolean modal) {
		super(parent, modal);
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(279,148);
		// This goes through the override below, which only centers when passed true, so false just
		// passes to Dialog.
		setVisible(false);
		label1.setText("Blazix Translation Tag Extractor");
		add(label1);
		label1.setBounds(54,23,186,21);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(107,97,66,27);
		label2.setText("Copyright (C) Northwind Labs, 2001");
		add(label2);
		label2.setBounds(36,48,228,24);
		setTitle("About Tag Extractor");

		AboutDialogWindowListener aAboutDialogWindowListener = new AboutDialogWindowListener();
		addWindowListener(aAboutDialogWindowListener);
		EvtListener  aEvtListener = new EvtListener();
		okButton.addActionListener(aEvtListener);
	}
	
	/**
	 * Same layout as the other constructor, with the fixed title replaced by the given one.
	 */
	public AboutDialog(Frame parent, String title, boolean modal) {
		this(parent, modal);
		setTitle(title);
	}
    
    /**
     * The size is read before super.addNotify because the insets are only known once the native
     * peer exists. Example: with insets left 4, top 23, right 4 and bottom 4, 279x148 becomes
     * 287x175, and the OK button moves from (107,97) to (111,120).
     */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension d = getSize();
        
        super.addNotify();
        
        // A peer can be created again after removeNotify; the flag keeps the size and offsets from
        // being added a second time.
        if (fComponentsAdjusted)
            return;
        
        // Adjust components according to the insets
        Insets insets = getInsets();
        setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(insets.left, insets.top);
            components[i].setLocation(p);
        }
        // Used for addNotify check.
        fComponentsAdjusted = true;
    }
    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    
    public void setVisible(boolean b) {
        if (b) {
            // Center the dialog over its parent
            Rectangle r1 = getParent().getBounds();
            Rectangle r2 = getBounds();
            
            // Integer division centers both axes. Example: a parent at (100,100) sized 500x400 and
            // a 287x175 dialog give (206,212). A dialog larger than its parent gets a negative
            // offset and overhangs it.
            setLocation(r1.x + (r1.width - r2.width)/2, r1.y + (r1.height - r2.height)/2);
        }
        super.setVisible(b);
    }
	class AboutDialogWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent aEvent) {
			Object object = aEvent.getSource();
			// Reacts only to events whose source is this dialog.
			if (object == AboutDialog.this)
				AboutDialog_WindowClosing(aEvent);
		}
	}

	void AboutDialog_WindowClosing(WindowEvent aEvent) {
		AboutDialog_WindowClosing_Interaction1(aEvent);
	}

	void AboutDialog_WindowClosing_Interaction1(WindowEvent aEvent) {
		// Any exception from dispose is swallowed and the dialog may stay open.
		try {
			// Dispose the Dialog
			dispose();
		} catch (Exception e) {
		}
	}

	class EvtListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == okButton)
				okButton_ActionPerformed(event);
		}
	}

	void okButton_ActionPerformed(ActionEvent event) {
		okButton_ActionPerformed_Interaction1(event);
	}

	void okButton_ActionPerformed_Interaction1(ActionEvent event) {
		try {
			// Dispose the Dialog
			dispose();
		} catch (Exception e) {
		}
	}
}
