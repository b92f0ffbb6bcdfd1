/*
 * Modal AWT dialog that lets the user upload a file to the selected servers, rescan them, or both,
 * and records the requested follow-up in action and message before hiding. Each radio choice and
 * each edit of the file field runs checkEnables, which keeps the file controls and Start in step
 * with the choice. Start sends the choice to sendFile with a server-side directory name and a
 * rescan flag, or to sendRescan. sendFile connects to every displayed and selected server in the
 * parent's serverList, then transmits with FileTransmit. setWeb switches the texts to WAR upload
 * and shows the extra class-folder choice.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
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
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

public class UploadEJB extends Dialog {
    BlazixUi ui;	// parent frame

	/**
	 * Stays 0 until a run ends in a rescan: sendRescan sets 4, and sendFile sets 6 for a web
	 * rescan on more than one server.
	 */
	int action = 0;		// action type
	/**
	 * Set together with action and left null by runs that only upload.
	 */
	String message = null;	// message to display on successful exit

	/**
	 * Set only by setWeb; together with the number of selected servers it decides which action
	 * sendFile records.
	 */
	boolean isWeb = false;		// this dialog used for Web WAR upload

	/**
	 * The parent must be a BlazixUi or the cast throws. With a null layout all bounds are
	 * absolute, and addNotify later shifts them by the insets. No radio button starts selected, so
	 * the file controls and Start stay disabled until the user picks one.
	 */
	public UploadEJB(Frame parent) {
		super(parent);
		ui = (BlazixUi)parent;
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(430,295);
		setVisible(false);
		label1.setText("This dialog box can be used to upload EJB jar files to one or multiple");
		add(label1);
		label1.setBounds(12,8,405,18);
		label2.setText("EJB servers (initial upload or \"hot-deploy\").");
		add(label2);
		label2.setBounds(12,26,395,18);
		label4.setText("When loading EJBs, the file upload and EJB deployment (rescanning)");
		add(label4);
		label4.setBounds(12,78,395,18);
		label5.setText("may be performed as one operation, or separately.");
		add(label5);
		label5.setBounds(12,96,395,18);
		upload.setCheckboxGroup(Group1);
		upload.setLabel("Upload EJB Jar file and rescan");
		add(upload);
		upload.setBounds(24,132,260,18);
		uploadOnly.setCheckboxGroup(Group1);
		uploadOnly.setLabel("EJB Jar file upload only");
		add(uploadOnly);
		uploadOnly.setBounds(24,154,260,18);
		rescan.setCheckboxGroup(Group1);
		rescan.setLabel("Rescan for new/changed EJBs");
		add(rescan);
		rescan.setBounds(24,174,260,18);
		uploadJar.setCheckboxGroup(Group1);
		uploadJar.setLabel("Upload JAR file into configured \"server.classDir\" folder");
		add(uploadJar);
		uploadJar.setBounds(24,194,380,18);
		// Hidden for EJB uploads; setWeb makes it visible.
		uploadJar.setVisible(false);
		fileLabel.setText("File:");
		fileLabel.setEnabled(false);
		add(fileLabel);
		fileLabel.setBounds(48,224,40,18);
		file.setEnabled(false);
		add(file);
		file.setBounds(108,224,240,18);
		startButton.setLabel("Start");
		startButton.setEnabled(false);
		add(startButton);
		startButton.setBounds(180,264,70,20);
		browseButton.setLabel("Browse...");
		browseButton.setEnabled(false);
		add(browseButton);
		browseButton.setBounds(360,224,60,16);
		add(label3);
		label3.setBounds(12,44,400,18);
		add(label5);
		setTitle("EJB Server(s) Upload");
		addWindowListener(new WinAdapter());		// callback receiver
		ItemListener itemListener = new ItemListener();
		upload.addItemListener(itemListener);		// callback receiver
		rescan.addItemListener(itemListener);		// callback receiver
		uploadOnly.addItemListener(itemListener);	// callback receiver
		uploadJar.addItemListener(itemListener);	// callback receiver
		TextEvtListener textListener = new TextEvtListener();
		file.addTextListener(textListener);			// callback receiver
		EvtListener actionListener = new EvtListener();
		browseButton.addActionListener(actionListener);		// callback receiver
		startButton.addActionListener(actionListener);		// callback receiver
		// Because the dialog is modal, showing it blocks the caller until the dialog is hidden
		// again.
		setModal(true);
	}

	/**
	 * Must run before the dialog is shown so the user sees the web texts; label5 is emptied
	 * because the four other labels carry the web wording.
	 */
	void setWeb() {
		isWeb = true;
		setTitle("Web Server(s) upload");
		label1.setText("Web WAR (Web Archive) and JAR (for \"server.classDir\") upload page.");
		label2.setText("If hot-deploying existing WARs with session data, the deployment");
		label3.setText("*must* be performed as a single operation (upload and rescan.)");
		label4.setText("See documentation for details.");
		label5.setText("");
		upload.setLabel("Upload WAR file and rescan");
		uploadOnly.setLabel("WAR file upload only");
		rescan.setLabel("Rescan for new/changed WAR files");
		uploadJar.setVisible(true);
	}

	/**
	 * The size is read before super.addNotify, while it is still the designed 430x295, because the
	 * insets are only known once the peer exists. The dialog then grows by the insets and each
	 * child moves by the left and top inset. For example, with insets left 4 and top 23, label1
	 * moves from (12,8) to (16,31).
	 */
	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();

		super.addNotify();

		// Without this guard a second addNotify would grow the dialog and shift the children
		// again.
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
		fComponentsAdjusted = true;
	}
	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	/**
	 * The title replaces the one set by the one-argument constructor.
	 */
	public UploadEJB(Frame parent, String title) {
		this(parent);
		setTitle(title);
	}

	// Shows or hides the component depending on the boolean flag b.
	public void setVisible(boolean b) {
		if (b) {
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
			bounds.y + (bounds.height - abounds.height)/2);
		}
		super.setVisible(b);
	}

	Label label1 = new Label();
	Label label2 = new Label();
	Label label4 = new Label();
	Label label5 = new Label();
	Checkbox upload = new Checkbox();
	CheckboxGroup Group1 = new CheckboxGroup();
	Checkbox uploadOnly = new Checkbox();
	Checkbox rescan = new Checkbox();
	Checkbox uploadJar = new Checkbox();
	Label fileLabel = new Label();
	TextField file = new TextField();
	Button startButton = new Button();
	Button browseButton = new Button();
	Label label3 = new Label();
 	private class WinAdapter extends WindowAdapter {	// callback receiver
 		public void windowClosing(java.awt.event.WindowEvent e) {
 			Object object = e.getSource();
 			// Closing only hides the dialog, so action and message keep whatever values they had.
 			if (object == UploadEJB.this)
				UploadEJB.this.UploadEJB_WindowClosing(e);
 		}
 	}


	/**
	* Handles Window closing event.
	*/
	void UploadEJB_WindowClosing(WindowEvent e)
	{
		setVisible(false);
	}

	/**
	 * The inner class reuses the name ItemListener, so the interface has to be written with its
	 * full package. Every radio change leads to checkEnables.
	 */
	private class ItemListener implements java.awt.event.ItemListener {
		public void itemStateChanged(ItemEvent e) {
			Object object = e.getSource();
			if (object == upload)
				upload_ItemStateChanged(e);
			else if (object == rescan)
				rescan_ItemStateChanged(e);
			else if (object == uploadOnly)
				uploadOnly_ItemStateChanged(e);
			else if (object == uploadJar)
				uploadJar_ItemStateChanged(e);
		}
	}


	void upload_ItemStateChanged(ItemEvent e) {
		checkEnables();
	}

	void rescan_ItemStateChanged(ItemEvent e) {
		checkEnables();
	}

	void uploadOnly_ItemStateChanged(ItemEvent e) {
		checkEnables();
	}

	void uploadJar_ItemStateChanged(ItemEvent e) {
		checkEnables();
	}

	private class TextEvtListener implements TextListener {
		public void textValueChanged(TextEvent e) {
			Object object = e.getSource();
			if (object == file)
				file_TextValueChanged(e);
		}
	}


	void file_TextValueChanged(TextEvent e) {
		checkEnables();
	}

	private class EvtListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object object = e.getSource();
			if (object == browseButton)
				browseButton_ActionPerformed(e);
			else if (object == startButton)
				startButton_ActionPerformed(e);
		}
	}


	void browseButton_ActionPerformed(ActionEvent event) {
		// The cast works because the constructor requires a Frame parent.
		FileDialog fd = new FileDialog((Frame)getParent(),
			"Select file to send", FileDialog.LOAD);
		fd.setVisible(true);

		String s = fd.getFile();
		// getFile returns null when the user cancels, which leaves the field unchanged.
		if (s != null) {
			// Joins the chosen folder and file name into an absolute path.
			file.setText(new File(new File(fd.getDirectory()), s).getAbsolutePath());
			checkEnables();
		}

	}

	/**
	 * dir names the target folder on the server ("appdir" or "classes"), and rescan is passed
	 * through to FileTransmit.
	 */
	void sendFile(String dir, boolean rescan) {
		File f = new File(file.getText());
		Message dialog;

		// A missing file and an unreadable file both end here; the dialog stays open so the path
		// can be corrected.
		if (!f.canRead()) {
			dialog = new Message(ui, "File not found",
				"File " + file.getText() + " does not exist or is not readable");
			dialog.setVisible(true);
			return;
		}

		boolean connectionOK = true;

		int nSelected = 0;
		int i;
		// The loop condition stops at the first failed server. i is then one past that server, so
		// the cleanup loop below covers every server this loop touched.
		for (i = 0; connectionOK && i < ui.serverList.size(); i++) {

			ServerData serverData = (ServerData)
				(ui.serverList.elementAt(i));
			if (serverData.displayed && serverData.selected) {
				nSelected++;
				if (!serverData.connect()) {
					if (connectionOK) {
						connectionOK = false;
						dialog = new Message(ui, "Connection failed",
							"Could not connect to EJB server\nat " +
							serverData.host + ":" + serverData.port);
						dialog.setVisible(true);
					}
				} else if (!serverData.checkDir(ui, dir))
					connectionOK = false;
			}
		}

		if (!connectionOK) {
			// Disconnects every displayed and selected server up to and including the one that
			// failed, then returns with the dialog still open.
			for (int j = 0; j < i; j++) {
				ServerData serverData = (ServerData)
				(ui.serverList.elementAt(j));

				if (serverData.displayed && serverData.selected)
					serverData.disconnect();
			}
			return;
		}

		FileTransmit ft = new FileTransmit(ui);
		// ft.success is read as soon as start returns.
		ft.start(dir, file.getText(), rescan);
		// ft instance goes away (garbage collected)

		if (rescan && ft.success) {
			// For a web rescan spanning several servers, only action 6 is recorded here and no
			// rescan is sent. The application name is the file name without its last extension:
			// "shop.war" gives "shop", "a.b.war" gives "a.b", and a name with no dot stays whole.
			if (isWeb && nSelected > 1) {	
				// webrelated and multiple servers involved
				// Session data backup/recovery applies
				action = 6;
				message = "Initiating session update and rescan";
				// set this as the application name, too
				
				String name = f.getName();
				int n = name.lastIndexOf('.');
				if (n >= 0)
					name = name.substring(0, n);
				ui.name = name;

			setVisible(false);
			} else
				sendRescan();
		} else
			setVisible(false);

	}

	/**
	 * The group allows at most one selection. The upload choices are tested first. With nothing
	 * selected Start is disabled, and a click would do nothing.
	 */
	void startButton_ActionPerformed(ActionEvent e) {

		if (upload.getState())
			sendFile("appdir", true);
		else if (uploadOnly.getState())
			sendFile("appdir", false);
		else if (uploadJar.getState())
			sendFile("classes", false);
		else if (rescan.getState())
			sendRescan();

	}

	void sendRescan() {
		action = 4;
		message = "Initiating rescan";
		setVisible(false);
	}

	/**
	 * Start needs a non-empty path for any upload choice (blanks count as text). With only rescan
	 * chosen the file controls are disabled and Start is enabled; with no choice everything stays
	 * off.
	 */
	void checkEnables() {
		if (upload.getState() || uploadOnly.getState() || uploadJar.getState()) {
			fileLabel.setEnabled(true);
			file.setEnabled(true);
			browseButton.setEnabled(true);
			startButton.setEnabled(!file.getText().equals(""));
		} else {
			fileLabel.setEnabled(false);
			file.setEnabled(false);
			browseButton.setEnabled(false);
			startButton.setEnabled(rescan.getState());
		}
	}
}
