/*
 * Lets the user browse and delete subscriber rows in the JMSSUBS table through the JDBC connection
 * mgr.dbms. The constructor loads the distinct subscriber IDs into clientIds; selecting one loads
 * its subscription names into subscriptions, and subs_clientnum records which client index those
 * names belong to. Both delete buttons ask for confirmation, run a DELETE, and change the lists
 * only when the statement succeeds. The dialog is modal, so showing it blocks the caller until it
 * is hidden.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SubscriberList extends Dialog {
	JmsManager mgr;
	/**
	 * Index in clientIds whose subscriptions are shown, or -1 when the subscription list belongs
	 * to no client; compared on each selection to skip needless reloads.
	 */
	int subs_clientnum = -1;
	public SubscriberList(Frame parent) {
		super(parent);
		this.mgr=(JmsManager)parent;
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(376,256);
		setVisible(false);
		label1.setText("Subscriber client IDs");
		add(label1);
		label1.setBounds(12,12,144,16);
		add(scrollPane1);
		scrollPane1.setBounds(12,32,160,144);
		scrollPane1.add(clientIds);
		clientIds.setBounds(0,0,156,140);
		label2.setText("Subscription names");
		add(label2);
		label2.setBounds(192,12,132,16);
		add(scrollPane2);
		scrollPane2.setBounds(192,32,160,144);
		scrollPane2.add(subscriptions);
		subscriptions.setBounds(0,0,156,140);
		deleteClient.setLabel("Delete client ID");
		deleteClient.setEnabled(false);
		add(deleteClient);
		deleteClient.setBackground(Color.lightGray);
		deleteClient.setBounds(24,184,140,22);
		deleteSubscription.setLabel("Delete Subscription");
		deleteSubscription.setEnabled(false);
		add(deleteSubscription);
		deleteSubscription.setBackground(Color.lightGray);
		deleteSubscription.setBounds(204,184,140,22);
		closeButton.setLabel("Close");
		add(closeButton);
		closeButton.setBackground(Color.lightGray);
		closeButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		closeButton.setBounds(138,220,100,28);

		WinListener aWinListener = new WinListener(this);
		addWindowListener(aWinListener);

		ItemListener aItemListener = new ItemListener();
		clientIds.addItemListener(aItemListener);
		subscriptions.addItemListener(aItemListener);
		EvtListener EvtListener = new EvtListener();
		deleteClient.addActionListener(EvtListener);
		deleteSubscription.addActionListener(EvtListener);
		closeButton.addActionListener(EvtListener);
		setModal(true);
		// The client list reflects the table only at construction time; on an SQL error a message
		// is shown and the dialog is still built with an empty client list.
		try{
			Statement s=mgr.dbms.createStatement();
			try{
				// DISTINCT yields one entry per client even when a client has several subscription
				// rows.
				ResultSet rs=s.executeQuery("SELECT DISTINCT SUBSCRIBER FROM JMSSUBS");

				while(rs.next())clientIds.add(rs.getString(1));
				rs.close();
			}finally{
				// The finally closes the statement whether the query succeeds or throws.
				s.close();
			}
		}catch(SQLException e) {
			new Message(mgr,"Failed to load subscriber id's:\n\t"+e.toString()).setVisible(true);
		}
	}
	
	/**
	 * Grows the window by the insets and shifts each child once, as guarded by
	 * fComponentsAdjusted.
	 */
	public void addNotify() {
		Dimension size = getSize();
		super.addNotify();
		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
		Component components[] = getComponents();
		for (int i = 0 ; i < components.length ; i++){
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	public SubscriberList(Frame parent, String title) {
		this(parent);
		setTitle(title);
	}

	/**
	 * Centers the dialog over its parent when it is shown.
	 */
	public void setVisible(boolean b) {
		if (b) {
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			// For a parent at (100,100,600,400) this 376x256 dialog lands at (212,172).
			setLocation(bounds.x + (bounds.width - abounds.width) / 2, bounds.y + (bounds.height - abounds.height) / 2);
		}
		super.setVisible(b);
	}

	Label label1 = new Label();
	ScrollPane scrollPane1 = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	List clientIds = new List();
	Label label2 = new Label();
	ScrollPane scrollPane2 = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	List subscriptions = new List();
	Button deleteClient = new Button();
	Button deleteSubscription = new Button();
	Button closeButton = new Button();

	private static class WinListener extends WindowAdapter {
		private final SubscriberList owner;
		private WinListener(SubscriberList thisOwner) {owner = thisOwner;}
		public void windowClosing(WindowEvent event) {
			if (event.getSource() == owner)
				owner.SubscriberList_WindowClosing(event);
		}
	}

	void SubscriberList_WindowClosing(WindowEvent event) {
		setVisible(false);
	}

	private class ItemListener implements java.awt.event.ItemListener {
	  public void itemStateChanged(ItemEvent event) {
	    Object object = event.getSource();
	    if (object == clientIds)
	      clientIds_ItemStateChanged(event);
	    else if (object == subscriptions)
	      subscriptions_ItemStateChanged(event);
	  }
	}

	/**
	 * State is reset before any check, so a negative index or empty name leaves an empty
	 * subscription list, a disabled delete button and subs_clientnum set to the given index.
	 */
	void loadSubscriptionNames(int clientin) {
		subs_clientnum=clientin;
		subscriptions.removeAll();
		deleteSubscription.setEnabled(false);
		if (clientin < 0) return;
		String client = clientIds.getItem(clientin);
		if (client == null || client.equals("")) return;
		try{
			// The client name is bound as a parameter rather than joined into the SQL text.
			PreparedStatement ps=mgr.dbms.prepareStatement(
				"SELECT SUBSCRIPTION "+
				"FROM JMSSUBS "+
				"WHERE SUBSCRIBER=?");
			try{
				ps.setString(1,client);
				ResultSet rs=ps.executeQuery();
				while(rs.next()) subscriptions.add(rs.getString(1));
				rs.close();
			}finally{
				ps.close();
			}
		}catch (SQLException e) {
			new Message(mgr,"Failed to load subscriptions:\n\t"+e.toString()).setVisible(true);
		}
	}

	void clientIds_ItemStateChanged(ItemEvent event) {
		int clientin;
		clientin = clientIds.getSelectedIndex();
		// A deselection gives -1, which differs from the loaded index and so clears the
		// subscription list.
		if (clientin != subs_clientnum) loadSubscriptionNames(clientin);
		// The client can only be deleted while one is selected.
		deleteClient.setEnabled(clientin >= 0);
	}

	void subscriptions_ItemStateChanged(ItemEvent event) {
		deleteSubscription.setEnabled(subscriptions.getSelectedIndex() >= 0);
	}

	private class EvtListener implements ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			if (object == deleteClient)
				deleteClient_ActionPerformed(event);
			else if (object == deleteSubscription)
				deleteSubscription_ActionPerformed(event);
			else if (object == closeButton)
				closeButton_ActionPerformed(event);
		}
	}

	/**
	 * Removes every subscription row of the selected client; the index is read first so the same
	 * row is removed from the list after the database delete.
	 */
	void deleteClient_ActionPerformed(java.awt.event.ActionEvent event) {
		int client = clientIds.getSelectedIndex();
		if (client < 0) return;
		String clientid = clientIds.getSelectedItem();
		ConfirmDialog confdlg = new ConfirmDialog(mgr,"Are you sure you want to delete \""+clientid+"\"?");
		confdlg.setVisible(true);
		// Declining the confirmation leaves both the table and the lists untouched.
		if (!confdlg.confirm) return;
		try {
			PreparedStatement ps=mgr.dbms.prepareStatement(
				"DELETE FROM JMSSUBS "+
				"WHERE SUBSCRIBER=?");
			try{
				ps.setString(1,clientid);
				ps.executeUpdate();
			}finally{
				ps.close();
			}
		}catch(SQLException e){
			new Message(mgr,"Failed to delete client:\n\t"+e.toString()).setVisible(true);
			// Returning here keeps the client in the list, since its rows may still exist.
			return;
		}

		clientIds.remove(client);
		subscriptions.removeAll();
		// Indices shift after removal: deleting index 2 moves the next client to index 2, and a
		// stale subs_clientnum of 2 would then skip loading its subscriptions.
		subs_clientnum = -1;
		deleteSubscription.setEnabled(false);
		deleteClient.setEnabled(false);
	}

	/**
	 * Deletes only the one row that matches both the selected client and the selected subscription
	 * name.
	 */
	void deleteSubscription_ActionPerformed(java.awt.event.ActionEvent event) {
		String clientid = clientIds.getSelectedItem();
		// A null item means no client is selected, so there is no subscriber to match.
		if (clientid == null) return;
		int sub=subscriptions.getSelectedIndex();
		if (sub<0) return;
		String sname = subscriptions.getSelectedItem();
		ConfirmDialog confdlg = new ConfirmDialog(mgr,"Are you sure you want to delete \""
			+clientid+"'s subscription \""+sname+"\"?");
		confdlg.setVisible(true);
		if (!confdlg.confirm) return;

		try {
			PreparedStatement ps=mgr.dbms.prepareStatement(
				"DELETE FROM JMSSUBS "+
				"WHERE SUBSCRIBER=? AND SUBSCRIPTION=?");
			try{
				ps.setString(1,clientid);
				ps.setString(2,sname);
				ps.executeUpdate();
			}finally{
				ps.close();
			}
		}catch(SQLException e){
			new Message(mgr,"Failed to delete subscription:\n\t"+e.toString()).setVisible(true);
			// On failure the subscription stays listed, matching the unchanged table.
			return;
		}

		// Removes the entry at the index read before the confirmation dialog was shown.
		subscriptions.remove(sub);
		deleteSubscription.setEnabled(false);
	}

	void closeButton_ActionPerformed(java.awt.event.ActionEvent event) {
		// Hiding rather than disposing keeps the dialog and its loaded lists available to the code
		// that opened it.
		setVisible(false);
	}
}
