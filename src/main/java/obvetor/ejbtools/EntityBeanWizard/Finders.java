/*
 * Shows a dialog of four checkboxes, each naming a finder criterion (less than, greater than,
 * equals, between) on the field passed to the constructor. OK and Cancel set the ok flag and hide
 * the dialog. The dialog is modal, so a caller's setVisible(true) returns only after it is hidden,
 * and the caller can then read isOk and the checkbox states.
 */
package obvetor.ejbtools.EntityBeanWizard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;

public class Finders extends Dialog {

  /**
   * Set to true by OK and false by Cancel. Closing the window leaves it as it was, so it stays
   * false only if OK was never pressed.
   */
  boolean ok;

  public Finders(Frame parent, String field)
  {
	super(parent);
	//{{INIT_CONTROLS
	setLayout(null);
	setBackground(new Color(12632256));
	setSize(430,301);
	setVisible(false);
	label1.setText("An entity bean always has a \"findByPrimaryKey\" method.");
	add(label1);
	label1.setBounds(12,12,376,36);
	label2.setText("Select criteria below to add finder methods.");
	add(label2);
	label2.setBounds(12,48,408,24);
	label3.setText("Notes:  1) Other/more-complex critera may be added, see documentation.");
	add(label3);
	label3.setBounds(12,240,408,24);
	label4.setText("              2) Finder specification details are EJB Server specific");
	add(label4);
	label4.setBounds(12,264,342,18);
	lessThan.setLabel("LessThan");
	add(lessThan);
	lessThan.setBounds(36,84,337,22);
	okButton.setLabel("OK");
	add(okButton);
	okButton.setBounds(96,204,84,22);
	cancelButton.setLabel("Cancel");
	add(cancelButton);
	cancelButton.setBounds(216,204,84,22);
	gtrThan.setLabel("GreaterThan");
	add(gtrThan);
	gtrThan.setBounds(36,108,337,22);
	isEquals.setLabel("Equals");
	add(isEquals);
	isEquals.setBounds(36,132,337,22);
	between.setLabel("Between");
	add(between);
	between.setBounds(36,156,337,22);
	setTitle("Finder Methods");
	//}}

	//{{REGISTER_LISTENERS
	this.addWindowListener(new WinAdapter(this));
	//}}
	
	EvtListener evtListener = new EvtListener();
	okButton.addActionListener(evtListener);
	cancelButton.addActionListener(evtListener);
	
    setModal(true);

    // These labels replace the placeholder labels set above; for field "price" the first reads
    // "Find beans where price < a given value".
    lessThan.setLabel("Find beans where " + field + " < a given value");
    gtrThan.setLabel("Find beans where " + field + " > a given value");
    isEquals.setLabel("Find beans where " + field + " equals a given value");
    between.setLabel("Find beans where " + field + " is between two values");
  }

  /**
   * Same inset adjustment as the wizard frames: the size taken before super.addNotify is the inner
   * area, and the children are shifted once by the left and top insets.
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

  /**
   * Centers the dialog on its parent. For a parent at 100,100 sized 400x300 and a dialog of
   * 430x301, x = 100 + (-30)/2 = 85 and y = 100 + (-1)/2 = 100, because Java integer division
   * rounds toward zero.
   */
  public void setVisible(boolean b)
  {
    if(b)
    {
      java.awt.Rectangle bounds = getParent().getBounds();
      java.awt.Rectangle abounds = getBounds();

      setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
		  bounds.y + (bounds.height - abounds.height)/2);
    }
    super.setVisible(b);
  }

  //{{DECLARE_CONTROLS
  java.awt.Label label1 = new java.awt.Label();
  java.awt.Label label2 = new java.awt.Label();
  java.awt.Label label3 = new java.awt.Label();
  java.awt.Label label4 = new java.awt.Label();
  java.awt.Checkbox lessThan = new java.awt.Checkbox();
  java.awt.Button okButton = new java.awt.Button();
  java.awt.Button cancelButton = new java.awt.Button();
  java.awt.Checkbox gtrThan = new java.awt.Checkbox();
  java.awt.Checkbox isEquals = new java.awt.Checkbox();
  java.awt.Checkbox between = new java.awt.Checkbox();
  //}}

  void Finders_WindowClosing(java.awt.event.WindowEvent event)
  {
	// Only hides the dialog; ok is not changed, so closing it counts as whatever was last chosen.
	setVisible(false);
  }

  static class WinAdapter extends java.awt.event.WindowAdapter
  {
    /**
     * Finders instance
     * <p>
     * Usage:
     * addWindowListener(new WinAdapter(this));
     *
     */
    private final Finders owner;

    WinAdapter(Finders owner)
    {
      this.owner = owner;
    }

    public void windowClosing(java.awt.event.WindowEvent event)
    {
      if (event.getSource() == owner)
        owner.Finders_WindowClosing(event);
    }
  }

  class EvtListener implements java.awt.event.ActionListener
  {
    public void actionPerformed(java.awt.event.ActionEvent event)
    {
      Object object = event.getSource();
      if (object == okButton)
        okButton_ActionPerformed(event);
      else if (object == cancelButton)
        cancelButton_ActionPerformed(event);
    }
  }

  void okButton_ActionPerformed(java.awt.event.ActionEvent event)
  {
	ok = true;
    setVisible(false);
  }

  void cancelButton_ActionPerformed(java.awt.event.ActionEvent event)
  {
	ok = false;
    setVisible(false);
  }

  /**
   * Only meaningful after the modal setVisible(true) call has returned.
   */
  public boolean isOk()
  {
    return ok;
  }
}
