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
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal password prompt. After setVisible(true) returns, ok tells whether the user confirmed, and
 * pwd still holds the typed text.
 */
public class PasswordDialog extends Dialog {
  boolean ok = false;

  public PasswordDialog(Frame parent) {
    super(parent);

    setLayout( null);
    setBackground( Color.lightGray);
    setSize( 310, 137);
    setVisible( false);
    mainLabel.setText( "Password for: ");
    add( mainLabel);
    mainLabel.setBounds( 12, 12, 276, 18);
    // Typed characters show as asterisks.
    pwd.setEchoChar( '*');
    add( pwd);
    pwd.setBounds( 60, 48, 190, 22);
    okButton.setLabel( "OK");
    add( okButton);
    okButton.setBounds( 72, 96, 72, 24);
    cancelButton.setLabel( "Cancel");
    add( cancelButton);
    cancelButton.setBounds( 168, 96, 72, 24);
    setTitle( "Server Password");

    addWindowListener( new WinAdapter(this));
    EvtListener listener = new EvtListener();
    okButton.addActionListener( listener);
    cancelButton.addActionListener( listener);

    // Modal, so the caller's setVisible(true) returns only after OK, Cancel or the window close
    // hides the dialog.
    setModal( true);
  } // Constructor

  /**
   * Once the peer exists, grows the dialog by its insets and shifts
   * the components accordingly (only the first time).
   */
  public void addNotify() {
    // The size is read before super.addNotify because the constructor's size is the content area
    // and insets exist only once the peer does.
    Dimension size = getSize();
    super.addNotify();
    // Prevents the window from growing and the components from shifting a second time if the peer
    // is created again.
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
         // Centres on the parent. A dialog larger than its parent overhangs it by half the
         // difference on each side.
         setLocation(  parentBounds.x + (parentBounds.width - ourBounds.width)/2,
                       parentBounds.y + (parentBounds.height - ourBounds.height)/2
          ); // setLocation
      } // if
      super.setVisible( b);
   } // setVisible

  Label mainLabel = new Label();
  TextField pwd = new TextField();
  Button okButton = new Button();
  Button cancelButton = new Button();

  /**
   * class WinAdapter
   */
  private static class WinAdapter extends WindowAdapter {
    private final PasswordDialog adaptee;
    public void windowClosing(WindowEvent event) {
      if (event.getSource() == adaptee)
        adaptee.PasswordDialog_WindowClosing(event);
    } // windowClosing
    private WinAdapter(PasswordDialog adaptee) {
      this.adaptee = adaptee;
    } // WinAdapter
  } // class WinAdapter

  /**
   * Handles event PasswordDialog [WindowListener]
   */
  void PasswordDialog_WindowClosing(WindowEvent event) {
    // Closing the window counts as cancel.
    ok = false;
    setVisible( false);
  } // PasswordDialog_WindowClosing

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
    // ok must be set before hiding, since hiding releases the waiting caller, which then reads it.
    ok = true;
    setVisible( false);
  } // okButton_ActionPerformed

  /**
   * Handles event cancelButton [ActionListener]
   */
  void cancelButton_ActionPerformed(ActionEvent event) {
    ok = false;
    setVisible( false);
  } // cancelButton_ActionPerformed

} // class PasswordDialog
