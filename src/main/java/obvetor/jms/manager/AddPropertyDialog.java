/*
 * Collects a new property definition in a modal dialog and validates it before closing: a name, a
 * data type and, for String only, a maximum size. The constructor lays out fixed-position controls
 * and casts the parent to JmsManager, which serves both for name checks and as the owner of error
 * messages. The OK handler runs its checks in a fixed order and sets ok and hides the dialog only
 * when all of them pass. Cancel clears ok, and the close box only hides the dialog. Choosing a
 * type other than String hides the size field, and String is also the only case where that field
 * is validated.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ItemEvent;

public class AddPropertyDialog extends Dialog
{
	/**
	 * Result flag, read once the modal dialog returns. Only the OK handler sets it to true, and
	 * only Cancel sets it back to false.
	 */
	boolean ok = false;
	JmsManager mgr;
	/**
	 * Must be assigned before OK is pressed, because the duplicate-name check calls it.
	 */
	Properties props;

	public AddPropertyDialog(Frame parent)
	{
		super(parent);

		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		setSize(326,180);
		setVisible(false);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(84,140,72,24);
		cancelButton.setLabel("Cancel");
		add(cancelButton);
		cancelButton.setBounds(168,140,72,24);
		label1.setText("Property Name");
		add(label1);
		label1.setBounds(12,12,96,24);
		add(name);
		name.setBounds(140,12,170,20);
		label2.setText("Data Type");
		add(label2);
		label2.setBounds(12,48,84,24);
		propType.addItem("String");
		propType.addItem("Integer");
		propType.addItem("Numeric");
		propType.addItem("Boolean");
		try {
			// Index 0 is String, which matches the size controls being visible from the start.
			propType.select(0);
		} catch (IllegalArgumentException e) {
         // item does not exist
		}
		add(propType);
		propType.setBounds(140,48,120,25);
		sizeLabel.setText("Maximum size");
		add(sizeLabel);
		sizeLabel.setBounds(12,96,90,21);
		propSize.setText("255");
		add(propSize);
		propSize.setBounds(140,96,120,20);

      // The cast means the parent must be a JmsManager; any other Frame fails here with a
      // ClassCastException.
      mgr = (JmsManager)parent;

      setTitle("Add Property");
		AddPropertyDialog_WinListener lWin = new AddPropertyDialog_WinListener(this);
		addWindowListener(lWin);
		AddPropertyDialog_EvtListener lAction = new AddPropertyDialog_EvtListener();
      cancelButton.addActionListener(lAction);
		okButton.addActionListener(lAction);
		ItemListener lItem = new ItemListener();
		propType.addItemListener(lItem);

      // Because the dialog is modal, setVisible(true) blocks the caller until one of the handlers
      // hides the dialog.
      setModal(true);	// always modal
	}

   public void addNotify()
	{
		Dimension d = getSize();
		// Same one-time inset correction as the other dialogs: the size is captured before the
		// peer exists, then enlarged, and each child is shifted by the left and top insets.
		super.addNotify();

		if (fComponentsAdjusted)
			return;

      // Adjust components according to the insets
		Insets ins = getInsets();
		setSize(ins.left + ins.right + d.width, ins.top + ins.bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(ins.left, ins.top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	boolean fComponentsAdjusted = false;

   public AddPropertyDialog(Frame parent, String title)
	{
		this(parent);
      setTitle(title);
   }

   public void setVisible(boolean b)
	{
		if(b)
      {
			Rectangle r1 = getParent().getBounds();
			Rectangle r2 = getBounds();
			setLocation(r1.x + (r1.width - r2.width) / 2, r1.y + (r1.height - r2.height) / 2);
		}
		super.setVisible(b);
	}

	Button okButton = new Button();
	Button cancelButton = new Button();
	Label label1 = new Label();
	TextField name = new TextField();
	Label label2 = new Label();
	Choice propType = new Choice();
	Label sizeLabel = new Label();
	TextField propSize = new TextField();

	class AddPropertyDialog_WinListener extends java.awt.event.WindowAdapter
	{
		AddPropertyDialog adaptee;

		AddPropertyDialog_WinListener(AddPropertyDialog adaptee)
		{
			this.adaptee = adaptee;
		}
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == adaptee)
				adaptee.AddPropertyDialog_WindowClosing(event);
		}
	}

	void AddPropertyDialog_WindowClosing(java.awt.event.WindowEvent event)
	{

      // Hides the dialog without touching ok, so closing the window leaves ok at whatever value it
      // already held.
      setVisible(false);
	}

	class AddPropertyDialog_EvtListener implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == cancelButton)
				cancelButton_ActionPerformed(event);
			else if (object == okButton)
				okButton_ActionPerformed(event);
		}
	}

	void cancelButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		ok = false;
		setVisible(false);
	}

	void okButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		// get property name
		String n = name.getText();
		// Each failed check shows a modal Message owned by the manager frame and returns, which
		// leaves this dialog open and ok unchanged.
		if (n == null || n.equals(""))
		{
			new Message(mgr, "Please specify a property name").setVisible(true);
			return;
		}
		// On a false result the handler stops here without showing a message of its own.
		if (!mgr.checkValidName(n)) // invalid name
			return;

		// The comparison uses the upper-cased name, so "between" and "Null" are rejected just as
		// "BETWEEN" is.
		String upper = n.toUpperCase();
      String reservedWords[] = {"NULL","TRUE","FALSE","NOT","AND","OR","BETWEEN","LIKE","IN","IS","ESCAPE"};
		for(int k = 0; k < reservedWords.length; k++)
      {
			if(upper.equals(reservedWords[k]))
         {
				new Message(mgr, "\""+n+"\"\nis a JMS selector reserved word\nand cannot be a property name").setVisible(true);
				return;
			}
		}			
		if (props.checkExisting(n)) // check for duplicated names
      {
			new Message(mgr, "\""+n+"\"\nduplicate name").setVisible(true);
			return;
		}
		
		// check property size
		if (propType.getSelectedItem().equalsIgnoreCase("String"))
      {
			String s = propSize.getText();
			if (s == null || s.equals(""))
         {
				new Message(mgr, "Please specify maximum string size").setVisible(true);
				return;
			}
			try
         {
				// This only tests whether the text parses as an int and does not keep the value,
				// so "255" passes and "25x" shows the error.
				Integer.parseInt(s);
			}
			catch (Exception e)
         {
				new Message(mgr, "Property size must be a number").setVisible(true);
				return;
			}
		}

      ok = true;

		setVisible(false);
	}

	class ItemListener implements java.awt.event.ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			Object object = event.getSource();
			if (object == propType)
				propType_ItemStateChanged(event);
		}
	}

	void propType_ItemStateChanged(java.awt.event.ItemEvent event)
	{
      // Selecting Integer, for example, hides both the label and the field, and because positions
      // are absolute their space stays empty.
      if (propType.getSelectedItem().equalsIgnoreCase("String"))
      {
			// display the property size control
			sizeLabel.setVisible(true);
			propSize.setVisible(true);
		}
		else
      {
			// hide the property size control
			sizeLabel.setVisible(false);
			propSize.setVisible(false);
		}
	}
}
