/*
 * An AWT window collects a session bean's name, package, output directory, stateful or stateless
 * kind, transaction mode and a list of data members, then checks them and passes itself to
 * SessionGenerator. Members entered through MemberDetails are stored as FieldData in the fields
 * vector, and the on-screen list is rebuilt from that vector, so list rows and vector entries
 * share indexes. Two inner listener classes route action and item events by their source to
 * per-control handler methods. Building runs its checks in a fixed order, stops at the first
 * failure with a Message dialog, and hides the frame before generating.
 */
package obvetor.ejbtools.SessionBeanWizard;

import obvetor.ejbtools.Message;
import obvetor.ejbtools.QuitDialog;
import obvetor.ejbtools.blizzard.AboutDialog;
import obvetor.utils.Images;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Vector;

public class SessionMain extends Frame {
	/**
	 * Holds one FieldData per data member, in the same order as the rows of the members list;
	 * deleteMember_ActionPerformed removes by list index, so the two must stay aligned.
	 */
	Vector fields = new Vector();

	public SessionMain() {
		// With no layout manager, the setBounds calls below are absolute client-area positions;
		// addNotify later shifts them by the frame insets.
		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		setSize(347,382);
		setVisible(false);
		openFileDialog1.setMode(FileDialog.LOAD);
		openFileDialog1.setTitle("Open");
		label1.setText("Bean Name");
		add(label1);
		label1.setBounds(24,24,84,24);
		add(beanName);
		beanName.setBounds(132,24,180,24);
		label2.setText("Package Name");
		add(label2);
		label2.setBounds(24,60,90,23);
		add(packageName);
		packageName.setBounds(132,60,180,24);
		label3.setText("Directory");
		add(label3);
		label3.setBounds(24,96,96,24);
		add(directory);
		directory.setBounds(132,96,180,24);
		add(scrollPane1);
		scrollPane1.setBounds(60,160,200,108);
		scrollPane1.add(members);
		members.setBounds(0,0,196,104);
		dataLabel.setText("Data");
		add(dataLabel);
		dataLabel.setBounds(12,160,36,24);
		addMember.setLabel("Add..");
		add(addMember);
		addMember.setBounds(276,160,57,22);
		deleteMember.setLabel("Delete");
		// Delete starts disabled because no row is selected yet.
		deleteMember.setEnabled(false);
		add(deleteMember);
		deleteMember.setBounds(276,192,58,22);
		build.setLabel("Build");
		add(build);
		build.setBounds(120,348,100,24);
		isStateful.setCheckboxGroup(StateGroup);
		// Stateful is the default, so the data-member controls start enabled even though
		// stateSelectionChanged is not called here.
		isStateful.setState(true);
		isStateful.setLabel("Stateful");
		add(isStateful);
		isStateful.setBounds(60,132,84,17);
		isStateless.setCheckboxGroup(StateGroup);
		isStateless.setLabel("Stateless");
		add(isStateless);
		isStateless.setBounds(168,132,110,21);
		containerTransactions.setCheckboxGroup(TxGroup);
		containerTransactions.setState(true);
		containerTransactions.setLabel("Let the container manage transaction boundaries");
		add(containerTransactions);
		containerTransactions.setBounds(12,288,324,24);
		beanTransactions.setCheckboxGroup(TxGroup);
		beanTransactions.setLabel("Programmatically maintained transaction boundaries");
		add(beanTransactions);
		beanTransactions.setBounds(12,312,324,24);
		setTitle("Blazix Session Bean Wizard");
		menu1.setLabel("File");
		menu1.add(exitMenuItem);
		exitMenuItem.setLabel("Exit");
		mainMenuBar.add(menu1);
		menu3.setLabel("Help");
		menu3.add(aboutMenuItem);
		aboutMenuItem.setLabel("About...");
		mainMenuBar.add(menu3);
		setMenuBar(mainMenuBar);

		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		EvtListener lListener = new EvtListener();
		exitMenuItem.addActionListener(lListener);
		aboutMenuItem.addActionListener(lListener);
		addMember.addActionListener(lListener);
		deleteMember.addActionListener(lListener);
		// One listener serves the member list and both state radio buttons; the inner class name
		// ItemListener shadows the java.awt.event interface it implements.
		ItemListener aItemListener = new ItemListener();
		members.addItemListener(aItemListener);
		build.addActionListener(lListener);
		isStateless.addItemListener(aItemListener);
		isStateful.addItemListener(aItemListener);

		Images.setFrameIconImage(this);
	}

	public SessionMain(String title) {
		this();
		setTitle(title);
	}

	/**
	 * Shows or hides the component depending on the boolean flag b.
	 * @param b  if true, show the component; otherwise, hide the component.
	 * @see java.awt.Component#isVisible
	 */
	public void setVisible(boolean b) {
		// Each time the frame is shown it is moved to 50,50; hiding it leaves the position alone.
		if(b) {
			setLocation(50, 50);
		}
		super.setVisible(b);
	}

	static public void main(String args[]) {

		try {

			//Create a new instance of our application's frame, and make it visible.
			(new SessionMain()).setVisible(true);
		}
		catch (Throwable t) {
			// Any Throwable during construction or display is printed, and the process exits with
			// status 1.
			System.err.println(t);
			t.printStackTrace();
			//Ensure the application exits with an error condition.
			System.exit(1);
		}
	}

	/**
	 * The designed size 347x382 is meant as the client area. The size is recorded before
	 * super.addNotify because insets are only known once the peer exists. The frame is then grown
	 * by the insets and each child is shifted. For example, with a left inset of 4 and a top inset
	 * of 23, label1 moves from 24,24 to 28,47.
	 */
	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();

		super.addNotify();

		// Guards against shifting components a second time if addNotify runs again after
		// removeNotify.
		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
		// Only direct children are moved; the members list stays at 0,0 inside scrollPane1,
		// relative to its parent.
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	FileDialog openFileDialog1 = new FileDialog(this);

	java.awt.Label label1 = new java.awt.Label();
	java.awt.TextField beanName = new java.awt.TextField();
	java.awt.Label label2 = new java.awt.Label();
	java.awt.TextField packageName = new java.awt.TextField();
	java.awt.Label label3 = new java.awt.Label();
	java.awt.TextField directory = new java.awt.TextField();
	java.awt.ScrollPane scrollPane1 = new java.awt.ScrollPane(java.awt.ScrollPane.SCROLLBARS_AS_NEEDED);
	java.awt.List members = new java.awt.List(4);
	java.awt.Label dataLabel = new java.awt.Label();
	java.awt.Button addMember = new java.awt.Button();
	java.awt.Button deleteMember = new java.awt.Button();
	java.awt.Button build = new java.awt.Button();
	java.awt.Checkbox isStateful = new java.awt.Checkbox();
	java.awt.CheckboxGroup StateGroup = new java.awt.CheckboxGroup();
	java.awt.Checkbox isStateless = new java.awt.Checkbox();
	java.awt.Checkbox containerTransactions = new java.awt.Checkbox();
	java.awt.CheckboxGroup TxGroup = new java.awt.CheckboxGroup();
	java.awt.Checkbox beanTransactions = new java.awt.Checkbox();
	java.awt.MenuBar mainMenuBar = new java.awt.MenuBar();
	java.awt.Menu menu1 = new java.awt.Menu();
	java.awt.MenuItem exitMenuItem = new java.awt.MenuItem();
	java.awt.Menu menu3 = new java.awt.Menu();
	java.awt.MenuItem aboutMenuItem = new java.awt.MenuItem();

	class SymWindow extends java.awt.event.WindowAdapter {
		public void windowClosing(java.awt.event.WindowEvent event) {
			Object object = event.getSource();

			// Reacts only to closing events raised by this frame itself.
			if (object == SessionMain.this) {
				SessionMain_WindowClosing(event);
			}
		}
	}

	void SessionMain_WindowClosing(java.awt.event.WindowEvent event) {
		SessionMain_WindowClosing_Interaction1(event);
	}

	void SessionMain_WindowClosing_Interaction1(java.awt.event.WindowEvent event) {
		try {
			//Ask whether to quit
			QuitDialog connection = new QuitDialog(this, true);
			connection.setVisible(true);
		}

		catch (Exception e) {
		}
	}

	class EvtListener implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();

			// Sources are compared by identity, and an event from any other source is ignored.
			if (object == aboutMenuItem)
				aboutMenuItem_ActionPerformed(event);
			else if (object == exitMenuItem)
				exitMenuItem_ActionPerformed(event);
			else if (object == addMember)
				addMember_ActionPerformed(event);
			else if (object == deleteMember)
				deleteMember_ActionPerformed(event);
			else if (object == build)
				build_ActionPerformed(event);
		}
	}

	void aboutMenuItem_ActionPerformed(java.awt.event.ActionEvent event) {
		aboutMenuItem_ActionPerformed_Interaction1(event);
	}

	void aboutMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event) {
		try {
			//Show the about dialog
			AboutDialog connection = new AboutDialog(this, true);
			connection.setVisible(true);
		}

		catch (Exception e) {
		}
	}

	void exitMenuItem_ActionPerformed(java.awt.event.ActionEvent event) {
		exitMenuItem_ActionPerformed_Interaction1(event);
	}

	void exitMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event) {
		try {
			//Ask whether to quit
			QuitDialog connection = new QuitDialog(this, true);
			connection.setVisible(true);
		}

		catch (Exception e) {
		}
	}

	void addMember_ActionPerformed(java.awt.event.ActionEvent event) {
		// The results are read right after setVisible returns; when getOk is false the dialog was
		// declined and nothing is added.
		MemberDetails d = new MemberDetails(this);
		d.setVisible(true);
		if (!d.getOk())
			return;
		FieldData fd = new FieldData();
		// Values are stored as entered; this method checks neither the name nor whether it repeats
		// an existing member.
		fd.id = d.fieldName.getText();
		fd.type = d.fieldType.getSelectedItem();
		fd.includeSetter = d.generateSetter.getState();
		fields.addElement(fd);
		redisplay();
	}
	void redisplay() {
		// The list is rebuilt from scratch, which also clears any selection, so the check below
		// leaves Delete disabled after every rebuild.
		members.removeAll();
		for (int i = 0; i < fields.size(); i++) {
			FieldData dd = (FieldData) fields.elementAt(i);
			members.add(dd.id);
		}
		deleteMember.setEnabled(members.getSelectedIndex() >= 0);
	}

	void deleteMember_ActionPerformed(java.awt.event.ActionEvent event) {
		// getSelectedIndex is -1 when no row is selected, which makes the click a no-op.
		int i = members.getSelectedIndex();
		if (i < 0)
			return;
		// The list index equals the vector index because redisplay adds rows in vector order.
		fields.remove(i);
		redisplay();
	}

	class ItemListener implements java.awt.event.ItemListener {
		public void itemStateChanged(java.awt.event.ItemEvent event) {
			Object object = event.getSource();

			if (object == members)
				members_ItemStateChanged(event);
			else if (object == isStateless)
				isStateless_ItemStateChanged(event);
			else if (object == isStateful)
				isStateful_ItemStateChanged(event);
		}
	}

	void members_ItemStateChanged(java.awt.event.ItemEvent event) {
		// Delete is enabled only while a row is selected.
		deleteMember.setEnabled(members.getSelectedIndex() >= 0);
	}

	/**
	 * Shows a message and returns false for a null or empty value or an invalid character. When
	 * dot is true, '.' is accepted after the first character but not as the last, so "a.b" passes
	 * but ".a" and "a." do not.
	 */
	boolean checkItem(String id, String str, boolean dot) {
		if (null == id || id.equals("")) {
			new Message(this, "Missing data", "Please specify \"" + str + "\"").setVisible(true);
			return false;
		}
		// Worked case with dot true: for "com.x", the '.' at i=3 fails isJavaIdentifierPart, but 3
		// < 4 so it is skipped and the call returns true. "a..b" also passes, because neither dot
		// is last.
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (i == 0) {
				// Rejects a leading digit or dot, e.g. "1abc" or ".a".
				if (!Character.isJavaIdentifierStart(c)) {
					new Message(this, "Invalid data", str + " \"" + id + "\" is not a valid Java identifier").setVisible(true);
					return false;
				}
			} else
				if (!Character.isJavaIdentifierPart(c)) {
					// A dot is only tolerated here, never as the first character, because the i ==
					// 0 branch rejects it, nor as the last.
					if (dot && c == '.' && i < id.length() - 1)
						continue;
					new Message(this, "Invalid data", str + " \"" + id + "\" is not a valid Java identifier").setVisible(true);
					return false;
				}
		}
		return true;
	}

	void build_ActionPerformed(java.awt.event.ActionEvent event) {
		// The checks run in this order: bean name, package name, name clash, directory text,
		// directory existence or creation, directory type, then data members. The first failure
		// shows a message and returns.
		if (!checkItem(beanName.getText(), "Bean name", false))
			return;
		if (!checkItem(packageName.getText(), "Package name", true))
			return;
		// The comparison is exact and case-sensitive, so "Foo" and "foo" are accepted together.
		if (beanName.getText().equals(packageName.getText())) {
			new Message(this, "Naming conflicg", "Bean name and package name cannot be the same").setVisible(true);
			return;
		}
		String dirName = directory.getText();
		if (null == dirName || dirName.equals("")) {
			new Message(this, "Missing data", "Please specify a directory name").setVisible(true);
			return;
		}
		// A relative path is resolved against the process working directory, which is what
		// getAbsolutePath shows in the messages.
		File f = new File(dirName);
		if (!f.exists()) {
			// make the directory
			Message d = new Message(this, "Directory does not exist", "Directory \"" + f.getAbsolutePath() + "\" does not exist, create?");
			d.setYesNo();
			d.setVisible(true);
			// Declining the prompt stops the build before anything is created.
			if (!d.getOk())
				return;
			// mkdirs also creates any missing parent directories; a false result means the path
			// was not created.
			if (!f.mkdirs()) {
				new Message(this, "Could not create directory", "Failed to create directory " + f.getAbsolutePath()).setVisible(true);
				return;
			}
		}
		// Also catches a path that already exists as a regular file.
		if (!f.isDirectory()) {
			new Message(this, "Not a directory", f.getAbsolutePath() + " is not a directory").setVisible(true);
			return;
		}
		// A stateful bean needs at least one data member; a stateless bean may have none, and any
		// members already in fields are left in place.
		if (fields.size() == 0 && !isStateless.getState()) {
			new Message(this, "No data", "Please specify EJB data members").setVisible(true);
			return;
		}
		// The frame is hidden before generation, and nothing in this method shows it again.
		setVisible(false);
		new SessionGenerator(this).generate();
	}

	/**
	 * These return the current field text unchanged, with no trimming or rechecking after
	 * build_ActionPerformed.
	 */
	public String getBeanName() { return beanName.getText(); }
	public String getPackageName() { return packageName.getText(); }
	public String getDirectory() { return directory.getText(); }

	void isStateless_ItemStateChanged(ItemEvent event) {
		stateSelectionChanged();
	}
	void isStateful_ItemStateChanged(ItemEvent event) {
		stateSelectionChanged();
	}
	/**
	 * Both radio handlers call this on every item event, including deselection, and it reads the
	 * current state of isStateless. Switching to stateful enables Delete even with no row
	 * selected; deleteMember_ActionPerformed then returns at its i < 0 check.
	 */
	void stateSelectionChanged() {
		if (isStateless.getState()) {
			dataLabel.setEnabled(false);
			members.setEnabled(false);
			addMember.setEnabled(false);
			deleteMember.setEnabled(false);
		} else {
			dataLabel.setEnabled(true);
			members.setEnabled(true);
			addMember.setEnabled(true);
			deleteMember.setEnabled(true);
		}
	}
}
