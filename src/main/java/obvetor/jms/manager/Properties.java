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
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * Dialog that collects a queue name, a list of named properties and, when needed, a maximum
 * message size. The parent must be a JmsManager, because the constructor casts it. The ok flag is
 * true only after OK passes every check.
 */
public class Properties extends Dialog {
	boolean ok=false;
	boolean needMsgSize=true;
	JmsManager mgr;
	/**
	 * One PropsData, holding type and size text, is appended each time a property name is appended
	 * to propsList.
	 */
	Vector propsData=new Vector();
	public Properties(Frame parent) {
		super(parent);
		this.mgr=(JmsManager)parent;
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(296,280);
		setVisible(false);
		propLabel.setText("Queue Name");
		add(propLabel);
		propLabel.setBounds(10,12,86,24);
		add(propsPane);
		propsPane.setBounds(12,74,168,108);
		propsPane.add(propsList);
		propsList.setBounds(0,0,164,104);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(72,240,72,24);
		cancelButton.setLabel("Cancel");
		add(cancelButton);
		cancelButton.setBounds(156,240,72,24);
		add(name);
		name.setBounds(108,12,168,26);
		label1.setText("Properties");
		add(label1);
		label1.setBounds(12,48,72,24);
		addPropertyButton.setLabel("Add Property");
		add(addPropertyButton);
		addPropertyButton.setBounds(192,108,84,24);
		removeProperty.setLabel("Remove");
		removeProperty.setEnabled(false);
		add(removeProperty);
		removeProperty.setBounds(192,72,84,24);
		maxMsgLabel.setText("Maximum Message Size");
		add(maxMsgLabel);
		maxMsgLabel.setBounds(12,200,156,16);
		maxMessageSize.setText("4096");
		add(maxMessageSize);
		maxMessageSize.setBounds(180,200,60,18);
		label3.setText("bytes");
		add(label3);
		label3.setBounds(250,200,30,13);

		WinListener aWinListener = new WinListener(this);
		addWindowListener(aWinListener);
		ItemListener aItemListener = new ItemListener();
		propsList.addItemListener(aItemListener);
		EvtListener EvtListener = new EvtListener();
		removeProperty.addActionListener(EvtListener);
		addPropertyButton.addActionListener(EvtListener);
		okButton.addActionListener(EvtListener);
		cancelButton.addActionListener(EvtListener);
		
		// No maximum message size is asked for when LONG VARBINARY is available
		if(mgr.hasLongVarbinary){
			maxMessageSize.setVisible(false);
			maxMsgLabel.setVisible(false);
			needMsgSize=false;
		}
	}

	public Properties(Frame parent, boolean modal) {
		this(parent);
		setModal(modal);
	}
	/**
	 * The size is read before super.addNotify() because the insets are only known once the peer
	 * exists. The window is then grown by the insets, and every child is shifted by them so
	 * constructor bounds count from the client area.
	 */
	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension size = getSize();

		super.addNotify();

		// addNotify can run again after the peer is removed and recreated, and the flag stops the
		// children from being shifted twice.
		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	public Properties(Frame parent, String title, boolean modal) {
		this(parent, modal);
		setTitle(title);
	}

	/**
	 * Centers the dialog over its parent when it is shown.
	 */
	public void setVisible(boolean b) {
		// The dialog is centred on its parent. For example, a parent at (100,50) sized 800x600
		// puts this 296x280 dialog at (352,210).
		if (b){
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			setLocation(bounds.x + (bounds.width - abounds.width)/ 2, bounds.y + (bounds.height - abounds.height)/2);
		}
		super.setVisible(b);
	}


	Label propLabel = new Label();
	ScrollPane propsPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	List propsList = new List();
	Button okButton = new Button();
	Button cancelButton = new Button();
	TextField name = new TextField();
	Label label1 = new Label();
	Button addPropertyButton = new Button();
	Button removeProperty = new Button();
	Label maxMsgLabel = new Label();
	TextField maxMessageSize = new TextField();
	Label label3 = new Label();

	static class WinListener extends WindowAdapter {
		private final Properties owner;
		WinListener(Properties thisOwner) {owner = thisOwner;}
		public void windowClosing(WindowEvent arg3) {
			// Only closing events from this dialog hide it.
			if (arg3.getSource() == owner)
				owner.Properties_WindowClosing(arg3);
		}
	}

	void Properties_WindowClosing(WindowEvent arg1) {
		setVisible(false);
	}

	class ItemListener implements java.awt.event.ItemListener {
		public void itemStateChanged(ItemEvent arg2) {
			if (arg2.getSource() == propsList)
				propsList_ItemStateChanged(arg2);
		}
	}

	void propsList_ItemStateChanged(ItemEvent arg1) {
		// Remove is enabled only while a list entry is selected.
		removeProperty.setEnabled(propsList.getSelectedIndex()>=0);
	}

	private class EvtListener implements ActionListener {
		public void actionPerformed(ActionEvent arg3) {
			Object object = arg3.getSource();
			if (object == removeProperty )
				removeProperty_ActionPerformed(arg3);
			else if (object == addPropertyButton )
				addPropertyButton_ActionPerformed(arg3);
			else if (object == okButton )
				okButton_ActionPerformed(arg3);
			else if (object == cancelButton )
				cancelButton_ActionPerformed(arg3);
		}
	}

	/**
	 * Remove a property when it is selected in the list and the remove button is pushed
	 * @param arg1 ActionEvent object
	 */

	void removeProperty_ActionPerformed(ActionEvent arg1) {
		int i = propsList.getSelectedIndex();
		if (i < 0) return;
		String propertyName = propsList.getItem(i);
		ConfirmDialog warn = new ConfirmDialog((Frame)this.getParent(),"Remove property \""+propertyName+"\"?");
		warn.setVisible(true);
		warn.dispose();
		// The entry is removed only when the user confirms. Cancelling leaves the list and the
		// button state unchanged.
		if (!warn.confirm) return;

		propsList.remove(i);
		propsData.removeElementAt(i);
		// Removing the entry clears the selection, so the button is disabled until another entry
		// is picked.
		removeProperty.setEnabled(false);
	}

	/**
	 * Check for a property with an existing name in the property list
	 * @param name Name of candidate property
	 * @return true if the name exists in the property list
	 */

	boolean checkExisting(String name) {
		// Names match without regard to case, so "Color" matches "COLOR". An empty list always
		// gives false.
		for (int t = 0; t < propsList.getItemCount(); t++)
			if (name.equalsIgnoreCase(propsList.getItem(t))) return true;
		return false;
	}

	/**
	 * When add property button is pushed, this method will be called to post the dialog to
	 * get the details.
	 * @param event ActionEvent object
	 */

	void addPropertyButton_ActionPerformed(ActionEvent event) {
		AddPropertyDialog dlg = new AddPropertyDialog(mgr);
		dlg.props=this;
		dlg.setVisible(true);
		// Nothing is added unless the property dialog ended with ok set.
		if (!dlg.ok) return;
		// An index of -1 appends the name at the end of the list.
		propsList.add(dlg.name.getText(),-1);
		propsData.addElement(new PropsData(dlg.propType.getSelectedItem(),dlg.propSize.getText()));
	}

	/**
	 * When OK button is selected, this member verifies that all data is filled in.
	 * This method first verifies that a queue name is present in the name field, and
	 * if so, it verifies that the queue name is valid.
	 * If this test is passed and a maximum message size is needed, it must be a
	 * positive number.
	 * The ok flag is then set true, and the dialog is hidden.
	 * @param event Button click event
	 */

	void okButton_ActionPerformed(ActionEvent event) {
		// The checks run in order, and the first failure shows its message and leaves the dialog
		// open with ok unchanged.
		if (name.getText() == null || name.getText().equals("")) {
			Message msg = new Message((Frame)getParent(),"Please specify a name");
			msg.setVisible(true);
			return;
		}
		// If the manager rejects the name, the dialog stays open.
		if(! mgr.checkValidName(name.getText())) return;

		if (needMsgSize) {
			String maxMsgSizeStr = maxMessageSize.getText();
			if (maxMsgSizeStr == null || maxMsgSizeStr.equals("")) {
				Message msg = new Message((Frame)getParent(),"Please specify maximum message size");
				msg.setVisible(true);
				return;
			}
			try {
				// A value of "0" or "-5" is rejected here. Text such as "abc", or a value beyond
				// the int range such as "3000000000", throws and is reported by the catch below.
				if(Integer.parseInt(maxMsgSizeStr)<=0){
					Message msg = new Message((Frame)getParent(),"Maximum message size must\nbe greater than zero");
					msg.setVisible(true);
					return;
				}
			}catch(Exception e){
					Message msg = new Message((Frame)getParent(),"Maximum message size must\nbe a number");
					msg.setVisible(true);
					return;
			}
		}
		// ok is set only after every check has passed. Callers read it once the dialog is hidden.
		ok = true;
		setVisible(false);
	}

	void cancelButton_ActionPerformed(ActionEvent event) {
		ok = false;
		setVisible(false);
	}
}
