/*
 * Builds one wizard page for a single database column, where the user names the bean property,
 * picks a Java type offered for the column's java.sql.Types code, marks it as part of the primary
 * key or excludes it, and chooses finders. TableFrame creates one of these per column from result
 * set metadata and chains them with setPrev and setNext, the first back to the TableFrame and the
 * last forward to Finishup. Previous and Next show the linked frame and hide this one, so both
 * links must be set before the buttons are pressed. Other code later reads exclude(),
 * isPrimaryKey(), finderList and the controls. The pkey and dontInclude checkboxes disable each
 * other's dependent controls through the item listener.
 */
package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.QuitDialog;
import obvetor.ejbtools.blizzard.AboutDialog;
import obvetor.utils.Images;

import java.awt.Button;
import java.awt.Checkbox;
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
import java.sql.Types;
import java.util.Vector;

/** A column in the table that is represented by the bean
 */
public class TableColumn extends Frame {
  /**
   * Shown by next_ActionPerformed; it stays null until setNext is called.
   */
  Frame nextFrame = null;
  Frame prevFrame = null;
  /** The finders that have been created for this column.  This
      is a vector of String. */
  public Vector finderList = null;
  /**
   * Decides whether the dontInclude checkbox is visible, so only nullable columns can be left out
   * of the bean.
   */
  boolean nullable;
  String name;
  int type;

  /**
   * typeID is a java.sql.Types code; a code the switch below does not list leaves propType with no
   * items.
   */
  public TableColumn(String columnName, int typeID, boolean isNullable) {
    name = columnName;
    type = typeID;
    nullable = isNullable;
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
    label1.setText("Property Name");
    add(label1);
    label1.setBounds(12,12,96,24);
    add(propertyName);
    propertyName.setBounds(132,12,216,24);
    pkey.setLabel("Use as the primary key (or as a component of primary key)");
    add(pkey);
    pkey.setBounds(12,96,348,24);
    label2.setText("Type");
    add(label2);
    label2.setBounds(12,132,91,22);
    add(propType);
    propType.setBounds(132,132,169,25);
    includeSetter.setLabel("Generate Setter for this property");
    // When Main.ejbVersion is 200 or more the checkbox is never added, yet its bounds are still
    // set and the item listeners still toggle its enabled state.
    if (Main.ejbVersion < 200)
      add(includeSetter);
    includeSetter.setBounds(12,168,198,22);
    label3.setText("(Deployment-time mapping needed if name is changed.)");
    add(label3);
    label3.setBounds(12,48,341,22);
    dontInclude.setLabel("Do not include this column in the entity bean");
    add(dontInclude);
    dontInclude.setBounds(12,72,328,19);
    finderMethods.setLabel("Generate Finders...");
    add(finderMethods);
    finderMethods.setBackground(java.awt.Color.lightGray);
    finderMethods.setBounds(228,168,130,24);
    setTitle("Entity Bean Properties");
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
    exitMenuItem.addActionListener(evtl);
    aboutMenuItem.addActionListener(evtl);
    prev.addActionListener(evtl);
    next.addActionListener(evtl);
    finderMethods.addActionListener(evtl);
    ItemListener itemL = new ItemListener();
    pkey.addItemListener(itemL);
    dontInclude.addItemListener(itemL);

    propertyName.setText(columnName);
    // The first item added becomes the Choice's default selection, so the order sets the default
    // type, e.g. NUMERIC defaults to int and BIGINT to java.math.BigDecimal.
    switch (typeID) {
    case Types.BIT:
      propType.addItem("boolean");
      propType.addItem("java.lang.Boolean");
      propType.addItem("java.lang.String");
      break;
    case Types.BINARY:
    case Types.LONGVARBINARY:
    case Types.VARBINARY:
      propType.addItem("byte[]");
      break;
    case Types.CHAR:
      propType.addItem("java.lang.String");
      propType.addItem("char");
      propType.addItem("java.lang.Character");
      break;
    case Types.LONGVARCHAR:
    case Types.VARCHAR:
    case Types.OTHER:
      propType.addItem("java.lang.String");
      break;
    case Types.DATE:
      propType.addItem("java.util.Date");
      propType.addItem("java.lang.String");
      break;
    case Types.DECIMAL:
      propType.addItem("java.math.BigDecimal");
      propType.addItem("java.lang.String");
      break;
    case Types.DOUBLE:
    case Types.FLOAT:
    case Types.REAL:
      propType.addItem("float");
      propType.addItem("double");
      propType.addItem("java.lang.Float");
      propType.addItem("java.lang.Double");
      propType.addItem("java.lang.String");
      break;
    case Types.NUMERIC:
      propType.addItem("int");
      propType.addItem("long");
      propType.addItem("float");
      propType.addItem("double");
      propType.addItem("java.lang.String");
      propType.addItem("java.lang.Integer");
      propType.addItem("java.lang.Long");
      propType.addItem("java.lang.Float");
      propType.addItem("java.lang.Double");
      propType.addItem("java.math.BigDecimal");
      break;
    case Types.BIGINT:
      propType.addItem("java.math.BigDecimal");
      propType.addItem("long");
      propType.addItem("java.lang.Long");
      propType.addItem("java.lang.String");
      break;
    case Types.SMALLINT:
    case Types.TINYINT:
      // SMALLINT and TINYINT offer byte and java.lang.Byte, then the five INTEGER items below,
      // seven in all, with byte as the default.
      propType.addItem("byte");
      propType.addItem("java.lang.Byte");
      // falls through to also offer the integer types
    case Types.INTEGER:
      propType.addItem("int");
      propType.addItem("long");
      propType.addItem("java.lang.String");
      propType.addItem("java.lang.Integer");
      propType.addItem("java.lang.Long");
      break;
    case Types.TIME:
      propType.addItem("java.sql.Time");
      propType.addItem("java.util.Date");
      propType.addItem("java.lang.String");
      break;
    case Types.TIMESTAMP:
      propType.addItem("java.sql.Timestamp");
      propType.addItem("java.util.Date");
      propType.addItem("java.lang.String");
      break;
    }
    // A hidden box keeps its initial unchecked state, so for a non-nullable column exclude()
    // returns false.
    dontInclude.setVisible(nullable);

    Images.setFrameIconImage( this );
  }

  public void setVisible(boolean b)
  {
    // Each page is placed at 50,50 when shown, so stepping between wizard frames looks like one
    // window changing content.
    if(b)
      setLocation(50, 50);
    super.setVisible(b);
  }

  /**
   * Under the null layout, bounds are set as if they start at the frame's outer corner; the insets
   * are only known once super.addNotify creates the peer. The frame grows by the insets and each
   * component shifts by left and top, e.g. insets of 30 top and 4 on the other sides turn 384x250
   * into 392x284 and move prev from (96,204) to (100,234). fComponentsAdjusted stops a second peer
   * creation from shifting everything again.
   */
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

  public void setNext(Frame f) { nextFrame = f; }
  public void setPrev(Frame f) { prevFrame = f; }

  // Used for addNotify check.
  boolean fComponentsAdjusted = false;
  //{{DECLARE_CONTROLS
  Button prev = new Button();
  Button next = new Button();
  Label label1 = new Label();
  TextField propertyName = new TextField();
  Checkbox pkey = new Checkbox();
  Label label2 = new Label();
  Choice propType = new Choice();
  Checkbox includeSetter = new Checkbox();
  Label label3 = new Label();
  Checkbox dontInclude = new Checkbox();
  Button finderMethods = new Button();
  MenuBar mainMenuBar = new MenuBar();
  Menu menu1 = new Menu();
  MenuItem exitMenuItem = new MenuItem();
  Menu menu3 = new Menu();
  MenuItem aboutMenuItem = new MenuItem();
  //}}

  static class WinAdapter extends WindowAdapter {
    private final TableColumn window;
    WinAdapter(TableColumn frame) {
      window = frame;
    }
    /**
     * Closing is routed to a QuitDialog instead of letting the window close directly.
     */
    public void windowClosing(WindowEvent event) {
      if (event.getSource() == window)
        window.TableColumn_WindowClosing(event);
    }
  }

  void TableColumn_WindowClosing(WindowEvent event) {
    QuitDialog qd = new QuitDialog(this, true);
    qd.setVisible(true);
  }

  class EvtListener implements ActionListener{
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      // One listener serves five controls, so the handler is picked by comparing the event
      // source's identity.
      if (object == exitMenuItem)
        exitMenuItem_ActionPerformed(event);
      else if (object == aboutMenuItem)
        aboutMenuItem_ActionPerformed(event);
      else if (object == prev)
        prev_ActionPerformed(event);
      else if (object == next)
        next_ActionPerformed(event);
      else if (object == finderMethods)
        finderMethods_ActionPerformed(event);
    }
  }

  void exitMenuItem_ActionPerformed(ActionEvent event) {
    QuitDialog d = new QuitDialog(this, true);
    d.setVisible(true);
  }

  void aboutMenuItem_ActionPerformed(ActionEvent event) {
    AboutDialog d = new AboutDialog(this, true);
    d.setVisible(true);
  }

  /**
   * The target frame is shown before this one is hidden, so a wizard window stays on screen
   * throughout the switch.
   */
  void prev_ActionPerformed(ActionEvent event) {
    prevFrame.setVisible(true);
    this.setVisible(false);
  }

  void next_ActionPerformed(ActionEvent event) {
    nextFrame.setVisible(true);
    this.setVisible(false);
  }

  /**
   * Reads the checkbox state even when the box is hidden for a non-nullable column.
   */
  public boolean exclude() {
    return dontInclude.getState();
  }

  public boolean isPrimaryKey() {
    return pkey.getState();
  }

  /**
   * isOk() is read as soon as setVisible returns; if it reports false, finderList keeps its
   * earlier contents.
   */
  void finderMethods_ActionPerformed(ActionEvent event) {
    Finders f = new Finders(this, name);
    f.setVisible(true);
    if (f.isOk()) {
      // An existing Vector is emptied and reused, so any holder of the reference sees the new
      // list; only the first confirmation allocates one.
      if (finderList != null)
        finderList.removeAllElements();
      if (finderList == null)
        finderList = new Vector();
      if (f.lessThan.getState())
        finderList.addElement("LessThan");
      if (f.gtrThan.getState())
        finderList.addElement("GreaterThan");
      if (f.isEquals.getState())
        finderList.addElement("Equals");
      if (f.between.getState())
        finderList.addElement("Between");
    }
  }

  class ItemListener implements java.awt.event.ItemListener {
    public void itemStateChanged(java.awt.event.ItemEvent event) {
      Object object = event.getSource();
      if (object == pkey)
        pkey_ItemStateChanged(event);
      else if (object == dontInclude)
        dontInclude_ItemStateChanged(event);
    }
  }

  /**
   * Checking pkey disables dontInclude and includeSetter; since dontInclude disables pkey in turn,
   * the UI never lets a column be both key and excluded. Enabled state changes, but checkbox
   * states are left as they are.
   */
  void pkey_ItemStateChanged(java.awt.event.ItemEvent event) {
    if (pkey.getState()) {
      dontInclude.setEnabled(false);
      includeSetter.setEnabled(false);
    } else {
      dontInclude.setEnabled(true);
      includeSetter.setEnabled(true);
    }
  }

  /**
   * Excluding a column disables every choice about it except the property name text field.
   */
  void dontInclude_ItemStateChanged(java.awt.event.ItemEvent event) {
    if (dontInclude.getState()) {
      pkey.setEnabled(false);
      includeSetter.setEnabled(false);
      finderMethods.setEnabled(false);
      propType.setEnabled(false);
    } else {
      pkey.setEnabled(true);
      includeSetter.setEnabled(true);
      finderMethods.setEnabled(true);
      propType.setEnabled(true);
    }
  }
}
