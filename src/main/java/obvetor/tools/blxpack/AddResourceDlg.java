/*
 * A dialog that asks for a URL and a local file path for a resource to place under WEB-INF. The
 * caller shows it, which blocks when it is modal, then reads isValid, getUrl and getPath. OK
 * stores both fields, and it sets valid and hides the dialog only when both are non-empty;
 * otherwise it shows a Message and stays open. Cancel and the close box only hide it, so the
 * values stay readable. The Path button fills the fields from a file chooser.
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

public class AddResourceDlg extends Dialog {
  /**
   * Becomes true only through an accepted OK. Cancel resets it, and closing the window leaves it
   * unchanged.
   */
  boolean valid = false;
  /**
   * Captured on every OK press, even a rejected one, so getUrl can return text while isValid is
   * false.
   */
  String urlStr = null;
  String pathStr = null;
  /**
   * Owner of the Message and FileDialog windows opened from here.
   */
  Frame frame;
  public AddResourceDlg(Frame parent)
  {
    // Not modal by default; the two- and three-argument constructors set modality.
    super(parent);
    this.frame = parent;
    setLayout(null);
    setBackground(Color.lightGray);
    setSize(416, 257);
    setVisible(false);
    label1.setText("URL");
    add(label1);
    label1.setBounds(12,132,72,24);
    browsepath.setLabel("Path");
    add(browsepath);
    browsepath.setBounds(12,168,79,27);
    add(url);
    url.setBounds(172,132,236,24);
    add(path);
    path.setBounds(108,168,300,24);
    okButton.setLabel("OK");
    add(okButton);
    okButton.setBounds(108,216,84,24);
    cancelButton.setLabel("Cancel");
    add(cancelButton);
    cancelButton.setBounds(228,216,84,24);
    label2.setText("Specify a resource file (e.g. a .class or .jar or .txt file) to add to archive.");
    add(label2);
    label2.setBounds(12,12,384,14);
    label3.setText("This resource will be placed in the WEB-INF hierarchy.  Classes");
    add(label3);
    label3.setBounds(12,28,400,14);
    // A fixed label beside the URL field. The stored URL is the field text alone, without this
    // prefix.
    label4.setText("/WEB-INF");
    add(label4);
    label4.setBounds(108,132,55,21);
    label5.setText("defined in .class and .jar files will be automatically available to the");
    add(label5);
    label5.setBounds(12,44,400,14);
    label6.setText("application.  Other files may be accessed in the application");
    add(label6);
    label6.setBounds(12,60,386,14);
    label7.setText("via ServletContext.getResourceAsStream");
    add(label7);
    label7.setBounds(12,76,400,14);
    setTitle("Add a WEB-INF resource");
    addWindowListener(new WinAdapter(this));
    EvtListener listener = new EvtListener();
    okButton.addActionListener(listener);
    cancelButton.addActionListener(listener);
    browsepath.addActionListener(listener);

  }
  public AddResourceDlg (Frame parent, boolean modal) {
    this(parent);
    setModal(modal);
  }

  /**
   * Applies the insets offset once, as the flag below records.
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

  public AddResourceDlg (Frame parent, String name, boolean modal) {

    this(parent, modal);
    setTitle(name);

  }

  /**
   * Centres the dialog on its parent before showing it; the parent must be non-null.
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
  Label label2 = new Label();
  Label label3 = new Label();
  Label label4 = new Label();
  Label label5 = new Label();
  Label label6 = new Label();
  Label label7 = new Label();

  static class WinAdapter extends WindowAdapter {
    private final AddResourceDlg target;

    WinAdapter(AddResourceDlg adaptee) {
      target = adaptee;
    }
    public void windowClosing(WindowEvent event) {

      if ( event.getSource() == target )
          target.AddResourceDlg_WindowClosing(event);
    }
  }
  /**
   * Hides instead of disposing, so after a modal show returns the caller can still read the
   * fields.
   */
  void AddResourceDlg_WindowClosing(WindowEvent event) {
    setVisible(false);
  }

  class EvtListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      if (source == AddResourceDlg.this.okButton)
        okButton_ActionPerformed(event);
      else if (source == AddResourceDlg.this.cancelButton)
        cancelButton_ActionPerformed(event);
      else if (source == AddResourceDlg.this.browsepath)
        browsepath_ActionPerformed(event);
    }
  }

  /**
   * With URL "/lib/a.jar" and an empty path, it reports "Cannot add empty path". The dialog stays
   * open and valid keeps its old value.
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
   * FileDialog.getFile returns null when the user cancels, and then nothing changes. Picking
   * util.jar in /tmp/build gives path /tmp/build/util.jar, and the URL becomes /util.jar only if
   * it was empty.
   */
  void browsepath_ActionPerformed(ActionEvent event) {
      FileDialog fd = new FileDialog(frame, "Select file to include in archive");
      fd.setVisible(true);
      String fname = fd.getFile();
      if(fname == null) return;
      String dir = fd.getDirectory();
      File file = new File(new File(dir), fname);
      if(url.getText() ==null || url.getText().equals(""))
          url.setText("/" + file.getName());
      path.setText(file.getAbsolutePath());
  }

  /**
   * Overrides Component.isValid to report whether OK accepted the input.
   */
  public boolean isValid() { return valid;}
  public String getUrl() { return urlStr;}
  public String getPath() { return pathStr;}
}
