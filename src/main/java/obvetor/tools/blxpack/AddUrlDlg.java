/*
 * A dialog that asks for a URL and a file path, with OK, Cancel and a Path button that fills the
 * path from a file chooser. The caller shows it, modally when the modal constructor is used, and
 * afterwards reads isValid, getUrl and getPath. OK accepts and hides only when both fields are
 * non-empty; otherwise it shows an error Message and stays open. Cancel clears the valid flag, and
 * the close box hides the dialog without changing the flag.
 */
package obvetor.tools.blxpack;

import obvetor.tools.Message;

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

public class AddUrlDlg extends Dialog {
  /**
   * True only after an accepted OK; Cancel sets it back to false.
   */
  boolean valid = false;
  /**
   * Written on every OK press, so a rejected OK still leaves the typed text here.
   */
  String urlStr = null;
  String pathStr = null;
/**
 * Parent used to own the error Message and the FileDialog.
 */
Frame frame;
  public AddUrlDlg(Frame parent)
  {
    super(parent);
    this.frame = parent;
    // With no layout manager, the setBounds values are pixel positions later shifted by the insets
    // in addNotify.
    setLayout(null);
    setBackground(Color.lightGray);
    setSize(318,150);
    setVisible(false);
    label1.setText("URL");
    add(label1);
    label1.setBounds(12,12,72,24);
    browsepath.setLabel("Path");
    add(browsepath);
    browsepath.setBackground(Color.lightGray);
    browsepath.setBounds(12,60,79,27);
    add(url);
    url.setBounds(108,12,192,27);
    add(path);
    path.setBounds(108,60,194,26);
    okButton.setLabel("OK");
    add(okButton);
    okButton.setBackground(Color.lightGray);
    okButton.setBounds(72,108,84,24);
    cancelButton.setLabel("Cancel");
    add(cancelButton);
    cancelButton.setBackground(Color.lightGray);
    cancelButton.setBounds(180,108,84,24);
    setTitle("Add a URL");
    addWindowListener(new WinAdapter(this));
    EvtListener listener = new EvtListener();
    okButton.addActionListener(listener);
    cancelButton.addActionListener(listener);
    browsepath.addActionListener(listener);

  }
  /**
   * The one-argument constructor leaves the dialog non-modal; this one sets modality.
   */
  public AddUrlDlg (Frame parent, boolean modal) {
    this(parent);
    setModal(modal);
  }

  /**
   * Grows the dialog by its insets once and moves each child down and right by the same offsets.
   */
  public void addNotify() {
    Dimension dims = getSize();
    super.addNotify();
    if (fComponentsAdjusted)
          return;
    Insets insets = getInsets();
    setSize(insets.left + insets.right + dims.width, insets.top + insets.bottom + dims.height);
    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++ ) {
      Point p = components[i].getLocation();
      p.translate(insets.left, insets.top);
      components[i].setLocation(p);
    }
    fComponentsAdjusted = true;
  }
  boolean fComponentsAdjusted = false;

  public AddUrlDlg (Frame parent, String name, boolean modal) {

    this(parent, modal);
    setTitle(name);

  }

  /**
   * Centres on the parent: a parent at (0,0) sized 800x600 and a dialog of 318x150 give (241,225).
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
  Button browsepath = new Button();
  TextField url = new TextField();
  TextField path = new TextField();
  Button okButton = new Button();
  Button cancelButton = new Button();

  static class WinAdapter extends WindowAdapter {
    private final AddUrlDlg target;

    WinAdapter(AddUrlDlg adaptee) {
      target = adaptee;
    }
    public void windowClosing(WindowEvent event) {

      if ( event.getSource() == target )
          target.AddUrlDlg_WindowClosing(event);
    }
  }
  /**
   * Hiding keeps the entered values for the caller after a modal show returns.
   */
  void AddUrlDlg_WindowClosing(WindowEvent event) {
    setVisible(false);
  }

  class EvtListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      if (source == AddUrlDlg.this.okButton)
        okButton_ActionPerformed(event);
      else if (source == AddUrlDlg.this.cancelButton)
        cancelButton_ActionPerformed(event);
      else if (source == AddUrlDlg.this.browsepath)
        browsepath_ActionPerformed(event);
    }
  }

  /**
   * Empty fields show an error and return before valid is set, so the dialog stays visible for
   * correction.
   */
  void okButton_ActionPerformed(ActionEvent event) {
      urlStr = url.getText();
      pathStr = path.getText();
      if(urlStr == null || urlStr.equals("")) {
          new Message(frame, "Error in URL", "Cannot add empty URL").setVisible(true);
          return;
      }
      if(pathStr == null || pathStr.equals("")) {
          new Message(frame, "Error in path", "Cannot add empty path").setVisible(true);
          return;
      }
      valid = true;
      setVisible(false);
  }

  void cancelButton_ActionPerformed(ActionEvent event) {
      valid = false;
      setVisible(false);
  }

  /**
   * Returns without change when the chooser is cancelled (getFile gives null). Otherwise it joins
   * the directory and file name and shows the absolute path.
   */
  void browsepath_ActionPerformed(ActionEvent event) {
      FileDialog fd = new FileDialog(frame, "Select file to include in archive");
      fd.setVisible(true);
      String fname = fd.getFile();
      if(fname == null) return;
      String dir = fd.getDirectory();
      File file = new File(new File(dir), fname);
      // A URL already typed is kept; only an empty one gets "/" plus the file name.
      if(url.getText() ==null || url.getText().equals(""))
          url.setText("/" + file.getName());
      path.setText(file.getAbsolutePath());
  }

  /**
   * Overrides Component.isValid to report the OK result instead of AWT's layout state.
   */
  public boolean isValid() { return valid;}
  public String getUrl() { return urlStr;}
  public String getPath() { return pathStr;}
}
