/*
 * Shows a modal dialog that asks for an application name, with a text field and OK and Cancel
 * buttons placed at fixed coordinates. A caller shows it with setVisible(true), which blocks until
 * a handler hides it, then reads getOk and the appName field. OK hides the dialog only when the
 * field holds text; otherwise it shows a Message and stays open.
 */
package obvetor.tools.blxpack;

import obvetor.tools.Message;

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
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//-------------------------------------------------------------------
/**
* Specify a name for the application.
 */
//-------------------------------------------------------------------
public class GetAppName extends Dialog {

	public GetAppName(Frame parent) {
		super(parent);
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(279,145);
		setVisible(false);
		label1.setText("Specify a name for the application");
		add(label1);
		label1.setBounds(24,24,216,24);
		add(appName);
		appName.setBounds(24,60,230,21);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(60,108,64,24);
		cancelButton.setLabel("Cancel");
		add(cancelButton);
		cancelButton.setBounds(156,108,64,24);
		setTitle("Application Name");
		addWindowListener(new WinAdapter(this));
		EvtListener eventListener = new EvtListener();
		okButton.addActionListener(eventListener);
		cancelButton.addActionListener(eventListener);
      // Modality is set here, so setVisible(true) does not return until OK, Cancel or the window
      // close button hides the dialog.
      setModal(true);
	}

	public void addNotify() {
		// The size is read before super.addNotify because insets are only known once the native
		// peer exists. The dialog then grows by the insets, and every child moves by the left and
		// top insets, so the constructor's coordinates count from the client area. With insets of
		// 4, 4, 23 and 4, the dialog becomes 287 by 172 and label1 moves from (24,24) to (28,47).
		Dimension d = getSize();
		super.addNotify();
		if (fComponentsAdjusted)
			return;
		Insets insets = getInsets();
		setSize(insets.left + insets.right + d.width,insets.top + insets.bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			p.translate(insets.left,insets.top);
			components[i].setLocation(p);
	    }
		fComponentsAdjusted = true;
	}

	/**
	 * Stops a second addNotify from growing the dialog and shifting the children again.
	 */
	boolean fComponentsAdjusted = false;

	public void setVisible(boolean b) {
		if (b) {
			// Centres the dialog on the parent. A parent of 800 by 600 at (0,0) and a dialog of
			// 287 by 172 give (256,214), because integer division drops the half pixel.
			Rectangle parentBounds = getParent().getBounds();
			Rectangle bounds = getBounds();
			setLocation(parentBounds.x + (parentBounds.width - bounds.width)/2,parentBounds.y + (parentBounds.height - bounds.height)/2);
		}
		super.setVisible(b);
	}

	Label label1 = new Label();
	TextField appName = new TextField();
	Button okButton = new Button();
	Button cancelButton = new Button();

	static class WinAdapter extends WindowAdapter {
		private final GetAppName adaptee;
		WinAdapter(GetAppName adaptee) {
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent event) {
			if(event.getSource() == adaptee)
				adaptee.GetAppName_WindowClosing(event);
		}
	}

	/**
	 * Closing from the title bar hides the dialog and leaves ok unchanged.
	 */
	void GetAppName_WindowClosing(WindowEvent event) {
		setVisible(false);
	}

	class EvtListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == okButton)
				okButton_ActionPerformed(event);
			else if (object == cancelButton)
				cancelButton_ActionPerformed(event);
		}
	}

	void okButton_ActionPerformed(ActionEvent event) {
		// An empty field shows a warning and returns, with ok unchanged and the dialog still
		// visible, so the user can type a name and press OK again.
		if (appName.getText() == null || appName.getText().equals("")) {
			new Message((Frame)getParent(), "Empty name", "Please specify a name for the application")
				.setVisible(true);
			}
		else {
			ok = true;
			setVisible(false);
		}

	}

   boolean ok = false;

	void cancelButton_ActionPerformed(ActionEvent event) {
		ok = false;
		setVisible(false);
	}

	boolean getOk() {
		return ok;
	}
}
