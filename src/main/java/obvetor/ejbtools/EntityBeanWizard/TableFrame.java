package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.Message;
import obvetor.ejbtools.QuitDialog;
import obvetor.ejbtools.blizzard.AboutDialog;
import obvetor.utils.Images;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/** The frame for asking for the table

 */
public class TableFrame extends Frame {
  Frame prevFrame;
  DataSource ds;
  String username;
  String pwd;
  /** Number of columns in the beans table */
  public int nColumns = 0;

  /** Columns for the table represented by the entity bean */
  public TableColumn[] columns;

  /** The frame used for finishing up the wizard */
  public Finishup finishup = new Finishup(this);

  /** The frame to generate the entity bean files */
  public Generator generator = new Generator(this);

  public TableFrame(Frame frame) {
    prevFrame = frame;
    //{{INIT_CONTROLS
    setLayout(null);
    setBackground(java.awt.Color.lightGray);
    setSize(384,250);
    setVisible(false);
    prev.setLabel("<< Previous");
    add(prev);
    prev.setBounds(96,204,82,24);
    next.setLabel("Next >>");
    add(next);
    next.setBounds(204,204,82,24);
    label1.setText("Select Table");
    add(label1);
    label1.setBounds(36,24,84,24);
    add(table);
    table.setBounds(156,24,192,25);
    label2.setText("If table name does not appear in list, enter it below.");
    add(label2);
    label2.setBounds(36,72,336,36);
    add(tableText);
    tableText.setBounds(84,132,220,24);
    setTitle("Entity Bean Table Selection");
    menu1.setLabel("File");
    menu1.add(exitMenuItem);
    exitMenuItem.setLabel("Exit");
    mainMenuBar.add(menu1);
    menu3.setLabel("Help");
    menu3.add(aboutMenuItem);
    aboutMenuItem.setLabel("About...");
    mainMenuBar.add(menu3);
    setMenuBar(mainMenuBar);
    //}}

    // Add some listeners
    addWindowListener(new WinAdapter(this));
    EvtListener evtl = new EvtListener();
    next.addActionListener(evtl);
    prev.addActionListener(evtl);
    exitMenuItem.addActionListener(evtl);
    aboutMenuItem.addActionListener(evtl);

    Images.setFrameIconImage( this );
  }

  public TableFrame(Frame frame, String title) {
    this(frame);
    setTitle(title);
  }

  /** Gets the number of columns flagged as primary keys
   */
  public int getPrimaryKeyCount() {
    // Counts over nColumns rather than columns.length, so it returns 0 before any table has been
    // read.
    int n=0;
    for (int i=0; i<nColumns; i++)
      if (columns[i].isPrimaryKey())
        n++;
    return n;
  }

  /** Sets the frames dataSource and retrieves the table
      names from the dataSource, from them it fills the
      choice control
      @param dataSource The datasource to use
      @param userName Username for logging into database
      @param password Password for logging into database
      @exception SQLException If database exception occurs
      @return true
   */
  public boolean setDataSource(DataSource dataSource, String userName, String password)
    throws SQLException
  {
    // The data source and credentials are kept so next_ActionPerformed can open its own
    // connection. A null or empty user name means the data source is asked for a connection
    // without credentials.
    ds = dataSource;
    username = userName;
    pwd = password;
    Connection con=null;
    if (userName == null || userName.equals(""))
      con = ds.getConnection();
    else
      con = ds.getConnection(userName, password);

    // Look for tables
    ResultSet rs = null;
    try {
      DatabaseMetaData meta = con.getMetaData();
      try {
        // All-null arguments ask for every table of every catalog, schema and type. If the driver
        // cannot list them, the choice is left as it was and the user has to type the name.
        rs = meta.getTables(null,
                            null,
                            null,
                            null);
      } catch (Exception ex) {
        return true;
      }
      // Clears earlier entries so that calling this again does not list tables twice.
      table.removeAll();
      while (rs.next()) {
        // Ask JDBC driver for table name, which is in the third column
        String tbl;
        try {
          // Column 3 of a getTables result is TABLE_NAME.
          tbl = rs.getString(3);  // JDBC
        } catch (Exception ex) {
          continue;
        }
        if (tbl == null || tbl.equals(""))  // Something is wrong
          continue;  // Ignore this one

        // Get the table type from the fourth column
        try {
          // Column 4 is TABLE_TYPE. The match is on a lower-cased substring, so "SYSTEM TABLE" and
          // "VIEW" are skipped, while "TABLE" is kept.
          String sch = rs.getString(4);

          // If the table type has "sys" or "view" anywhere in it, ignore this one
          if (sch != null) {
            String schLC = sch.toLowerCase();
            if (schLC.indexOf("sys") != -1 || schLC.indexOf("view") != -1)
              continue;
          }
        } catch (Exception ex) {
          // The type could not be read, keep the table anyway
        }

        // Finally, we think we can trust this guy
        table.addItem(tbl);

      }
    } finally {
      try {
        if (rs != null)
          rs.close();
      } finally {
        con.close();
      }
    }
    // Always returns true. Failure is only reported through SQLException.
    return true;
  }

  public void setVisible(boolean b)
  {
    if(b)
      setLocation(50, 50);
    super.setVisible(b);
  }

  public void addNotify()
  {
    // Record the size of the window prior to calling parents addNotify.
    Dimension size = getSize();
    super.addNotify();
    if (fComponentsAdjusted)
      return;
    // Adjust components according to the insets
    Insets ins = getInsets();
    setSize(ins.left + ins.right + size.width, ins.top + ins.bottom + size.height);
    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++)
    {
      Point p = components[i].getLocation();
      p.translate(ins.left, ins.top);
      components[i].setLocation(p);
    }
    fComponentsAdjusted = true;
  }

  // Used for addNotify check.
  boolean fComponentsAdjusted = false;
  //{{DECLARE_CONTROLS
  Button prev = new Button();
  Button next = new Button();
  Label label1 = new Label();
  Choice table = new Choice();
  Label label2 = new Label();
  TextField tableText = new TextField();
  MenuBar mainMenuBar = new MenuBar();
  Menu menu1 = new Menu();
  MenuItem exitMenuItem = new MenuItem();
  Menu menu3 = new Menu();
  MenuItem aboutMenuItem = new MenuItem();
  //}}

  static class WinAdapter extends WindowAdapter {
    private final TableFrame window;
    WinAdapter(TableFrame frame) {
      window = frame;
    }
    public void windowClosing(WindowEvent event) {
      if (event.getSource() == window)
        window.TableFrame_WindowClosing(event);
    }
    public void windowClosed(WindowEvent event) {
      if (event.getSource() == window) {
      }
    }
  }

  void TableFrame_WindowClosing(WindowEvent event) {
    TableFrame_WindowClosing_Interaction1(event);
  }

  class EvtListener implements ActionListener{
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == next)
        next_ActionPerformed(event);
      else if (object == prev)
        prev_ActionPerformed(event);
      else if (object == exitMenuItem)
        exitMenuItem_ActionPerformed(event);
      else if (object == aboutMenuItem)
        aboutMenuItem_ActionPerformed(event);
    }
  }

  /**
   * A typed name takes precedence over the choice list, which is used only when the text field is
   * empty.
   */
  void next_ActionPerformed(ActionEvent event)
  {
    // Figure out if the tableText field or the table choice control
    // is the table name
    String tblName = tableText.getText();
    if (tblName == null || tblName.equals(""))
      tblName = table.getSelectedItem();
    if (tblName == null || tblName.equals("")) {
      Message msg = new Message(this, "No table name", "Please enter a table name");
      msg.setVisible(true);
      return;
    }

    Connection con=null;
    try {
      if (username == null || username.equals(""))
        con = ds.getConnection();
      else
        con = ds.getConnection(username, pwd);
      Statement stmt = con.createStatement();
      ResultSet rs;

      try {
	// No rows are read. The query is run only for its result set metadata, and the name is used
	// exactly as entered.
	rs = stmt.executeQuery("SELECT * FROM " + tblName);
      } catch (SQLException sqlex) {
        try {
          stmt.close();
        } catch (Throwable t) {
          // ignore
        }
        try {
          con.close();
        } catch (Throwable t) {
          // ignore
        }
        Message msg = new Message(this, "Table access error",
                                  "Could not access table " + tblName + ": " + sqlex.toString());
        msg.setVisible(true);
        return;
      }
      // Get the column metadata
      ResultSetMetaData meta = rs.getMetaData();
      // Each successful press builds a new set of column pages, so settings made on earlier pages
      // are dropped.
      nColumns = meta.getColumnCount();
      columns = new TableColumn[nColumns];
      for (int i=1; i<=nColumns; i++) {
        String colName = meta.getColumnName(i);
        // If column name has no lower case letters, convert it to lower case
        boolean allCaps=true;
        for (int j=0; j<colName.length(); j++)
          if (Character.isLowerCase(colName.charAt(j))) {
            allCaps = false;
            break;
          }
        if (allCaps)
          colName = colName.toLowerCase();

        int type = meta.getColumnType(i);
        // Only columnNullable counts as nullable. columnNullableUnknown is treated as not
        // nullable, which hides the exclude box.
        boolean nullble = (meta.isNullable(i) == ResultSetMetaData.columnNullable);
        columns[i-1] = new TableColumn(colName, type, nullble);
      }
      // Chains the pages. With three columns the order is this frame, then c0, c1, c2, then
      // finishup, and each page can step back to the one before it.
      for (int i=0; i<nColumns; i++) {
        if (i==0)
          columns[i].setPrev(this);
        else
          columns[i].setPrev(columns[i-1]);
        if (i==nColumns-1)
          columns[i].setNext(finishup);
        else
          columns[i].setNext(columns[i+1]);
      }
      rs.close();
      con.close();
      if (nColumns == 0) {
        new Message(this, "No columns", "Table " + tblName + " has no columns").setVisible(true);
        return;
      }
      // Finishup steps back to the last column page and needs the table name for generation.
      finishup.setPrev(columns[nColumns-1]);
      finishup.setTableName(tblName);
      columns[0].setVisible(true);
      this.setVisible(false);
    } catch (SQLException e) {
      // The connection is closed before the error is shown, and this frame stays visible so the
      // user can pick another table.
      if (con != null) {
        try {
          con.close();
        } catch (Throwable t) {
          // ignore
        }
      }
      Message msg = new Message(this, "Error Retrieving Columns", "SQL Error: " + e.toString());
      msg.setVisible(true);
    }
  }

  void prev_ActionPerformed(ActionEvent event) {
    prevFrame.setVisible(true);
    this.setVisible(false);
  }

  void exitMenuItem_ActionPerformed(ActionEvent event) {
    QuitDialog d = new QuitDialog(this, true);
    d.setVisible(true);
  }

  void TableFrame_WindowClosing_Interaction1(WindowEvent event) {
    QuitDialog d = new QuitDialog(this, true);
    d.setVisible(true);
  }

  void aboutMenuItem_ActionPerformed(ActionEvent event) {
    AboutDialog d = new AboutDialog(this, true);
    d.setVisible(true);
  }
}
