/*
 * A dialog that edits one topic's subscriber settings: a list of durable client IDs and two bits
 * of the TTYPE value. Each change is written through the JDBC statement in stmt, keyed by the
 * topic id in tid. Buttons report through EvtListener, and the list and checkboxes through
 * ItemListener, which pass each event on to a matching handler method. Add and remove change the
 * JMSSUBS table first and update the visible list only if that succeeds. The checkbox handlers
 * read TTYPE from JMSINDEXTABLE, set or clear one bit, and write it back.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 This class holds the definition for a dialog used to edit subscriber information
 with the options
<ul>
<li>	reject all unknown client IDs</li>
<li>	automatically make new IDs durable subscribers</li>
<li>	accept non-durable subscriptions</li>
</ul>
in addition you can define a list with client ids of durable subscribers

*/
public class Subscribers extends Dialog
	{
	/**
	 * Statement shared by every database handler; while it is null, handlers change only the
	 * on-screen controls.
	 */
	Statement	stmt = null;
	/**
	 * Topic id placed in every SQL statement; -1 means no topic, which also skips all database
	 * work.
	 */
	int				tid = -1;

	public Subscribers(Frame parent)
		{
		super(parent);

        // With no layout manager, each component keeps the absolute bounds set below, and
        // addNotify later shifts them by the window insets.
        setLayout(null);
		setBackground(Color.lightGray);
		setSize(330, 448);
		setVisible(false);

		dlgLabel.setText("Specify client IDs for durable subscriptions");
		add(dlgLabel);
		dlgLabel.setBounds(12,36,312,16);
		add(scrollPane1);
		scrollPane1.setBounds(12,56,200,96);
		scrollPane1.add(subsList);
		subsList.setBounds(0,0,196,92);
		add(newSubscriber);
		newSubscriber.setBounds(12,196,200,20);
		addButton.setLabel("Add");
		add(addButton);
		addButton.setBounds(240,196,64,20);
		removeButton.setLabel("Remove...");
		// Remove starts disabled because no row is selected yet; subsList_ItemStateChanged turns
		// it on.
		removeButton.setEnabled(false);
		add(removeButton);
		removeButton.setBounds(240,56,64,20);
		closeButton.setLabel("Close");
		add(closeButton);
		closeButton.setBounds(128,410,74,24);
		label3.setText("To add a durable client ID, enter id below and click Add");
		add(label3);
		label3.setBounds(12,168,310,16);
		// rejectNew and durableNew share Group1, so they act as radio buttons with rejectNew
		// preselected; acceptNonDurable is outside the group and toggles on its own.
		rejectNew.setCheckboxGroup(Group1);
		rejectNew.setState(true);
		rejectNew.setLabel("Reject all unknown client IDs");
		add(rejectNew);
		rejectNew.setBounds(24,276,243,20);
		durableNew.setCheckboxGroup(Group1);
		durableNew.setLabel("Automatically make new IDs durable subscribers");
		add(durableNew);
		durableNew.setBounds(24,300,300,20);
		label2.setText("Topic Subscriber Handling");
		add(label2);
		label2.setBounds(12,12,307,16);
		label1.setText("If a client ID comes in that you have not specified above,");
		add(label1);
		label1.setBounds(12,228,316,16);
		label4.setText("how would you like it handled?");
		add(label4);
		label4.setBounds(12,248,300,16);
		label5.setText("Do you want to allow non-durable subscriptions?");
		add(label5);
		label5.setBounds(12,336,312,16);
		acceptNonDurable.setLabel("Accept non durable subscriptions");
		add(acceptNonDurable);
		acceptNonDurable.setBounds(24,384,256,18);
		label6.setText("Non-durable subscriptions do not require client IDs.");
		add(label6);
		label6.setBounds(12,356,303,16);

		setTitle("Persistent Subscribers for Topic");

		// Register for window events
		addWindowListener(new WinListener(this));

		// register listeners for button action events
		EvtListener btnListener = new EvtListener();
		addButton.addActionListener(btnListener);
		// One item listener serves the list and all three checkboxes and tells them apart by event
		// source.
		ItemListener itemListener = new ItemListener();
		subsList.addItemListener(itemListener);
		removeButton.addActionListener(btnListener);
		closeButton.addActionListener(btnListener);
		rejectNew.addItemListener(itemListener);
		durableNew.addItemListener(itemListener);
		acceptNonDurable.addItemListener(itemListener);
		}

	public Subscribers (Frame parent, boolean modal)
		{
		this(parent);
		setModal(modal);
		}

	public void addNotify()
		{
		// Record the size of the window prior to calling parents addNotify.
		Dimension   d = getSize();

		super.addNotify();

		// Insets are applied only once; without this flag a repeated addNotify would grow the
		// window and shift components again. Example: 330x448 with insets top 24 and left, right,
		// bottom 4 becomes 338x476, and a label at (12,36) moves to (16,60).
		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		Insets insets = getInsets();
		setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);

		Component comps[] = getComponents();
		for (int i = 0; i < comps.length; i++)
			{
			Point p = comps[i].getLocation();
			p.translate(insets.left, insets.top);
			comps[i].setLocation(p);
			}

		fComponentsAdjusted = true;
		}

	boolean fComponentsAdjusted = false;

	public Subscribers(Frame parent, String title, boolean modal)
		{
		this(parent, modal);
		setTitle(title);
		}

	public void setVisible(boolean b) {
		if(b) {
			// Centers on the parent each time it is shown: parent x=100, width 800 and dialog
			// width 330 give x = 100 + (800-330)/2 = 335, using integer division.
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
				bounds.y + (bounds.height - abounds.height)/2);
		}
		super.setVisible(b);
	}

	Label     dlgLabel = new Label();
	ScrollPane     scrollPane1 = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	List	subsList = new List(4);
	TextField	newSubscriber = new TextField();
	Button	addButton = new Button();
	Button	removeButton = new Button();
	Button	closeButton = new Button();
	Label	label3 = new Label();
	Checkbox	rejectNew = new Checkbox();
	CheckboxGroup	Group1 = new CheckboxGroup();
	Checkbox	durableNew = new Checkbox();
	Label	label2 = new Label();
	Label	label1 = new Label();
	Label	label4 = new Label();
	Label	label5 = new Label();
	Checkbox	acceptNonDurable = new Checkbox();
	Label	label6 = new Label();

	static
	class WinListener extends WindowAdapter
		{
		private final Subscribers subscribers;

		WinListener(Subscribers subscribers)
			{
			this.subscribers = subscribers;
			}

		public void windowClosing(WindowEvent e)
			{
			// Only closings of this dialog are passed on; closing just hides it.
			if (e.getSource() == subscribers)
				subscribers.Subscribers_WindowClosing(e);
			}
		}

	void Subscribers_WindowClosing(WindowEvent event)
		{
		setVisible(false);
		}

	private
	class EvtListener implements ActionListener
		{
		public void actionPerformed(ActionEvent event)
			{
			Object object = event.getSource();
			if (object == addButton)
				addButton_ActionPerformed(event);
			else if (object == removeButton)
				removeButton_ActionPerformed(event);
			else if (object == closeButton)
				closeButton_ActionPerformed(event);
			}
		}

	void addButton_ActionPerformed(ActionEvent event)
		{
		String text = newSubscriber.getText();
		// An empty field shows a message, and neither the list nor the table changes.
		if ((text == null) || (text.equals("")))
			{
			Message dlg = new Message((Frame)getParent(), "Please enter the id of\nthe subscriber to add, first.");
			dlg.setVisible(true);
			return;
			}

		// scan the list for double entries (ignore case)
		int count = subsList.getItemCount();
		// Duplicates are checked ignoring case, so "Alpha" is refused when "alpha" is listed.
		for (int i = 0; i < count; i++)
			{
			if (text.equalsIgnoreCase(subsList.getItem(i)))
				{
				Message dlg = new Message((Frame)getParent(), "Duplicate entry");
				dlg.setVisible(true);
				return;
				}
			}

		// insert the new row into the data base
		if ((stmt != null) && (tid != -1))
			{
			try
				{
				StringBuffer sb = new StringBuffer();
				sb.append("INSERT INTO JMSSUBS (TID, SUBSCRIBER, LASTINDEX) VALUES (");
				sb.append(tid);
				sb.append(",'");
				// dup quotes
				int len = text.length();
				for (int i = 0; i < len; i++) {
					char ch = text.charAt(i);
					sb.append(ch);
					if (ch == '\'')
						sb.append(ch);
				}
				sb.append("',");
				// A new subscriber starts with LASTINDEX 0.
				sb.append(0);
				sb.append(")");

				stmt.executeUpdate(sb.toString());
				}
			catch (SQLException e)
				{
				Message dlg = new Message((Frame)getParent(), "Error adding subscriber\n  " + e.toString());
				dlg.setVisible(true);
				// Returning here keeps the list matched to the table: the id is not listed and the
				// field keeps its text for another try.
				return;
				}
			}

		subsList.add(text);

		// clear the text field
		newSubscriber.setText("");
		}

	void subsList_ItemStateChanged(ItemEvent event)
		{
		// Remove is enabled only while a row is selected.
		removeButton.setEnabled(subsList.getSelectedIndex() >= 0);
		}

	void removeButton_ActionPerformed(ActionEvent event)
		{
		// find out which item is selected
		int inx = subsList.getSelectedIndex();
		if (inx < 0)
			return;

		// get the name of the subscriber
		String name = subsList.getItem(inx);

		// ask for confirmation
		ConfirmDialog dlg = new ConfirmDialog((Frame)getParent(), "Remove \"" + name + "\"?");
		dlg.setVisible(true);
		// The confirm field is read right after setVisible(true); nothing is removed unless it is
		// true.
		if (dlg.confirm)
			{
			// delete the row from the data base
			if ((stmt != null) && (tid != -1))
				{
				try
					{
					StringBuffer sb = new StringBuffer();
					sb.append("DELETE FROM JMSSUBS WHERE TID=");
					sb.append(tid);
					// The name is quoted with doubled single quotes, the same way as in
					// addButton_ActionPerformed, so the WHERE clause matches the stored text.
					sb.append(" AND SUBSCRIBER='");
					// dup quotes
					int len = name.length();
					for (int i = 0; i < len; i++) {
						char ch = name.charAt(i);
						sb.append(ch);
						if (ch == '\'')
							sb.append(ch);
					}
					sb.append("'");

					stmt.executeUpdate(sb.toString());
					}
				catch (SQLException e)
					{
					Message dlg2 = new Message((Frame)getParent(), "Error removing subscriber\n  " + e.toString());
					dlg2.setVisible(true);
					return;
					}
				}

			// The row is removed by index only after the delete succeeded or was skipped; on an
			// SQL error the method returned above and the list is unchanged.
			subsList.remove(inx);

			// The removed row was the selection, so Remove is disabled until a new pick.
			removeButton.setEnabled(false);
			}
		}

	void closeButton_ActionPerformed(ActionEvent event)
		{
		setVisible(false);
		}

	private
	class ItemListener implements java.awt.event.ItemListener
		{
		public void itemStateChanged(ItemEvent event)
			{
			Object object = event.getSource();
			if (object == subsList)
				subsList_ItemStateChanged(event);
			else if (object == rejectNew)
				rejectNew_ItemStateChanged(event);
			else if (object == durableNew)
				durableNew_ItemStateChanged(event);
			else if (object == acceptNonDurable)
				acceptNonDurable_ItemStateChanged(event);
			}
		}

	/**
	 * Both radio buttons lead here, and the result depends on rejectNew's state, not the event.
	 * Bit 4 is cleared when reject is chosen and set otherwise; other bits are kept. Example:
	 * TTYPE 9 becomes 13 when durable is chosen and 9 again when reject is chosen.
	 */
	void rejectNew_ItemStateChanged(ItemEvent event)
		{
		// toggle the unknown client ID handling bit in the data base
		if ((stmt != null) && (tid != -1)) {
			try {
				// get the current bits out of the table
				ResultSet rset = stmt.executeQuery("SELECT TTYPE FROM JMSINDEXTABLE WHERE TID=" + tid);
				// If no JMSINDEXTABLE row exists for tid, the result set is closed and nothing is
				// updated.
				if (rset.next()) {
					int bits = rset.getInt(1);
					rset.close();

					// bit 4 is set only when new ids become durable subscribers
					if (rejectNew.getState())
						bits = bits & ~4;
					else
						bits = bits | 4;

					stmt.executeUpdate("UPDATE JMSINDEXTABLE SET TTYPE=" + bits + " WHERE TID=" + tid);
					// Returning here skips the second close of the result set, which was already
					// closed above.
					return;
				}
				rset.close();
			} catch (SQLException e) {
				Message dlg = new Message((Frame)getParent(), "Error altering data\n  " + e.toString());
				dlg.setVisible(true);
			}
		}
	}

	/**
	 * Durable and reject are two states of one bit, so both buttons share one handler.
	 */
	void durableNew_ItemStateChanged(ItemEvent event)
		{
		// same as the reject new change
		rejectNew_ItemStateChanged(event);
		}

	/**
	 * Bit 8 follows the checkbox and leaves all other bits alone: TTYPE 5 becomes 13 when checked
	 * and 5 again when unchecked.
	 */
	void acceptNonDurable_ItemStateChanged(ItemEvent event)
		{
		// toggle the non-durable bit in the data base
		if ((stmt != null) && (tid != -1)) {
			try {
				// get the current bits out of the table
				ResultSet rset = stmt.executeQuery("SELECT TTYPE FROM JMSINDEXTABLE WHERE TID=" + tid);
				if (rset.next()) {
					int bits = rset.getInt(1);
					rset.close();

					// bit 8 accepts non-durable subscriptions
					if (acceptNonDurable.getState())
						bits = bits | 8;
					else
						bits = bits & ~8;

					stmt.executeUpdate("UPDATE JMSINDEXTABLE SET TTYPE=" + bits + " WHERE TID=" + tid);
					return;
				}
				rset.close();
			} catch (SQLException e) {
				// On an SQL error the user sees the message and the checkbox keeps its new state
				// whether or not TTYPE changed.
				Message dlg = new Message((Frame)getParent(), "Error altering data\n  " + e.toString());
				dlg.setVisible(true);
			}
		}
	}
}
