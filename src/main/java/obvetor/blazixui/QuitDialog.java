/*
 * A Yes/No exit confirmation dialog that is centred over its parent frame and beeps each time it
 * is shown. Yes hides and disposes the parent frame, disposes the dialog and calls System.exit(0);
 * No or closing the window only disposes the dialog. Inner listener classes route button and
 * window events by source to the handler methods, and addNotify offsets the absolutely placed
 * components by the dialog insets.
 */
package obvetor.blazixui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class QuitDialog extends Dialog {

   public QuitDialog(Frame parent, boolean modal) { 
      super(parent, modal);
      // Kept so that the Yes handler can hide and dispose the owning frame before exiting.
      frame = parent;   
      setLayout(null);
      setBackground(java.awt.Color.lightGray);
      // Client-area size; addNotify adds the insets to it.
      setSize(337,135);
      setVisible(false);
      yesButton.setLabel(" Yes ");
      add(yesButton);
      yesButton.setFont(new Font("Dialog", Font.BOLD, 12));
      yesButton.setBounds(72,80,79,22);
      noButton.setLabel("  No  ");
      add(noButton);
      noButton.setFont(new Font("Dialog", Font.BOLD, 12));
      noButton.setBounds(185,80,79,22);
      label1.setText("Please confirm -- exit application?");
      label1.setAlignment(java.awt.Label.CENTER);
      add(label1);
      label1.setBounds(60,36,216,24);
      setTitle("Exit Confirmation");

      addWindowListener(new WinAdapter());
      EvtListener eventListener = new EvtListener();
      noButton.addActionListener(eventListener);
      yesButton.addActionListener(eventListener);
   }

   public QuitDialog(Frame parent, String title, boolean modal)
   {
      this(parent, modal);
      setTitle(title);
   }

   public void setVisible(boolean b)
   {
      if(b) {
         Rectangle bounds = getParent().getBounds();
         Rectangle abounds = getBounds();
   
         // Centres the dialog on its parent; for a parent at (50,50) sized 460x415 and a dialog of
         // 337x135, the location is (50 + 61, 50 + 140) = (111,190).
         setLocation(
            bounds.x + (bounds.width  - abounds.width) / 2,
            bounds.y + (bounds.height - abounds.height)/2);

         Toolkit.getDefaultToolkit().beep();
      }

      super.setVisible(b);
   }

   /**
    * Guards addNotify so the insets offset is applied only once.
    */
   boolean fComponentsAdjusted = false;
   Frame frame = null;

   java.awt.Button yesButton = new java.awt.Button();
   java.awt.Button noButton = new java.awt.Button();
   java.awt.Label label1 = new java.awt.Label();

   private class EvtListener implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         Object object = event.getSource();
         if (object == yesButton)
            yesButton_ActionPerformed(event);
         else if (object == noButton)
            noButton_ActionPerformed(event);
      }
   }

   void yesButton_ActionPerformed(ActionEvent event)
   {
      yesButton_ActionPerformed_Interaction1(event);
   }

   void yesButton_ActionPerformed_Interaction1(ActionEvent event)
   {
      // Any exception from the dispose calls or from System.exit is swallowed; if exit is refused,
      // the frame stays hidden and disposed while the JVM keeps running.
      try {
         frame.setVisible(false);
         frame.dispose();
         dispose();
         System.exit(0);
      }
      catch (Exception e) {
      }
   }

   void noButton_ActionPerformed(ActionEvent event)
   {
      noButton_ActionPerformed_Interaction1(event);
   }

   void noButton_ActionPerformed_Interaction1(ActionEvent event)
   {
      try {
         dispose();
      }
      catch (Exception e) {
      }
   }

   private class WinAdapter extends WindowAdapter
   {
      public void windowClosing(WindowEvent event)
      {
         Object object = event.getSource();
         if (object == QuitDialog.this)
            QuitDialog_WindowClosing(event);
      }
   }

   /**
    * Closing through the window frame behaves like No: only the dialog is disposed.
    */
   void QuitDialog_WindowClosing(WindowEvent event)
   {
      QuitDialog_WindowClosing_Interaction1(event);
   }

   void QuitDialog_WindowClosing_Interaction1(WindowEvent event)
   {
      try {
         dispose();
      }
      catch (Exception e) {
      }
   }

   public void addNotify()
   {
      // Record the size of the window prior to calling parents addNotify.
      Dimension d = getSize();

      // The size recorded before the peer exists is grown by the insets afterwards, and each child
      // is moved right and down by the left and top insets.
      super.addNotify();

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
}
