package obvetor.jms.manager;

import obvetor.jms.main.JmsConfig;
import obvetor.server.utils.DefaultConnect;

import java.awt.Color;
import java.awt.Frame;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

/**
 * Main window of the JMS manager. It opens the JMS server's database (the jms.dataSource of the
 * server's configuration file, -c jms.ini), creates the store's tables when they are missing, lists
 * the queues and topics, and creates and deletes them.
 */
public class JmsManager extends Frame {
	Connection dbms;
	/**
	 * Message bodies go in a long binary column, so no maximum message size is asked.
	 */
	boolean hasLongVarbinary = false;

	// TID, type (0 queue, 1 topic) and name of each entry of destList
	Vector tids = new Vector();
	Vector types = new Vector();
	Vector names = new Vector();

	// The property types offered by AddPropertyDialog, their java.sql.Types codes (stored in
	// JMSPROPERTIES) and their column types. Boolean values are stored as 0 and 1.
	static final String[] typeNames = {"String", "Integer", "Numeric", "Boolean"};
	static final int[] sqlTypes = {Types.VARCHAR, Types.BIGINT, Types.DOUBLE, Types.SMALLINT};
	static final String[] columnTypes = {"VARCHAR", "BIGINT", "DOUBLE PRECISION", "SMALLINT"};

	// Columns every message table starts with; the declared properties follow as <name>_
	static final String msgColumns = "JMS_INDEX INTEGER NOT NULL, JMS_MSGTYPE SMALLINT, "
		+ "JMSDestinationName VARCHAR(255), JMSDestinationTid INTEGER, JMSDestinationTtype SMALLINT, "
		+ "JMSDestinationCreationTime INTEGER, JMSDeliveryMode INTEGER, JMSExpiration BIGINT, "
		+ "JMSPriority INTEGER, JMSMessageID VARCHAR(255), JMSTimestamp BIGINT, JMSCorrelationID VARCHAR(255), "
		+ "JMSReplyToName VARCHAR(255), JMSReplyToTid INTEGER, JMSReplyToTtype SMALLINT, "
		+ "JMSReplyToCreationTime INTEGER, JMSType VARCHAR(255), JMSRedelivered BOOLEAN, "
		+ "JMSXUserID VARCHAR(255), JMSXAppID VARCHAR(255), JMSXDeliveryCount VARCHAR(255), "
		+ "JMSXGroupID VARCHAR(255), JMSXGroupSeq VARCHAR(255), JMSXProducerTXID VARCHAR(255), "
		+ "JMSXConsumerTXID VARCHAR(255), JMSXRcvTimestamp BIGINT, JMSXState VARCHAR(255), ";
	static final String msgEnd = "JMS_PROPTYPES VARCHAR(255), JMS_Message BYTEA, JMS_SENTBY INTEGER";
	// Queue messages also record when, by which server and to which connection they were sent
	static final String queueEnd = ", JMS_SENT INTEGER, JMS_CONID INTEGER";

	// The base tables of a new store (the types work on H2 and PostgreSQL)
	static final String[] schema = {
		"CREATE TABLE JMSMAIN (PROPNAME VARCHAR(32) NOT NULL PRIMARY KEY, PROPVAL INTEGER)",
		"CREATE TABLE JMSINDEXTABLE (TID INTEGER NOT NULL PRIMARY KEY, TTYPE INTEGER NOT NULL, "
			+ "TNAME VARCHAR(64) NOT NULL, NEXTINDEX INTEGER NOT NULL, MAXMSGSIZE INTEGER)",
		"CREATE TABLE JMSPROPERTIES (TID INTEGER NOT NULL, PROPNAME VARCHAR(64) NOT NULL, PROPTYPE INTEGER NOT NULL)",
		"CREATE TABLE JMSSUBS (SUBSID INTEGER, TID INTEGER NOT NULL, SUBSCRIBER VARCHAR(255), "
			+ "SUBSCRIPTION VARCHAR(255), LASTINDEX INTEGER, SELECTOR VARCHAR(1024), JMS_SENT INTEGER, JMS_SENTBY INTEGER)",
		"CREATE TABLE JMSSERVERS (SERVERID INTEGER NOT NULL, SERVER BYTEA, USED INTEGER)",
		"CREATE TABLE JMSDELTID (TID INTEGER NOT NULL, DELAT INTEGER)",
		"CREATE TABLE JMSDSTTMPID (TMPTID INTEGER NOT NULL PRIMARY KEY, TTYPE INTEGER, CREATED_AT INTEGER, CREATED_BY INTEGER)",
		"CREATE TABLE JMSDSTTMP (TID INTEGER NOT NULL, " + msgColumns + msgEnd + queueEnd + ", PRIMARY KEY (TID, JMS_INDEX))",
		"INSERT INTO JMSMAIN (PROPNAME, PROPVAL) VALUES ('NEXT_TID', 1)",
		"INSERT INTO JMSMAIN (PROPNAME, PROPVAL) VALUES ('NEXT_SUBSID', 1)",
		"INSERT INTO JMSMAIN (PROPNAME, PROPVAL) VALUES ('CAN_SETLONG', 1)",
		"INSERT INTO JMSMAIN (PROPNAME, PROPVAL) VALUES ('HAS_LONGVARBINARY', 1)"
	};

	public JmsManager(Connection dbms) throws SQLException {
		super("JMS Manager");
		this.dbms = dbms;
		setBackground(Color.lightGray);
		setSize(360, 300);
		add(destList);
		fileMenu.setLabel("File");
		addItem(fileMenu, newQueue, "New Queue...");
		addItem(fileMenu, newTopic, "New Topic...");
		addItem(fileMenu, showProps, "Show Properties...");
		addItem(fileMenu, delete, "Delete...");
		fileMenu.addSeparator();
		addItem(fileMenu, subscribers, "Topic Subscribers...");
		addItem(fileMenu, subscriptions, "Durable Subscriptions...");
		fileMenu.addSeparator();
		addItem(fileMenu, exit, "Exit");
		menuBar.add(fileMenu);
		helpMenu.setLabel("Help");
		addItem(helpMenu, about, "About...");
		menuBar.add(helpMenu);
		setMenuBar(menuBar);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		Statement s = dbms.createStatement();
		ResultSet rs;
		try {
			rs = s.executeQuery("SELECT PROPVAL FROM JMSMAIN WHERE PROPNAME='HAS_LONGVARBINARY'");
		} catch (SQLException e) {
			// a new store
			for (int i = 0; i < schema.length; i++)
				s.executeUpdate(schema[i]);
			rs = s.executeQuery("SELECT PROPVAL FROM JMSMAIN WHERE PROPNAME='HAS_LONGVARBINARY'");
		}
		hasLongVarbinary = rs.next() && rs.getInt(1) != 0;
		s.close();
		loadList();
	}

	List destList = new List();
	MenuBar menuBar = new MenuBar();
	Menu fileMenu = new Menu();
	Menu helpMenu = new Menu();
	MenuItem newQueue = new MenuItem();
	MenuItem newTopic = new MenuItem();
	MenuItem showProps = new MenuItem();
	MenuItem delete = new MenuItem();
	MenuItem subscribers = new MenuItem();
	MenuItem subscriptions = new MenuItem();
	MenuItem exit = new MenuItem();
	MenuItem about = new MenuItem();

	void addItem(Menu menu, MenuItem item, String label) {
		item.setLabel(label);
		item.addActionListener(evtListener);
		menu.add(item);
	}

	EvtListener evtListener = new EvtListener();

	class EvtListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == newQueue)
				newDestination(0);
			else if (object == newTopic)
				newDestination(1);
			else if (object == showProps)
				showProperties();
			else if (object == delete)
				deleteDestination();
			else if (object == subscribers)
				topicSubscribers();
			else if (object == subscriptions)
				new SubscriberList(JmsManager.this).setVisible(true);
			else if (object == exit)
				exit();
			else if (object == about)
				new AboutDialog(JmsManager.this, true).setVisible(true);
		}
	}

	/**
	 * Reads the queues and topics into the list. Temporary destinations (types 2 and 3) are left
	 * out, and the bits above the type that the Subscribers dialog sets are ignored.
	 */
	void loadList() throws SQLException {
		destList.removeAll();
		tids.removeAllElements();
		types.removeAllElements();
		names.removeAllElements();
		Statement s = dbms.createStatement();
		ResultSet rs = s.executeQuery("SELECT TID, TTYPE, TNAME FROM JMSINDEXTABLE ORDER BY TNAME");
		while (rs.next()) {
			int ttype = rs.getInt(2) & 3;
			if (ttype > 1)
				continue;
			tids.addElement(new Integer(rs.getInt(1)));
			types.addElement(new Integer(ttype));
			names.addElement(rs.getString(3));
			destList.add((ttype == 0 ? "Queue: " : "Topic: ") + rs.getString(3));
		}
		s.close();
	}

	/**
	 * Names become part of table and column names, so a name is at most 58 letters, digits and
	 * underscores, starting with a letter. A refused name is explained in a message box.
	 */
	boolean checkValidName(String name) {
		if (name.matches("[A-Za-z][A-Za-z0-9_]{0,57}"))
			return true;
		new Message(this, "\"" + name + "\" is not a valid name:\nuse up to 58 letters, digits and _,\nstarting with a letter").setVisible(true);
		return false;
	}

	/**
	 * Asks for the name, properties and size of a new queue (type 0) or topic (type 1) and
	 * creates it.
	 */
	void newDestination(int ttype) {
		Properties dlg = new Properties(this, ttype == 0 ? "New Queue" : "New Topic", true);
		if (ttype == 1)
			dlg.propLabel.setText("Topic Name");
		dlg.setVisible(true);
		if (!dlg.ok)
			return;
		String name = dlg.name.getText();
		for (int i = 0; i < names.size(); i++) {
			if (name.equalsIgnoreCase((String)names.elementAt(i))) {
				new Message(this, "\"" + name + "\" already exists").setVisible(true);
				return;
			}
		}
		try {
			createDestination(name, ttype, dlg.propsList.getItems(), dlg.propsData,
					dlg.needMsgSize ? Integer.parseInt(dlg.maxMessageSize.getText()) : 0);
			loadList();
		} catch (SQLException e) {
			new Message(this, "Failed to create \"" + name + "\":\n\t" + e.toString()).setVisible(true);
		}
	}

	/**
	 * Creates the message table JMSQ_name or JMST_name with a column per declared property, the
	 * property rows and, last, the JMSINDEXTABLE row through which the server finds it. A maximum
	 * size of 0 means no limit.
	 */
	void createDestination(String name, int ttype, String[] props, Vector propsData, int maxSize) throws SQLException {
		int tid = newTableId();
		StringBuffer sql = new StringBuffer("CREATE TABLE ");
		sql.append(ttype == 0 ? "JMSQ_" : "JMST_").append(name).append(" (").append(msgColumns);
		for (int i = 0; i < props.length; i++) {
			PropsData data = (PropsData)propsData.elementAt(i);
			int t = typeIndex(data.propType);
			sql.append(props[i]).append("_ ").append(columnTypes[t]);
			if (t == 0)
				sql.append('(').append(Integer.parseInt(data.propSize)).append(')');
			sql.append(", ");
		}
		sql.append(msgEnd);
		if (ttype == 0)
			sql.append(queueEnd);
		sql.append(", PRIMARY KEY (JMS_INDEX))");
		Statement s = dbms.createStatement();
		try {
			s.executeUpdate(sql.toString());
		} finally {
			s.close();
		}

		PreparedStatement ps = dbms.prepareStatement("INSERT INTO JMSPROPERTIES (TID, PROPNAME, PROPTYPE) VALUES (?, ?, ?)");
		for (int i = 0; i < props.length; i++) {
			ps.setInt(1, tid);
			ps.setString(2, props[i]);
			ps.setInt(3, sqlTypes[typeIndex(((PropsData)propsData.elementAt(i)).propType)]);
			ps.executeUpdate();
		}
		ps.close();
		ps = dbms.prepareStatement("INSERT INTO JMSINDEXTABLE (TID, TTYPE, TNAME, NEXTINDEX, MAXMSGSIZE) VALUES (?, ?, ?, 1, ?)");
		ps.setInt(1, tid);
		ps.setInt(2, ttype);
		ps.setString(3, name);
		ps.setInt(4, maxSize);
		ps.executeUpdate();
		ps.close();
	}

	static int typeIndex(String typeName) {
		int t = typeNames.length - 1;
		while (t > 0 && !typeNames[t].equals(typeName))
			t--;
		return t;
	}

	/**
	 * A table id deleted over a day ago (the server may still know the destination that had it),
	 * else the next one from JMSMAIN.
	 */
	int newTableId() throws SQLException {
		PreparedStatement ps = dbms.prepareStatement("SELECT TID FROM JMSDELTID WHERE DELAT IS NULL OR DELAT < ?");
		ps.setInt(1, (int)(System.currentTimeMillis() / 1000) - 24 * 60 * 60);
		ResultSet rs = ps.executeQuery();
		int tid = rs.next() ? rs.getInt(1) : -1;
		ps.close();
		if (tid >= 0) {
			ps = dbms.prepareStatement("DELETE FROM JMSDELTID WHERE TID=?");
			ps.setInt(1, tid);
			boolean taken = ps.executeUpdate() > 0;
			ps.close();
			if (taken)
				return tid;
		}
		for (;;) {
			Statement s = dbms.createStatement();
			rs = s.executeQuery("SELECT PROPVAL FROM JMSMAIN WHERE PROPNAME='NEXT_TID'");
			if (!rs.next())
				throw new SQLException("JMS database corrupted (no NEXT_TID)");
			tid = rs.getInt(1);
			s.close();
			ps = dbms.prepareStatement("UPDATE JMSMAIN SET PROPVAL=? WHERE PROPNAME='NEXT_TID' AND PROPVAL=?");
			ps.setInt(1, tid + 1);
			ps.setInt(2, tid);
			boolean taken = ps.executeUpdate() > 0;
			ps.close();
			if (taken)
				return tid;
		}
	}

	void showProperties() {
		int i = destList.getSelectedIndex();
		if (i < 0)
			return;
		ShowProps dlg = new ShowProps(this, "Properties", true);
		dlg.nameLabel.setText((((Integer)types.elementAt(i)).intValue() == 0 ? "Queue Name: " : "Topic Name: ") + names.elementAt(i));
		try {
			PreparedStatement ps = dbms.prepareStatement("SELECT PROPNAME, PROPTYPE FROM JMSPROPERTIES WHERE TID=? ORDER BY PROPNAME");
			ps.setInt(1, ((Integer)tids.elementAt(i)).intValue());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int t = sqlTypes.length - 1;
				while (t > 0 && sqlTypes[t] != rs.getInt(2))
					t--;
				dlg.props.add(rs.getString(1) + " (" + typeNames[t] + ")");
			}
			ps.close();
		} catch (SQLException e) {
			new Message(this, "Failed to read the properties:\n\t" + e.toString()).setVisible(true);
			return;
		}
		dlg.setVisible(true);
	}

	/**
	 * Drops the selected destination's table and rows and records its id in JMSDELTID, which
	 * lets it be reused a day later.
	 */
	void deleteDestination() {
		int i = destList.getSelectedIndex();
		if (i < 0)
			return;
		ConfirmDialog dlg = new ConfirmDialog(this, "Delete Confirmation", "Delete \"" + names.elementAt(i) + "\" and its messages?");
		dlg.setVisible(true);
		if (!dlg.confirm)
			return;
		int tid = ((Integer)tids.elementAt(i)).intValue();
		String[] deletes = {"DELETE FROM JMSINDEXTABLE WHERE TID=?", "DELETE FROM JMSPROPERTIES WHERE TID=?",
			"DELETE FROM JMSSUBS WHERE TID=?"};
		try {
			Statement s = dbms.createStatement();
			try {
				s.executeUpdate("DROP TABLE " + (((Integer)types.elementAt(i)).intValue() == 0 ? "JMSQ_" : "JMST_") + names.elementAt(i));
			} finally {
				s.close();
			}
			for (int j = 0; j < deletes.length; j++) {
				PreparedStatement ps = dbms.prepareStatement(deletes[j]);
				ps.setInt(1, tid);
				ps.executeUpdate();
				ps.close();
			}
			PreparedStatement ps = dbms.prepareStatement("INSERT INTO JMSDELTID (TID, DELAT) VALUES (?, ?)");
			ps.setInt(1, tid);
			ps.setInt(2, (int)(System.currentTimeMillis() / 1000));
			ps.executeUpdate();
			ps.close();
			loadList();
		} catch (SQLException e) {
			new Message(this, "Failed to delete \"" + names.elementAt(i) + "\":\n\t" + e.toString()).setVisible(true);
		}
	}

	/**
	 * Opens the Subscribers dialog on the selected topic, with its client IDs and the handling
	 * bits kept in TTYPE.
	 */
	void topicSubscribers() {
		int i = destList.getSelectedIndex();
		if (i < 0 || ((Integer)types.elementAt(i)).intValue() != 1) {
			new Message(this, "Please select a topic").setVisible(true);
			return;
		}
		Subscribers dlg = new Subscribers(this, "Subscribers of " + names.elementAt(i), true);
		int tid = ((Integer)tids.elementAt(i)).intValue();
		try {
			PreparedStatement ps = dbms.prepareStatement("SELECT DISTINCT SUBSCRIBER FROM JMSSUBS WHERE TID=?");
			ps.setInt(1, tid);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				dlg.subsList.add(rs.getString(1));
			ps.close();
			ps = dbms.prepareStatement("SELECT TTYPE FROM JMSINDEXTABLE WHERE TID=?");
			ps.setInt(1, tid);
			rs = ps.executeQuery();
			int bits = rs.next() ? rs.getInt(1) : 1;
			ps.close();
			dlg.durableNew.setState((bits & 4) != 0);
			dlg.acceptNonDurable.setState((bits & 8) != 0);
			dlg.stmt = dbms.createStatement();
			dlg.tid = tid;
			dlg.setVisible(true);
			dlg.stmt.close();
		} catch (SQLException e) {
			new Message(this, "Failed to read the subscribers:\n\t" + e.toString()).setVisible(true);
		}
	}

	void exit() {
		ConfirmDialog dlg = new ConfirmDialog(this, "Exit the JMS Manager?");
		dlg.setVisible(true);
		if (!dlg.confirm)
			return;
		try {
			dbms.close();
		} catch (SQLException e) {}
		System.exit(0);
	}

	/**
	 * Opens the store named by the JMS server's configuration file: JmsManager [-c jms.ini]
	 */
	public static void main(String[] args) {
		// The manager reads the configuration only, without the server's connector
		DefaultConnect.defaultLoad = false;
		JmsConfig config = new JmsConfig(args);
		if (!config.validateIniFile(System.err)) {
			System.err.println("Initialization file errors");
			System.exit(1);
		}
		try {
			new JmsManager(config.getConnection()).setVisible(true);
		} catch (SQLException e) {
			System.err.println("Could not open the JMS database: " + e.toString());
			System.exit(1);
		}
	}
}
