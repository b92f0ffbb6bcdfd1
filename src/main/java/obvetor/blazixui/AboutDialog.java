package obvetor.blazixui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Fixed-size dialog with a null layout that only shows a title and OK button; both OK and the
 * window close button dispose it.
 */
public class AboutDialog extends Dialog {
  public AboutDialog(Frame parent, boolean modal) {
    super(parent, modal);

    setLayout( null);
    setBackground( Color.lightGray);
    setSize( 280, 136);
    setVisible( false);
    label1.setText( "Blazix Server Administration");
    add( label1);
    label1.setBounds( 24, 12, 240, 24);
    okButton.setLabel( "OK");
    add( okButton);
    okButton.setBounds( 107, 85, 66, 27);
    label2.setText( "Copyright (C) 2001 Example Corp");
    add( label2);
    label2.setBounds( 24, 48, 240, 24);
    setTitle( "About Blazix");

    addWindowListener( new WinAdapter(this));
    EvtListener listener = new EvtListener();
    okButton.addActionListener( listener);
  } // Constructor

  /**
   * Constructor with title.
   */
  public AboutDialog(Frame parent, String title, boolean modal) {
    // The given title replaces the one set by the other constructor.
    this(parent, modal);
    setTitle(title);
  } // Constructor

  /**
   * Once the peer exists, grows the dialog by its insets and shifts
   * the components accordingly (only the first time).
   */
  public void addNotify() {
    Dimension size = getSize();
    super.addNotify();
    // Re-running addNotify, such as after dispose and a later show, must not grow the window or
    // shift the components a second time.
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

   /**
    * Shows or hides the component depending on the boolean flag b. 
    * @param b  if true, show the component; otherwise, hide the component.
    */
   public void setVisible(boolean b) {
      if(b) {
         // Center dialog
         Rectangle parentBounds = getParent().getBounds();
         Rectangle ourBounds = getBounds();
         // Centres on the parent. For a 600 x 400 parent at (100, 50) and a 288 x 163 dialog this
         // gives (256, 168). A dialog larger than its parent gets a negative offset and overhangs
         // it.
         setLocation(  parentBounds.x + (parentBounds.width - ourBounds.width)/2,
                       parentBounds.y + (parentBounds.height - ourBounds.height)/2
          ); // setLocation
      } // if
      super.setVisible( b);
   } // setVisible

  Label label1 = new Label();
  Button okButton = new Button();
  Label label2 = new Label();

  /**
   * class EvtListener
   */
  private class EvtListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == okButton)
        okButton_ActionPerformed(event);
    } // actionPerformed
  } // class EvtListener

  /**
   * Handles event okButton [ActionListener]
   */
  void okButton_ActionPerformed(ActionEvent event) {
    okButton_ActionPerformed_Interaction1(event);
  } // okButton_ActionPerformed

  /**
   * Closes the dialog.
   */
  void okButton_ActionPerformed_Interaction1(ActionEvent event) {
    try {
      // Any exception from dispose is dropped, so closing never reports an error.
      this.dispose();
    } catch (Exception e) {
    } // try
  } // okButton_ActionPerformed_Interaction1

  /**
   * class WinAdapter
   */
  private static class WinAdapter extends WindowAdapter {
    private final AboutDialog adaptee;
    public void windowClosing(WindowEvent event) {
      // Only events from this dialog are forwarded.
      if (event.getSource() == adaptee)
        adaptee.AboutDialog_WindowClosing(event);
    } // windowClosing
    private WinAdapter(AboutDialog adaptee) {
      this.adaptee = adaptee;
    } // WinAdapter
  } // class WinAdapter

  /**
   * Handles event AboutDialog [WindowListener]
   */
  void AboutDialog_WindowClosing(WindowEvent event) {
    AboutDialog_WindowClosing_Interaction1(event);
  } // AboutDialog_WindowClosing

  /**
   * Closes the dialog.
   */
  void AboutDialog_WindowClosing_Interaction1(WindowEvent event) {
    try {
      this.dispose();
    } catch (Exception e) {
    } // try
  } // AboutDialog_WindowClosing_Interaction1

} // class AboutDialog
