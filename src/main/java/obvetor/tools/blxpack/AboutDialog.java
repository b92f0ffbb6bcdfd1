/*
 * An about box with two labels and an OK button at fixed pixel positions. Pressing OK or closing
 * the window disposes it. addNotify grows the dialog by its native insets once and shifts every
 * child, so the coordinates count from inside the border. setVisible(true) centres it over the
 * parent.
 */
package obvetor.tools.blxpack;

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

public class AboutDialog extends Dialog {

  public AboutDialog(Frame parent, boolean modal) {

    super(parent, modal);
    // A null layout makes the setBounds coordinates below final.
    setLayout(null);
    setBackground(Color.lightGray);
    setSize(275, 136);
    setVisible(false);
    label1.setText("Blazix Web Archive Packager");
    add(label1);
    label1.setBounds(16,11,166,22);
    okButton.setLabel("OK");
    add(okButton);
    okButton.setBounds(107,97,66,27);
    label2.setText("(C) Copyright Desiderata Software 2001");
    add(label2);
    label2.setBounds(16,48,240,22);
    setTitle("Blazix Packager - About");
    // The window close and button clicks go through the two listener classes to the handlers
    // below.
    addWindowListener(new WinAdapter(this));
    EvtListener listener = new EvtListener();
    okButton.addActionListener(listener);

  }
   public  AboutDialog (Frame parent, String name, boolean modal) {
    this(parent, modal);
    setTitle(name);
  }

  /**
   * The size is read before super.addNotify creates the peer whose insets are then known. With
   * insets of 23 top and 4 elsewhere, 275x136 becomes 283x163, and OK moves from (107,97) to
   * (111,120). The flag stops a repeated addNotify from growing the dialog again.
   */
  public void addNotify() {

    Dimension dims = getSize();
    super.addNotify();

    if (fComponentsAdjusted)
          return;

    Insets insets = getInsets();
    setSize(insets.left + insets.right + dims.width, insets.top + insets.bottom + dims.height);

    // Adjust components according to insets

    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++ ) {
      Point p = components[i].getLocation();
      p.translate(insets.left, insets.top);
      components[i].setLocation(p);
    }

    fComponentsAdjusted = true;
  }

  /**
   * Centres over the parent. A parent at (100,100) sized 600x400 with a 283x163 dialog gives
   * (258,218). It needs a non-null parent.
   */
  public void setVisible(boolean boolval) {
    if (boolval) {
        Rectangle bnds = getParent().getBounds();
        Rectangle abnds = getBounds();

        setLocation(bnds.x + (bnds.width - abnds.width ) / 2,
                    bnds.y + (bnds.height - abnds.height) / 2);
    }
    super.setVisible(boolval);
  }

  Label label1 = new Label();
  Button okButton = new Button();
  Label label2 = new Label();
  boolean fComponentsAdjusted = false;

  /**
   * Acts only on events whose source is the dialog it was built with.
   */
  static class WinAdapter extends WindowAdapter {
    private final AboutDialog target;

    WinAdapter(AboutDialog adaptee) {
      target = adaptee;
    }
    public void windowClosing(WindowEvent event) {

      if ( event.getSource() == target )
          target.AboutDialog_WindowClosing(event);
    }
  }
  void AboutDialog_WindowClosing(WindowEvent event) {
    AboutDialog_WindowClosing_Interaction1(event);
  }

  /**
   * Any exception from dispose is discarded.
   */
  void AboutDialog_WindowClosing_Interaction1(WindowEvent event) {
    try {

      // Dispose of this window
      dispose();

    } catch (Exception e) {
    }
  }
  /**
   * An inner class, so it can compare the event source with this dialog's okButton.
   */
  class EvtListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      if (source == AboutDialog.this.okButton)
        okButton_ActionPerformed(event);
    }
  }

  void okButton_ActionPerformed(ActionEvent event) {
    okButton_ActionPerformed_Interaction1(event);
  }

  void okButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event) {
    try {

      // Dispose of this window
      dispose();

    } catch (Exception e) {
    }
  }
}
