/*
 * An AWT frame that collects passwords for a list of servers: server managers at given host/port
 * pairs, plus optional local web, EJB and JMS servers described by config objects. The caller
 * fills nServerManagers, hosts, ports and the config fields, calls initialize() to fill the list
 * and size the passwords array, then calls runModal(). runModal() shows the frame and blocks on
 * lock until OK, Cancel or window close sets closed and notifies. After that, getPassword(i)
 * returns the override set through the Server password button for list row i, or else the common
 * password.
 */
package obvetor.blazixui;

import obvetor.ejb.config.EjbConfig;
import obvetor.jms.main.JmsConfig;
import obvetor.server.utils.ServerConfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Passwords extends Frame {
   /**
    * Optional images: icon becomes the window icon when shown, blazix is painted as a banner band
    * across the top; nothing here assigns them.
    */
   Image icon = null;
   Image blazix = null;
   /**
    * Result returned by runModal; only the OK handler sets it to true.
    */
   boolean ok = false;
   /**
    * Monitor that runModal waits on and that the button and window-closing handlers notify from
    * the event thread.
    */
   Object lock = new Object();
   boolean closed = false;                  // set under lock when OK, Cancel or close is pressed
   /**
    * Number of leading hosts/ports entries that initialize reads; both arrays need at least this
    * many elements.
    */
   int nServerManagers;
   int[] ports;
   String[] hosts;
   ServerConfig webConfig;
   EjbConfig ejbConfig;
   JmsConfig jmsConfig;
   /**
    * Count of list rows added by initialize, and so the length of passwords.
    */
   int nServers = 0;
   /**
    * Per-server overrides indexed like the list rows; a null entry means the common password
    * applies.
    */
   String[] passwords;

   public Passwords() {
      // Null layout places every component by absolute bounds; addNotify later shifts them all by
      // the frame insets.
      setLayout(null);
      setBackground(java.awt.Color.lightGray);
      // This size is the client area; addNotify enlarges the frame by the insets once the peer
      // exists.
      setSize(460,415);
      setVisible(false);
      label1.setText("Please specify password(s) for the server(s)");
      add(label1);
      label1.setBounds(24,120,354,18);
      label4.setText("If multiple servers use the same password, a common password may");
      add(label4);
      label4.setBounds(24,150,400,18);
      label5.setText("be provided.  (Can be overridden for specific servers.)");
      add(label5);
      label5.setBounds(24,168,335,18);
      label7.setText("Common Password");
      add(label7);
      label7.setBounds(24,204,120,24);
      commonPassword.setEchoChar('*');
      add(commonPassword);
      commonPassword.setBounds(168,204,260,24);
      serverLabel.setText("Servers");
      add(serverLabel);
      serverLabel.setBounds(24,244,104,15);
      add(scrollPane1);
      scrollPane1.setBounds(168,244,260,120);
      scrollPane1.add(servers);
      servers.setBounds(0,0,256,116);
      setServerPassword.setLabel("Server password");
      // Stays disabled until servers_ItemStateChanged sees a selected row.
      setServerPassword.setEnabled(false);
      add(setServerPassword);
      setServerPassword.setBounds(24,312,108,27);
      okButton.setLabel("OK");
      add(okButton);
      okButton.setBounds(120,376,74,24);
      cancelButton.setLabel("Cancel");
      add(cancelButton);
      cancelButton.setBounds(266,376,74,24);
      label6.setText("Server Password(s)");
      add(label6);
      label6.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 20));
      label6.setBounds(24,72,422,34);
      setTitle("Passwords");

      addWindowListener(new WinAdapter());
      EvtListener eventListener = new EvtListener();
      okButton.addActionListener(eventListener);
      cancelButton.addActionListener(eventListener);
      setServerPassword.addActionListener(eventListener);
      ItemListener itemListener = new ItemListener();
      servers.addItemListener(itemListener);
   }

   public Passwords(String title)
   {
      this();
      setTitle(title);
   }

   public void setVisible(boolean b)
   {
      if(b) {
         setLocation(50, 50);
         if(icon != null)
            setIconImage(icon);
      }
      super.setVisible(b);
   }

   void initialize()
   {
      // Rows are appended in a fixed order (server managers, then web, EJB, JMS), and that order
      // defines the serverID used by getPassword; with 2 managers and only a web config, IDs 0 and
      // 1 are managers and 2 is the web server.
      nServers = 0;
      for(int i = 0; i < nServerManagers; i++) {
         servers.add("Server Manager at " + hosts[i] + " port " + ports[i]);
         nServers++;
      }
      if(webConfig != null) {
         servers.add(
            "Local Web Server at port " + 
            webConfig.getParameters().lookupInt("server.port", 0));
         nServers++;
      }
      if(ejbConfig != null) {
         servers.add(
            "Local EJB Server at port " + 
            ejbConfig.getParameters().lookupInt("server.port", 0));
         nServers++;
      }
      if(jmsConfig != null) {
         servers.add(
            "Local JMS Server at port " + 
            jmsConfig.getParameters().lookupInt("server.port", 0));
         nServers++;
      }
      // Allocated only after counting, with every slot null, so each server starts out using the
      // common password.
      passwords = new String[nServers];

      // The caption names what the list holds: managers only, managers plus local servers, or
      // local servers only.
      if(nServerManagers > 0) {
         if(webConfig == null && ejbConfig == null && jmsConfig == null) {
            serverLabel.setText("Server Managers");
         } else {
            serverLabel.setText("Server Managers/Servers");
         }
      } else {
         serverLabel.setText("Servers");
      }
   }

   /**
    * serverID must lie in 0..nServers-1. The common field is read at call time, so a server
    * without an override gets whatever the field holds when the caller asks.
    */
   String getPassword(int serverID)
   {
      if(passwords[serverID] == null) {
         return commonPassword.getText();
      } else {
         return passwords[serverID];
      }
   }

   /**
    * Standalone launch shows the bare frame; initialize is not called, so the list stays empty.
    */
   public static void main(String args[]) {
      (new Passwords()).setVisible(true);
   }

   public void addNotify()
   {
      // Record the size of the window prior to calling parents addNotify.
      Dimension d = getSize();

      super.addNotify();

      // The flag keeps a repeated addNotify from growing the frame and shifting the components a
      // second time.
      if (fComponentsAdjusted)
         return;

      // Adjust components according to the insets
      Insets insets = getInsets();
      setSize(insets.left + insets.right + d.width, insets.top
            + insets.bottom + d.height);
      Component components[] = getComponents();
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

   java.awt.Label label1 = new java.awt.Label();
   java.awt.Label label4 = new java.awt.Label();
   java.awt.Label label5 = new java.awt.Label();
   java.awt.Label label7 = new java.awt.Label();
   java.awt.TextField commonPassword = new java.awt.TextField();
   java.awt.Label serverLabel = new java.awt.Label();
   java.awt.ScrollPane scrollPane1 = new java.awt.ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
   java.awt.List servers = new java.awt.List(4);
   java.awt.Button setServerPassword = new java.awt.Button();
   java.awt.Button okButton = new java.awt.Button();
   java.awt.Button cancelButton = new java.awt.Button();
   java.awt.Label label6 = new java.awt.Label();

   private class WinAdapter extends WindowAdapter
   {
      public void windowClosing(WindowEvent event)
      {
         Object object = event.getSource();
         // Only closing of this frame itself is routed to the handler.
         if (object == Passwords.this)
            Passwords_WindowClosing(event);
      }
   }

   public void paint(java.awt.Graphics g)
   {
      // Draws a black band as tall as the image across the full inner width, with the image
      // centred on it; for an inner width of 452 and an image 300 wide, x = (452 - 300) / 2 = 76.
      if (blazix != null) {
         Insets insets = getInsets();
         int h = blazix.getHeight(this);
         int w = blazix.getWidth(this);
         int windowWidth = getWidth() - (insets.left + insets.right);
         Color sav = g.getColor();
         g.setColor(Color.black);
         g.fillRect(insets.left, insets.top, windowWidth, h);
         g.setColor(sav);
         int x = (windowWidth - w) / 2; // Center the band
         g.drawImage(blazix, x, insets.top, w, h, this);
      }
      // Called after the band so that child components paint over it.
      super.paint(g);
   }

   /**
    * Closing the window counts as Cancel: ok stays false and the waiting runModal is released.
    */
   void Passwords_WindowClosing(WindowEvent event)
   {
      ok = false;
      setVisible(false);
      synchronized(lock) {
         closed = true;
         lock.notify();
      }
   }

   private class EvtListener implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         Object object = event.getSource();
         if (object == okButton)
            okButton_ActionPerformed(event);
         else if (object == cancelButton)
            cancelButton_ActionPerformed(event);
         else if (object == setServerPassword)
            setServerPassword_ActionPerformed(event);
      }
   }

   void okButton_ActionPerformed(ActionEvent event)
   {
      // ok is written before the synchronized block, so the thread woken in runModal sees it once
      // it reacquires lock.
      ok = true;
      setVisible(false);
      synchronized(lock) {
         closed = true;
         lock.notify();
      }
   }

   void cancelButton_ActionPerformed(ActionEvent event)
   {
      ok = false;
      setVisible(false);
      synchronized(lock) {
         closed = true;
         lock.notify();
      }
   }

   /**
    * Must not be called on the AWT event thread: it blocks until an event handler sets closed, and
    * those handlers could never run there.
    */
   boolean runModal()
   {
      setVisible(true);
      try {
         synchronized(lock) {
            // The loop rechecks closed, so a wakeup that did not come from a close handler simply
            // waits again.
            while(!closed)
               lock.wait();
         }
      } catch(InterruptedException e) {
      }
      return ok;
   }

   void setServerPassword_ActionPerformed(ActionEvent event)
   {
      int index = servers.getSelectedIndex();
      // Covers the no-selection case (-1) and any row outside the passwords array.
      if(index < 0 || index >= passwords.length) {
         return;
      }
      PasswordDialog dlg = new PasswordDialog(this);
      dlg.mainLabel.setText("Password for: " + servers.getItem(index));
      dlg.setVisible(true);
      // The text is stored only when the dialog reports ok; otherwise any earlier override for
      // that row is kept.
      if(dlg.ok) {
         passwords[index] = dlg.pwd.getText();
      }
   }

   class ItemListener implements java.awt.event.ItemListener
   {
      public void itemStateChanged(ItemEvent event)
      {
         Object object = event.getSource();
         if (object == servers)
            servers_ItemStateChanged(event);
      }
   }

   void servers_ItemStateChanged(ItemEvent event)
   {
      // The Server password button is usable only while a row is selected.
      if(servers.getSelectedIndex() >= 0) {
         setServerPassword.setEnabled(true);
      } else {
         setServerPassword.setEnabled(false);
      }
   }
}
