/*
 * Shows a modal progress dialog while one file is sent to every displayed and selected server,
 * with one thread per server returned by ServerData.startFileTransfer. start works out the total
 * size, starts those threads, launches this dialog's run on a monitor thread and then shows the
 * dialog. sentData, done and addMessage take progress reports: they update the byte count, repaint
 * the bar and append to the message list. run joins all the threads, writes the outcome, and then
 * either hides the dialog or swaps Cancel for a Close button. Cancel disconnects the selected
 * servers.
 */
package obvetor.blazixui;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

public class FileTransmit extends Dialog
  implements UpdateStatus, Runnable {

  BlazixUi    ui;
  /**
   * When true, a fully successful run hides the dialog on its own instead of waiting for Close.
   */
  boolean     autoClose = false;
  long        sizeTransmitted = 0;
  /**
   * Starts at 100 so the bar draws empty until start sets the real total of server count times
   * file size.
   */
  long        totalSize = 100;
  Object      lock = new Object();
  Thread []   threads;
  /**
   * Set once by Cancel. Afterwards addMessage drops messages, and done notes once that some files
   * got through.
   */
  boolean     cancelled = false;
  boolean     someFilesMessage = false;
  boolean     waitOnClose = true;
  boolean     success = false;
  /**
   * Counts done calls; run treats the transfer as successful only when this equals the number of
   * threads.
   */
  int         transmitted = 0;

  public FileTransmit(Frame parent) {
    super(parent);

    ui = (BlazixUi) parent;
    setLayout( null);
    setBackground( Color.lightGray);
    setSize( 400, 334);
    setVisible( false);
    add( fileLabel);
    fileLabel.setBounds( 12, 12, 356, 18);
    add( numServers);
    numServers.setBounds( 12, 32, 356, 18);
    add( sizeLabel);
    sizeLabel.setBounds( 12, 50, 356, 18);
    add( progress);
    progress.setBounds( 12, 96, 362, 24);
    add( scrollPane1);
    scrollPane1.setBounds( 36, 160, 318, 125);
    scrollPane1.add( messages);
    messages.setBounds( 0, 0, 314, 121);
    okButton.setLabel( "OK");
    add( okButton);
    okButton.setBounds( 168, 300, 64, 24);
    okButton.setVisible( false);
    add( sizeProgress);
    sizeProgress.setBounds( 36, 132, 301, 21);
    button1.setLabel( "button");
    add( button1);
    button1.setBackground( Color.lightGray);
    button1.setBounds( 420, 96, 60, 40);
    cancelButton.setLabel( "Cancel");
    add( cancelButton);
    cancelButton.setBackground( Color.lightGray);
    cancelButton.setBounds( 157, 300, 86, 24);
    setTitle( "Sending File");

    addWindowListener( new WinAdapter(this));
    EvtListener listener = new EvtListener();
    okButton.addActionListener( listener);
    cancelButton.addActionListener( listener);

    setModal( true);
  } // Constructor

  /**
   * Once the peer exists, grows the dialog by its insets and shifts
   * the components accordingly (only the first time).
   */
  public void addNotify() {
    Dimension size = getSize();
    super.addNotify();
    if (fComponentsAdjusted)
      return;
    Insets insets = getInsets();
        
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

  public FileTransmit(Frame parent, String title) {
    this(parent);
    setTitle(title);
  } // Constructor

   /**
    * Shows or hides the component depending on the boolean flag b. 
    * @param b  if true, show the component; otherwise, hide the component.
    */
   public void setVisible(boolean b) {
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

  /**
   * class ProgressWindow
   */
  private static class ProgressWindow extends Canvas {
    private final FileTransmit adaptee;

    public void paint(Graphics g) {
      Rectangle rect = getBounds();
      Color prevColor = g.getColor();
      // The filled width is the transmitted share of the canvas width, computed in long. Example:
      // width 362 with 50 of 200 bytes sent gives 90 pixels red and 272 grey. A total of 0 draws
      // nothing filled instead of dividing by zero.
      long    width = adaptee.totalSize > 0
          ? (rect.width * adaptee.sizeTransmitted) / adaptee.totalSize : 0;
      g.setColor( Color.black);
      g.drawRect( 0, 0, rect.width, rect.height);
      g.setColor( Color.red);
      g.fillRect( 0, 0, (int) width, rect.height);
      g.setColor( Color.lightGray);
      g.fillRect( (int) width, 0, rect.width - (int) width, rect.height);
      g.setColor( prevColor);

    } // paint

    private ProgressWindow(FileTransmit adaptee) {
      this.adaptee = adaptee;
    } // ProgressWindow
  } // class ProgressWindow

  Label fileLabel = new Label();
  Label numServers = new Label();
  Label sizeLabel = new Label();
  Canvas progress = new ProgressWindow(this);
  ScrollPane scrollPane1 = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
  List messages = new List(4);
  Button okButton = new Button();
  Label sizeProgress = new Label();
  Button button1 = new Button();
  Button cancelButton = new Button();

  /**
   * class WinAdapter
   */
  private static class WinAdapter extends WindowAdapter {
    private final FileTransmit adaptee;
    public void windowClosing(WindowEvent event) {
      if (event.getSource() == adaptee)
        adaptee.FileTransmit_WindowClosing(event);
    } // windowClosing
    private WinAdapter(FileTransmit adaptee) {
      this.adaptee = adaptee;
    } // WinAdapter
  } // class WinAdapter

  /**
   * The total is the count of displayed and selected servers times the file length; for example, 3
   * servers and a 2000 byte file give 6000. A missing file has length 0, so the total and the bar
   * stay at zero.
   */
  void start(String userName, String path, boolean close) {
    autoClose = close;
    int     count = 0;
    long    fileSize = new File( path).length();
    for (int i = 0; i < ui.serverList.size(); i++) {
      ServerData sd = (ServerData) ui.serverList.elementAt(i);
      if (sd.displayed && sd.selected)
        count++;
    } // for
    totalSize = count * fileSize;
    fileLabel.setText( "Transmitting file: " + path);
    numServers.setText( "Number of Servers: " + Integer.toString( count));
    sizeLabel.setText(  "Size of file: " +
        Long.toString( fileSize));

    // The second pass uses the same displayed and selected test as the count, so each slot
    // receives the thread returned for one server.
    threads = new Thread[count];
    int   index = 0;
    for (int i = 0; i < ui.serverList.size(); i++) {
      ServerData sd = (ServerData) ui.serverList.elementAt(i);
      if (sd.displayed && sd.selected) {
        threads[index++] = sd.startFileTransfer( this, userName, path);
      } // if
    } // for

    // The monitor thread must start before setVisible, because showing this modal dialog blocks
    // the caller until it is hidden. start therefore returns only after the dialog closes.
    new Thread(this).start();
    setVisible( true);
  } // start

  public void run() {
    // Waits for each thread in turn; an exception from join is ignored and the loop moves on to
    // the next thread.
    for (int i = 0; i < threads.length; i++) {
      try {
        threads[i].join();
      } catch (Exception e) {
      } // try
    } // for
    // A cancel decides the outcome first; otherwise fewer done calls than threads means failure.
    // With no selected servers the array is empty, so 0 equals 0 and the run counts as a success.
    if (cancelled) {
      if (someFilesMessage)
        messages.add( "Operation cancelled, " +
            "some transmissions may have been completed");
      else
        messages.add( "Operation cancelled");
    } else if (transmitted < threads.length) {
      messages.add( "File transmission failed");
    } else {
      messages.add( "File transmitted successfully");
      success = true;
    } // if
    cancelButton.setVisible( false);
    // With auto close the dialog hides at once; otherwise the OK button, relabelled Close, takes
    // Cancel's place so the user can read the messages first.
    if (autoClose && success)
      setVisible( false);
    else {
      okButton.setLabel( "Close");
      okButton.setEnabled( true);
      okButton.setVisible( true);
    } // if
  } // run

  /**
   * Synchronized with done so that concurrent reports do not lose updates to sizeTransmitted. The
   * label and the bar show the running total against totalSize.
   */
  synchronized void sentData(int numBytes) {
    sizeTransmitted += (long) numBytes;
    sizeProgress.setText( "Sent " + sizeTransmitted +
        " of " + totalSize + " bytes");
    progress.invalidate();
    progress.repaint();
  } // sentData

  /**
   * The first done after a cancel adds one note that some transfers finished, and later calls add
   * only their own message. Every call counts toward transmitted, whether or not the operation was
   * cancelled.
   */
  synchronized void done(String message) {
    if (cancelled && !someFilesMessage) {
      someFilesMessage = true;
      messages.add( "Some files successfully transmitted");
    } // if
    transmitted++;
    messages.add( message);
  } // done

  /**
   * Messages are dropped once the operation is cancelled, but done still records results.
   */
  public void addMessage(String message) {
    if (!cancelled)
      messages.add( message);
  } // addMessage

  /**
   * Connection status is not shown by this dialog.
   */
  public void setStatus(boolean connected) {
  } // setStatus

  /**
   * Handles event FileTransmit [WindowListener]
   */
  void FileTransmit_WindowClosing(WindowEvent event) {
    setVisible( false);
  } // FileTransmit_WindowClosing

  /**
   * class EvtListener
   */
  private class EvtListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == okButton)
        okButton_ActionPerformed(event);
      else if (object == cancelButton)
        cancelButton_ActionPerformed(event);
    } // actionPerformed
  } // class EvtListener

  /**
   * Handles event okButton [ActionListener]
   */
  void okButton_ActionPerformed(ActionEvent event) {
    setVisible( false);
  } // okButton_ActionPerformed

  /**
   * Handles event cancelButton [ActionListener]
   */
  void cancelButton_ActionPerformed(ActionEvent event) {
    // A second click does nothing. Disconnecting each selected server is the only step taken to
    // end the transfers, and run still waits for every thread before reporting.
    if (cancelled)
      return;
    cancelled = true;
    messages.add( "Trying to cancel operation...");
    for (int i = 0; i < ui.serverList.size(); i++) {
      ServerData sd = (ServerData) ui.serverList.elementAt(i);
      if (sd.displayed && sd.selected)
        sd.disconnect();
    } // for
    cancelButton.setEnabled( false);
  } // cancelButton_ActionPerformed

} // class FileTransmit
