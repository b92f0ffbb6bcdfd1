/*
 * Builds a modal dialog that lets the user view the configuration of one selected server, or
 * upload a local file as the new configuration for the selected servers. The constructor scans the
 * BlazixUi server list once and enables each control from that scan, keeping the last selected
 * server for viewing. Browse fills the path field through a file chooser. Upload reads the whole
 * file into memory and passes it, with a fresh list of the selected servers, to the managers'
 * sendConfig. Both actions hide the dialog when they finish, and closing the window also only
 * hides it.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class ConfigOptions extends Dialog {
  /**
   * Parent frame, cast at construction. Its serverList is read when the dialog is built and read
   * again at upload time rather than reusing the constructor's scan.
   */
  BlazixUi      ui;
  /**
   * Last displayed and selected server found by the constructor's scan. It stays null when nothing
   * is selected, and it is used only by viewConfig, which is enabled only when exactly one server
   * matched.
   */
  ServerData    viewSd = null;

  public ConfigOptions(Frame parent) {
    super(parent);

    // The parent must be a BlazixUi; otherwise this cast throws ClassCastException before any
    // control is built.
    ui = (BlazixUi) parent;
    setLayout( null);
    setBackground( Color.lightGray);
    setSize( 362, 252);
    setVisible( false);
    viewConfig.setLabel( "View Server Configuration File");
    add( viewConfig);
    viewConfig.setBounds( 72, 120, 204, 24);
    newConfig.setLabel( "Upload Server Configuration File");
    add( newConfig);
    newConfig.setBounds( 72, 156, 204, 24);
    label1.setText( "Viewing server configuration is only available if one server");
    add( label1);
    label1.setBounds( 12, 12, 320, 18);
    label2.setText( "is selected.  Uploading server configuration is available");
    add( label2);
    label2.setBounds( 12, 30, 321, 18);
    label3.setText( "only if one or more servers of the same type are selected.");
    add( label3);
    label3.setBounds( 12, 48, 310, 18);
    uploadLabel.setText( "Upload file:");
    add( uploadLabel);
    uploadLabel.setBounds( 12, 204, 72, 24);
    add( uploadFile);
    uploadFile.setBounds( 84, 204, 204, 24);
    browseButton.setLabel( "Browse...");
    add( browseButton);
    browseButton.setBounds( 300, 204, 53, 18);
    label4.setText( "and they are not running.");
    add( label4);
    label4.setBounds( 12, 64, 309, 18);
    setTitle( "Configuration Options");

    addWindowListener( new WinAdapter(this));
    EvtListener listener = new EvtListener();
    browseButton.addActionListener( listener);
    viewConfig.addActionListener( listener);
    newConfig.addActionListener( listener);

    // Modal, so showing the dialog blocks the caller until the dialog is hidden.
    setModal( true);

    // Determine whether to allow viewing of config, or uploading of new config.
    String  servType = null;
    // Only servers that are both displayed and selected count. servType holds the first such type;
    // any later type that differs from it, ignoring case, sets mixed, and any running server sets
    // anyRunning.
    boolean mixed = false;
    boolean anyRunning = false;
    int     count = 0;
    for (int i = 0; i < ui.serverList.size(); i++) {
      ServerData sd = (ServerData) ui.serverList.elementAt(i);
      if (sd.displayed && sd.selected) {
        count++;
        viewSd = sd;
        if (sd.running)
          anyRunning = true;
        if (servType == null)
          servType = sd.type;
        else if (!servType.equalsIgnoreCase(sd.type))
          mixed = true;
      } // if
    } // for

    // Example: two selected stopped servers of types web and WEB give count 2 and mixed false, so
    // viewing is disabled and uploading enabled. If either server is running, uploading is
    // disabled too.
    viewConfig.setEnabled( count == 1);
    boolean canUpload = !anyRunning && count > 0 && !mixed;
    newConfig.setEnabled( canUpload);
    uploadLabel.setEnabled( canUpload);
    uploadFile.setEnabled( canUpload);
    browseButton.setEnabled( canUpload);
  } // Constructor

  /**
   * Once the peer exists, grows the dialog by its insets and shifts
   * the components accordingly (only the first time).
   */
  public void addNotify() {
    // The size is read before the peer is created because the layout coordinates above assume the
    // client area; the insets are only known once the peer exists.
    Dimension size = getSize();
    super.addNotify();
    // addNotify can run again if the peer is recreated, and the flag keeps the insets from being
    // added twice.
    if (fComponentsAdjusted)
      return;
    Insets insets = getInsets();
        
    // Example: a 362x252 layout with insets of 4 left, 4 right, 23 top and 4 bottom becomes a
    // 370x279 window, and every component moves 4 right and 23 down.
    setSize(
      insets.left + insets.right + size.width,
      insets.top + insets.bottom + size.height);

    Component [] components = getComponents();
    for (int comp=0; comp<components.length; comp++) {
      Point location = components[comp].getLocation();
      location.translate(insets.left, insets.top);
      components[comp].setLocation(location);
    }
    fComponentsAdjusted = true;
  } // addNotify
   boolean fComponentsAdjusted = false; // For addNotify – don't touch

  public ConfigOptions(Frame parent, String title) {
    this(parent);
    setTitle(title);
  } // Constructor

   /**
    * Shows or hides the component depending on the boolean flag b. 
    * @param b  if true, show the component; otherwise, hide the component.
    */
   public void setVisible(boolean b) {
      // Centres the dialog on its parent each time it is shown. Example: a parent at x 100 with
      // width 600 and a dialog 362 wide puts the dialog at x 219. A negative difference places the
      // dialog left of or above the parent.
      if(b) {
         // Center dialog
         Rectangle parentBounds = getParent().getBounds();
         Rectangle ourBounds = getBounds();
         setLocation(  parentBounds.x + (parentBounds.width - ourBounds.width)/2,
                       parentBounds.y + (parentBounds.height - ourBounds.height)/2
          ); // setLocation
      } // if
      super.setVisible( b);
   } // setVisible

  Button viewConfig = new Button();
  Button newConfig = new Button();
  Label label1 = new Label();
  Label label2 = new Label();
  Label label3 = new Label();
  Label uploadLabel = new Label();
  TextField uploadFile = new TextField();
  Button browseButton = new Button();
  Label label4 = new Label();

  /**
   * class WinAdapter
   */
  private static class WinAdapter extends WindowAdapter {
    private final ConfigOptions adaptee;
    public void windowClosing(WindowEvent event) {
      // Closing the window hides this dialog rather than disposing it.
      if (event.getSource() == adaptee)
        adaptee.ConfigOptions_WindowClosing(event);
    } // windowClosing
    private WinAdapter(ConfigOptions adaptee) {
      this.adaptee = adaptee;
    } // WinAdapter
  } // class WinAdapter

  /**
   * Handles event ConfigOptions [WindowListener]
   */
  void ConfigOptions_WindowClosing(WindowEvent event) {
    setVisible( false);
  } // ConfigOptions_WindowClosing

  /**
   * class EvtListener
   */
  private class EvtListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      // One listener serves all three buttons and dispatches on the event source by identity.
      if (object == browseButton)
        browseButton_ActionPerformed(event);
      else if (object == viewConfig)
        viewConfig_ActionPerformed(event);
      else if (object == newConfig)
        newConfig_ActionPerformed(event);
    } // actionPerformed
  } // class EvtListener

  /**
   * Handles event browseButton [ActionListener]
   */
  void browseButton_ActionPerformed(ActionEvent event) {
    // Opens a modal load dialog parented on the main frame. getFile returns null when the user
    // cancels, which leaves the path field unchanged.
    FileDialog  fd = new FileDialog( ui, "Select file to upload", FileDialog.LOAD);
    fd.setVisible( true);
    String      filename = fd.getFile();
    if (filename == null)
      return;
    File  f = new File( fd.getDirectory(), filename);
    uploadFile.setText( f.getAbsolutePath());
  } // browseButton_ActionPerformed

  /**
   * Handles event viewConfig [ActionListener]
   */
  void viewConfig_ActionPerformed(ActionEvent event) {
    // Asks the server's manager to fetch the configuration by the server's index, then hides this
    // dialog; the result is not handled here.
    viewSd.manager.getConfig( viewSd.index);
    setVisible( false);
  } // viewConfig_ActionPerformed

  /**
   * Handles event newConfig [ActionListener]
   */
  void newConfig_ActionPerformed(ActionEvent event) {
    String  filename = uploadFile.getText();
    // Checks run in this order: empty path, then a missing or unreadable file, then a length of
    // zero or less. Each check shows a Message and returns without closing this dialog, so the
    // user can correct the path.
    if (filename == null || filename.equals( "")) {
      (new Message( ui, "File missing", "Please enter a configuration file to upload")).setVisible( true);
      return;
    } // if
    File        f = new File( filename);
    if (!f.exists() || !f.canRead()) {
      (new Message( ui, "File not found", "Cannot read file "+filename)).setVisible( true);
      return;
    } // if
    int           fileSize;
    byte []       contents;
    try {
      fileSize = (int) f.length();
      if (fileSize <= 0) {
        (new Message( ui, "File not readable", "Cannot determine size of file "+filename)).setVisible( true);
        return;
      } // if
  
      // The inner finally closes the stream on every exit, including the early return on a short
      // read. Any exception from opening, reading or closing ends in the outer catch.
      FileInputStream is = new FileInputStream( f);
      try {
      contents = new byte[fileSize];
      int   offset = 0;
      int   remaining = fileSize;
      int   len;
      // read may return fewer bytes than asked for, so the loop advances offset. Example: a 1000
      // byte file read as 600 then 400 ends with offset 1000 and remaining 0. A result of 0 or -1
      // before that means the file ended early.
      while (remaining > 0) {
        len = is.read( contents, offset, remaining);
        if (len <= 0) {
          (new Message( ui, "File not readable", "Error reading file "+filename)).setVisible( true);
          return;
        } // if
        offset += len;
        remaining -= len;
      } // while
      } finally {
        is.close();
      } // try
    } catch (Exception e) {
      (new Message( ui, "File not readable", "Error reading file "+filename+":\n      "+e.toString())).setVisible( true);
      return;
    } // try
    // Collects the displayed and selected servers again at upload time, in server list order.
    Vector      list = new Vector();
    for (int i = 0; i < ui.serverList.size(); i++) {
      ServerData sd = (ServerData) ui.serverList.elementAt(i);
      if (sd.displayed && sd.selected)
        list.addElement( sd);
    } // for

    // Each call passes the remaining list to the first server's manager. The loop ends only when
    // the sendConfig calls have removed entries until the list is empty.
    while (list.size() > 0) {
      ServerData sd = (ServerData) list.elementAt(0);
      sd.manager.sendConfig( list, fileSize, contents);
    } // while

    // The dialog is hidden only after every upload has been handed off.
    setVisible( false);
  } // newConfig_ActionPerformed

}
