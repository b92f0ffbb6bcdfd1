/*
 * Shows the wizard's last window, which collects the bean name, package name, output directory
 * and, when needed, a primary key class. setTableName fills the empty name fields from a table
 * name. setVisible shows the primary key field only when tframe reports more than one primary key.
 * Previous shows the frame given to setPrev and hides this one. Build asks tframe's generator to
 * validate this frame, then hides the frame and runs generation. The getters let the generator
 * read the entered values.
 */
package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.QuitDialog;
import obvetor.ejbtools.blizzard.AboutDialog;
import obvetor.utils.Images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;

public class Finishup extends Frame {
  /**
   * Supplies the primary key count read in setVisible and the generator used by Build.
   */
  TableFrame  tframe;
  /**
   * Must be set through setPrev before Previous is pressed, because prev_ActionPerformed calls it
   * directly.
   */
  Frame       prevFrame;


  public Finishup(TableFrame tframe)
{
	this.tframe = tframe;
	//{{INIT_CONTROLS
	setLayout(null);
	setBackground(new Color(12632256));
	setSize(384,250);
	setVisible(false);
	label1.setText("Package Name");
	add(label1);
	label1.setBounds(24,48,96,24);
	label2.setText("Bean Name");
	add(label2);
	label2.setBounds(24,12,96,24);
	label3.setText("Directory");
	add(label3);
	label3.setBounds(24,84,97,24);
	add(beanName);
	beanName.setBounds(144,12,220,24);
	add(packageName);
	packageName.setBounds(144,48,220,24);
	add(directory);
	directory.setBounds(144,84,220,24);
	prev.setLabel("<< Previous");
	add(prev);
	prev.setBounds(96,204,82,24);
	build.setLabel("Build");
	add(build);
	build.setBounds(204,204,82,24);
	pkeyLabel.setText("Primary Key Class");
	add(pkeyLabel);
	pkeyLabel.setBounds(24,120,108,24);
	add(pKeyClass);
	pKeyClass.setBounds(144,120,220,24);
	setTitle("Bean Creation Parameters");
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
	prev.addActionListener(evtListener);
	build.addActionListener(evtListener);
	
	Images.setFrameIconImage(this);
  }

  public void setPrev(Frame prev)
  {
    prevFrame = prev;
  }

  /**
   * Derives default names from a table name, keeping the rest of the name as it is and changing
   * only the case of the first character. "orderItem" gives bean "OrderItem" and package
   * "orderItem". A name with no lowercase letters is lowercased first, so "CUSTOMER_ORDER" gives
   * bean "Customer_order" and package "customer_order".
   */
  public void setTableName(String table)
  {
    boolean allUpperCase = true;

    for (int i = 0; i < table.length(); i++) {
      if (Character.isLowerCase(table.charAt(i))) {
        allUpperCase = false;
        break;
      }
    }

    if (allUpperCase) table = table.toLowerCase();

    char c = table.charAt(0);
    String base = table.substring(1);

    // Only empty fields are filled, so values the user typed survive a return to an earlier step
    // and a new table name.
    if (beanName.getText() == null || beanName.getText().equals("")) {
      String e = Character.toUpperCase(c) + base;
      beanName.setText(e);
    }

    if (packageName.getText() == null || packageName.getText().equals("")) {
      String d = Character.toLowerCase(c) + base;
      packageName.setText(d);
    }
  }

  public void setVisible(boolean b)
  {
    if(b)
    {
      setLocation(50, 50);

      // Zero or one key column needs no separate key class, so the field and its label are hidden.
      // With two or more they are shown again, even if a previous display had hidden them.
      if (tframe.getPrimaryKeyCount() <= 1) {
        pKeyClass.setVisible(false);
        pkeyLabel.setVisible(false);
      }
      else {
        pKeyClass.setVisible(true);
        pkeyLabel.setVisible(true);
      }
    }
	super.setVisible(b);
  }

  /**
   * The size taken before super.addNotify is the inner area; once the insets are known, the frame
   * grows by them and each child is shifted by the left and top insets, only on the first call.
   */
  public void addNotify()
  {
	// Record the size of the window prior to calling parents addNotify.
	Dimension size = getSize();

	super.addNotify();

	if (fComponentsAdjusted)
		return;

	// Adjust components according to the insets
	Insets insets = getInsets();
	setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
	Component[] components = getComponents();
	for (int i = 0; i < components.length; i++)
	{
		Point p = components[i].getLocation();
		p.translate(insets.left, insets.top);
		components[i].setLocation(p);
	}
	fComponentsAdjusted = true;
}

  // Used for addNotify check.
  boolean fComponentsAdjusted = false;
  
  //{{DECLARE_CONTROLS
  java.awt.Label label1 = new java.awt.Label();
  java.awt.Label label2 = new java.awt.Label();
  java.awt.Label label3 = new java.awt.Label();
  java.awt.TextField beanName = new java.awt.TextField();
  java.awt.TextField packageName = new java.awt.TextField();
  java.awt.TextField directory = new java.awt.TextField();
  java.awt.Button prev = new java.awt.Button();
  java.awt.Button build = new java.awt.Button();
  java.awt.Label pkeyLabel = new java.awt.Label();
  java.awt.TextField pKeyClass = new java.awt.TextField();
  java.awt.MenuBar mainMenuBar = new java.awt.MenuBar();
  java.awt.Menu menu1 = new java.awt.Menu();
  java.awt.MenuItem exitMenuItem = new java.awt.MenuItem();
  java.awt.Menu menu3 = new java.awt.Menu();
  java.awt.MenuItem aboutMenuItem = new java.awt.MenuItem();
  //}}

  void Finishup_WindowClosing(java.awt.event.WindowEvent event)
  {
	// Quit 
      QuitDialog Quit;
	Quit = new QuitDialog(this, true);
	Quit.setVisible(true);
  }

  static class WinAdapter extends java.awt.event.WindowAdapter
  {
    /**
     * Finishup instance
     * <p>
     * Usage:
     * addWindowListener(new WinAdapter(this));
     *
     */
    private final Finishup owner;

    WinAdapter(Finishup owner)
    {
      this.owner = owner;
    }

    public void windowClosing(java.awt.event.WindowEvent event)
    {
      if (event.getSource() == owner)
        owner.Finishup_WindowClosing(event);
    }
  }

  class EvtListener implements java.awt.event.ActionListener
  {
    public void actionPerformed(java.awt.event.ActionEvent event)
    {
      Object object = event.getSource();
      if (object == exitMenuItem)
        exitMenuItem_ActionPerformed(event);
      else if (object == aboutMenuItem)
        aboutMenuItem_ActionPerformed(event);
      else if (object == prev)
        prev_ActionPerformed(event);
      else if (object == build)
        build_ActionPerformed(event);
    }
  }

  void exitMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
  {
	// Quit 
    QuitDialog Quit;
	Quit = new QuitDialog(this, true);
	Quit.setVisible(true);
  }

  void aboutMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
  {
	// ShowAbout 
    AboutDialog About;
	About = new AboutDialog(this, true);
	About.setVisible(true);
  }

  void prev_ActionPerformed(java.awt.event.ActionEvent event)
{
  // The previous frame is shown before this one is hidden.
  this.prevFrame.setVisible(true);
  this.setVisible(false);
}

  /**
   * If the generator's validate call returns false, the frame stays visible so the user can
   * correct the fields. Otherwise the frame is hidden before generate runs, and both calls receive
   * this frame.
   */
  void build_ActionPerformed(java.awt.event.ActionEvent event)
{
    // check parameters

  if (!tframe.generator.validate(this)) return;

  this.setVisible(false);

    // build bean
  tframe.generator.generate(this);
}

  /**
   * Returns the text currently in the field; the generator reads these getters.
   */
  public String getBeanName()
  {
    return beanName.getText();
  }

  public String getPackageName()
  {
    return packageName.getText();
  }

  public String getDirectory()
  {
    return directory.getText();
  }
}
