/*
 * Opens the wizard's first window, where the user picks a configured data source and gives
 * optional login details. The constructor loads the configuration from the command-line arguments
 * and passes it dsmap. It lays out the controls at fixed pixel positions and fills the choice list
 * from the configured data source records. Pressing Next looks up the selected name in dsmap and
 * stores the result through Main.setDs. It then passes that data source, with the username and
 * password, to the TableFrame held in next, shows that frame and hides this one. Closing the
 * window or choosing Exit opens a QuitDialog.
 */
package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.QuitDialog;
import obvetor.ejbtools.blizzard.AboutDialog;
import obvetor.tools.Message;
import obvetor.utils.Images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.DataSource;

public class DataSourceFrame extends Frame {
  /**
   * Passed to the configuration's initialize call and later read with the choice's selected
   * string, so its keys must match the strings added to the dataSource choice.
   */
  Hashtable dsmap = new Hashtable();

  /**
   * Built once with this frame as its argument, so each press of Next reuses the same TableFrame.
   */
  TableFrame       next = new TableFrame(this);

  public DataSourceFrame(String[] args)
  {
    // A false result ends the process with status 1 before any control is built.
    if (!Main.getConfig().initialize(System.err, args, dsmap, false)) {
      System.exit(1);
    }

	//{{INIT_CONTROLS
	setLayout(null);
	setBackground(new Color(12632256));
	setSize(384,250);
	setVisible(false);
	openFileDialog1.setMode(FileDialog.LOAD);
	openFileDialog1.setTitle("Open");
	label1.setText("Data Source");
	add(label1);
	label1.setBounds(24,24,84,24);
	add(dataSource);
	dataSource.setBounds(144,24,179,25);
	label2.setText("Connection username and password if needed");
	add(label2);
	label2.setBounds(24,72,297,21);
	label3.setText("Username");
	add(label3);
	label3.setBounds(24,108,92,15);
	add(username);
	username.setBounds(144,108,180,24);
	label4.setText("Password");
	add(label4);
	label4.setBounds(24,156,74,17);
	password.setEchoChar('*');
	add(password);
	password.setBounds(144,156,182,23);
	nextButton.setLabel("Next>>");
	add(nextButton);
	nextButton.setBounds(156,204,82,24);
	setTitle("Blazix Entity Bean Wizard");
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

	//{{REGISTER_LISTENERS
	this.addWindowListener(new WinAdapter(this));
	//}}
	
	EvtListener evtListener = new EvtListener();
	exitMenuItem.addActionListener(evtListener);
	aboutMenuItem.addActionListener(evtListener);
	nextButton.addActionListener(evtListener);

    // Gets the configured record names; with none there is nothing to offer, so a message is shown
    // and the process exits with status 1.
    String[] dsrecs = Main.getConfig().getParameters().lookupAll("dataSource.name");
    if (dsrecs == null || dsrecs.length == 0) {
      new Message(this, "No DataSources", "At least one data source must be configured.").setVisible(true);
      System.exit(1);
    }

    for (int i = 0; i < dsrecs.length; i++) {
      // For a record named "pool" the key read is "dataSource.pool.jndiName"; when that key is
      // unset, the record name itself is listed instead.
      String jndiName = Main.getConfig().getParameters().lookup("dataSource." + dsrecs[i] + ".jndiName");
      if (jndiName == null) {
        jndiName = dsrecs[i];
      }
      dataSource.addItem(jndiName);
    }

	Images.setFrameIconImage(this);
  }

  /**
   * Every time the frame is shown it is placed at screen position 50,50, wherever it was before.
   */
  public void setVisible(boolean b)
  {
    if(b) {
      setLocation(50, 50);
    }
    super.setVisible(b);
  }

  /**
   * The sizes and positions set in the constructor describe the area inside the border. The insets
   * are only known once super.addNotify has created the peer. The frame is then enlarged by the
   * insets and each child is shifted by the left and top insets. For example, with insets left 4
   * and top 23, label1 moves from 24,24 to 28,47.
   */
  public void addNotify()
  {
	// Record the size of the window prior to calling parents addNotify.
	Dimension d = getSize();

	super.addNotify();

	// Guards against shifting the children a second time if addNotify runs again.
	if (fComponentsAdjusted)
		return;

	// Adjust components according to the insets
	setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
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
  
  //{{DECLARE_CONTROLS
  java.awt.FileDialog openFileDialog1 = new java.awt.FileDialog(this);
  java.awt.Label label1 = new java.awt.Label();
  java.awt.Choice dataSource = new java.awt.Choice();
  java.awt.Label label2 = new java.awt.Label();
  java.awt.Label label3 = new java.awt.Label();
  java.awt.TextField username = new java.awt.TextField();
  java.awt.Label label4 = new java.awt.Label();
  java.awt.TextField password = new java.awt.TextField();
  java.awt.Button nextButton = new java.awt.Button();
  java.awt.MenuBar mainMenuBar = new java.awt.MenuBar();
  java.awt.Menu menu1 = new java.awt.Menu();
  java.awt.MenuItem exitMenuItem = new java.awt.MenuItem();
  java.awt.Menu menu3 = new java.awt.Menu();
  java.awt.MenuItem aboutMenuItem = new java.awt.MenuItem();
  //}}

  void DataSourceFrame_WindowClosing(java.awt.event.WindowEvent event)
  {
	// Goes through the interaction method, which opens a QuitDialog owned by this frame and
	// ignores any exception it throws.
	DataSourceFrame_WindowClosing_Interaction1(event);
  }

  void DataSourceFrame_WindowClosing_Interaction1(java.awt.event.WindowEvent event)
  {
    try {
      QuitDialog Quit;
      Quit = new QuitDialog(this, true);
      Quit.setVisible(true);
    } catch (Exception e) {
    }
  }

  /**
   * Static, so it reaches the frame only through owner, and it forwards a closing event only when
   * the event comes from that frame.
   */
  static class WinAdapter extends java.awt.event.WindowAdapter
  {
    /**
     * DataSourceFrame instance
     * <p>
     * Usage:
     * addWindowListener(new WinAdapter(this));
     *
     */
    private final DataSourceFrame owner;

    WinAdapter(DataSourceFrame owner)
    {
      this.owner = owner;
    }

    public void windowClosing(java.awt.event.WindowEvent event)
    {
      if (event.getSource() == owner)
        owner.DataSourceFrame_WindowClosing(event);
    }
  }

  /**
   * One instance serves the Exit item, the About item and the Next button, and it tells them apart
   * by comparing object identity with event.getSource().
   */
  class EvtListener implements java.awt.event.ActionListener
  {
    public void actionPerformed(java.awt.event.ActionEvent event)
    {
      Object object = event.getSource();
      if (object == aboutMenuItem)
        aboutMenuItem_ActionPerformed(event);
      else if (object == exitMenuItem)
        exitMenuItem_ActionPerformed(event);
      else if (object == nextButton)
        nextButton_ActionPerformed(event);
    }
  }

  void openMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
  {
    try {
	int mode = openFileDialog1.getMode();
	String title = openFileDialog1.getTitle();
	String dir = openFileDialog1.getDirectory();
	String file = openFileDialog1.getFile();
	openFileDialog1 = new FileDialog(this, title, mode);
	openFileDialog1.setDirectory(dir);
	openFileDialog1.setFile(file);
	openFileDialog1.setVisible(true);
    } catch (Exception e) {
    }
  }

  void aboutMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
  {
	aboutMenuItem_ActionPerformed_Interaction1(event);
  }

  void aboutMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
  {
    try {
      AboutDialog About;
      About = new AboutDialog(this, true);
      About.setVisible(true);
    } catch (Exception e) {
    }
  }

  void exitMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
  {
	exitMenuItem_ActionPerformed_Interaction1(event);
  }

  void exitMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
  {
    try {
      QuitDialog Quit;
      Quit = new QuitDialog(this, true);
      Quit.setVisible(true);
    } catch (Exception e) {
    }
  }

  void nextButton_ActionPerformed(java.awt.event.ActionEvent event)
  {
	// getSelectedItem returns null when the choice holds no items, which the check below handles
	// as no selection.
	String ds = dataSource.getSelectedItem();

    if (ds == null || ds.equals("")) {
      new obvetor.ejbtools.Message(this, "No datasource", "Please select datasource").setVisible(true);
      return;
    }

    // The data source is stored in Main before the TableFrame gets it, so later steps can read it
    // through Main.getDs.
    DataSource dataSource = (DataSource)dsmap.get(ds);
    Main.setDs(dataSource);
    try {
      // A false result leaves the user on this frame without switching windows.
      if (!next.setDataSource(dataSource, username.getText(), password.getText())) {
        return;
      }
    } catch (SQLException e) {
      new obvetor.ejbtools.Message(this, "SQL Error", e.toString()).setVisible(true);
      e.printStackTrace();
    }
	// The next frame is shown before this one is hidden.
	this.next.setVisible(true);
	this.setVisible(false);
  }
}
