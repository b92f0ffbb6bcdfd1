/*
 * A small top-level window with one status label, placed at (50,50) whenever it is shown. Closing
 * it hides it and ends the JVM with status 1 unless setDone was called first, so the user can
 * cancel before the caller marks completion. addNotify grows the frame by its insets and shifts
 * the label once, and main shows the window on its own.
 */
package obvetor.tools.i18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WaitingWindow extends Frame {
	    
    //DESIGN COMPONENTS
	Label action = new Label();
	/**
	 * Stays false until setDone; closing while false ends the program.
	 */
	boolean done = false;
	
	public WaitingWindow() {
		super();
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(400,80);
		setVisible(false);
		action.setText("Scanning JSP files for translation tags...");
		add(action);
		action.setBounds(24,24,354,26);
		setTitle("Scanning JSP files for translation tags...");

		WaitingWindowWindowListener aWaitingWindowWindowListener = new WaitingWindowWindowListener();
		addWindowListener(aWaitingWindowWindowListener);
	}
	
	public WaitingWindow(String title) {
		this();
		setTitle(title);
	}
	
    public void setVisible(boolean b) {
        if (b) {
            // A fixed screen position instead of centering, since a frame has no parent to center
            // over.
            setLocation(50, 50);
        }
        super.setVisible(b);
    }
    
    // Main entry point for this window
	public static void main(String args[]) {
		(new WaitingWindow()).setVisible(true);
	}
	
	public void addNotify() {
	        // Record the size of the window prior to calling parents addNotify.
	    Dimension size = getSize();
	    super.addNotify();
	    if (fComponentsAdjusted)
	        return;
	    // Adjust components according to the insets
	    Insets insets = getInsets();
	    // Example: 400x80 with insets 4,23,4,4 becomes 408x107, and the label moves from (24,24)
	    // to (28,47).
	    setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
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
	
	class WaitingWindowWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent aEvent) {
			Object object = aEvent.getSource();
			if (object == WaitingWindow.this)
				WaitingWindow_WindowClosing(aEvent);
		}
	}
	
	/**
	 * Lets a later close only hide the window instead of exiting.
	 */
	void setDone() {
		done = true;
	}


	void WaitingWindow_WindowClosing(WindowEvent aEvent) {
		// Hide Frame
		setVisible(false);
		// Status 1 marks a run ended before the work was done; once done is set the window is just
		// hidden.
		if (!done) System.exit(1);
	}
}
