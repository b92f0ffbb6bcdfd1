/*
 * Shows a modal dialog that collects a path for saving a Web Archive. The path is either typed
 * into the path field or chosen in a native save dialog opened by Save As. A caller may prefill
 * the field with setFileName, shows the dialog, and reads getOk and getPath after setVisible(true)
 * returns. OK and Cancel only set ok and hide the dialog, and the path text is returned as it
 * stands.
 */
package obvetor.tools.blxpack;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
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
import java.io.File;

//-------------------------------------------------------------------
/**
* Asks for a file name for saving a Web Archive (.war file).
 */
//-------------------------------------------------------------------
public class MakeWar extends Dialog {
   /**
    * Owner of the FileDialog that Save As opens.
    */
   Frame frame;

	public MakeWar(Frame parent) {
		super(parent);
      this.frame = parent;
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(430,213);
		setVisible(false);
		label1.setText("Enter a filename for saving the archive.");
		add(label1);
		label1.setBounds(24,12,371,16);
		label2.setText("The standard extension for Web Archive Files is .war");
		add(label2);
		label2.setBounds(24,36,370,25);
		saveA.setLabel("Save As");
		add(saveA);
		saveA.setBounds(24,84,84,24);
		add(path);
		path.setBounds(120,84,288,24);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(108,168,84,24);
		cancelButton.setLabel("Cancel");
		add(cancelButton);
		cancelButton.setBounds(240,168,84,24);
		setTitle("Save a .war file");
		addWindowListener(new WinAdapter(this));
		EvtListener eventListener = new EvtListener();
		saveA.addActionListener(eventListener);
		okButton.addActionListener(eventListener);
		cancelButton.addActionListener(eventListener);
		setModal(true);
	}

	public void addNotify() {
		// Same inset adjustment as the other dialogs in this package. The 430 by 213 layout size
		// becomes the client area, and every child moves right and down by the left and top
		// insets, done once because of the flag below.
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

	boolean fComponentsAdjusted = false;

	/**
	 * Same as the one-argument constructor, but with the default title replaced.
	 */
	public MakeWar(Frame parent, String title) {
		this(parent);
		setTitle(title);
	}

	/**
	 * Prefills the path field. A later Save As choice or the user's typing replaces it.
	 */
	public void setFileName(String name) {
		path.setText(name);
	}

	public void setVisible(boolean b) {
		if (b) {
			Rectangle parentBounds = getParent().getBounds();
			Rectangle bounds = getBounds();
			setLocation(parentBounds.x + (parentBounds.width - bounds.width)/2,parentBounds.y + (parentBounds.height - bounds.height)/2);
		}
		super.setVisible(b);
	}

	Label label1 = new Label();
	Label label2 = new Label();
	Button saveA = new Button();
	TextField path = new TextField();
	Button okButton = new Button();
	Button cancelButton = new Button();

	static class WinAdapter extends WindowAdapter {
		private final MakeWar adaptee;
		WinAdapter(MakeWar adaptee) {
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent event) {
			if(event.getSource() == adaptee)
				adaptee.MakeWar_WindowClosing(event);
		}
	}

	/**
	 * Closing from the title bar hides the dialog and leaves ok unchanged.
	 */
	void MakeWar_WindowClosing(WindowEvent event) {
		setVisible(false);
	}

	class EvtListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == saveA)
				saveA_ActionPerformed(event);
			else if (object == okButton)
				okButton_ActionPerformed(event);
			else if (object == cancelButton)
				cancelButton_ActionPerformed(event);
		}
	}

	void saveA_ActionPerformed(ActionEvent event) {
         FileDialog fileDialog = new FileDialog(frame,"Specify an archive (.war) file name",FileDialog.SAVE);
         fileDialog.setModal(true);
         fileDialog.setVisible(true);

         String archiveName = fileDialog.getFile();
         // getFile returns null when the user cancels the save dialog, and the path field then
         // keeps its old text.
         if(archiveName == null) {
            return;
         }
         File f = new File(new File(fileDialog.getDirectory()),archiveName);
         String aPath = f.getAbsolutePath();
         // Only the file name is checked for a dot, so a dotted directory does not count. Choosing
         // site in a directory named a.b gives a path ending a.b/site.war, while site.zip is kept
         // as it is.
         if(f.getName().indexOf('.') < 0) aPath += ".war";

         path.setText(aPath);
	}

	/**
	 * Sets ok even when the path field is empty, in which case getPath returns an empty string.
	 */
	void okButton_ActionPerformed(ActionEvent event) {
		ok = true;
		setVisible(false);
	}

	boolean ok = false;

	void cancelButton_ActionPerformed(ActionEvent event) {
		ok = false;
		setVisible(false);

	}

   public boolean getOk() {
      return ok;
   }

   public String getPath() {
      return path.getText();
   }
}
