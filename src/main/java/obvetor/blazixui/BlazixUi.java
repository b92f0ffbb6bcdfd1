/*
 * Runs the server administration GUI. main reads the command line, asks for passwords, then runs
 * one thread per server manager and per local web, EJB or JMS config behind a Status window, and
 * builds the main window from the servers of connected managers plus every local one. The window
 * shows one row per server, enables buttons to fit the selection, and runs most actions on
 * background threads through ServerData, reporting in the message list. The upload dialog returns
 * an action code that decides whether to rescan or to hand sessions over.
 */
package obvetor.blazixui;

import obvetor.ejb.config.EjbConfig;
import obvetor.jms.main.JmsConfig;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;
import obvetor.tools.ServerManagerConfig;
import obvetor.utils.Images;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The main window of the server administration program: one row per server, a message list, the
 * buttons and the menus.
 *
 * java obvetor.blazixui.BlazixUi [-m host:port]... [-s ServerManager.ini] [-w web.ini]
 * [-e ejb.ini] [-j jms.ini]
 */
public class BlazixUi extends Frame implements UpdateStatus {
  /**
   * Holds the most recently built window; each constructor call overwrites it.
   */
  static BlazixUi instance = null;
  /** The running and stopped marks; placeholders drawn in code. */
  static Image onImage = mark(new Color(0, 160, 0));
  /**
   * Both marks are drawn once, when the class is loaded.
   */
  static Image offImage = mark(new Color(200, 0, 0));

  /**
   * Holds the ServerData rows in display order; selected and setButtons read their flags.
   */
  Vector serverList;
  /** The WAR's base name, set by UploadEJB for the session hand-over. */
  String name = null;

  public BlazixUi(Vector serverList) {
    instance = this;
    this.serverList = serverList;
    // With no layout manager, every bound is fixed in pixels, and addNotify later offsets them all
    // by the insets.
    setLayout(null);
    setBackground(Color.lightGray);
    setSize(560, 396);
    setTitle("Server Administration");
    Images.setFrameIconImage(this);

    add(serversLabel);
    serversLabel.setText("Servers (running / select)");
    serversLabel.setBounds(12, 12, 400, 18);
    add(scrollPane);
    scrollPane.setBounds(12, 32, 536, 150);
    scrollPane.add(rows);
    rows.setLayout(null);
    int y = 0;
    for (int i = 0; i < serverList.size(); i++) {
      ServerData sd = (ServerData) serverList.elementAt(i);
      // Marks each row as displayed, which selected requires, and points its status reports at
      // this window.
      sd.displayed = true;
      sd.status = this;
      // The return value of setComponents plus a 4-pixel gap advances y, so the rows stack
      // downward and y ends as the panel's height.
      y += sd.setComponents(y, 510, rows) + 4;
    }
    rows.setSize(510, y);
    // The preferred size tells the scroll pane how tall the scrollable area is.
    rows.setPreferredSize(new Dimension(510, y));

    String[] labels = {"Start", "Shutdown", "Status", "Log", "Configuration", "Upload EJB", "Upload WAR", "Rescan"};
    Button[] buttons = {startButton, shutdownButton, statusButton, logButton, configButton, uploadEjbButton, uploadWarButton, rescanButton};
    EvtListener listener = new EvtListener();
    for (int i = 0; i < buttons.length; i++) {
      buttons[i].setLabel(labels[i]);
      add(buttons[i]);
      // Four buttons per row, 136 pixels apart: button 5, Upload EJB, lands at x 148 and y 222.
      buttons[i].setBounds(12 + (i % 4) * 136, 192 + (i / 4) * 30, 128, 24);
      buttons[i].addActionListener(listener);
    }
    add(messagesLabel);
    messagesLabel.setText("Messages");
    messagesLabel.setBounds(12, 256, 200, 18);
    add(messages);
    messages.setBounds(12, 276, 536, 108);

    MenuBar bar = new MenuBar();
    Menu file = new Menu("File");
    file.add(exitItem);
    Menu help = new Menu("Help");
    help.add(aboutItem);
    bar.add(file);
    bar.add(help);
    bar.setHelpMenu(help);
    setMenuBar(bar);
    exitItem.addActionListener(listener);
    aboutItem.addActionListener(listener);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        // Closing the window opens a QuitDialog rather than disposing the frame, the same as the
        // Exit item.
        new QuitDialog(BlazixUi.this, true).setVisible(true);
      }
    });
    // Sets the initial button state from the rows' selection flags.
    setButtons();
  }

  /**
   * Bounds are given relative to the client area: the first addNotify grows the window by its
   * insets (title bar and menu bar) and shifts every component by them.
   */
  public void addNotify() {
    // The size is read before super.addNotify, which creates the peer and makes the insets known.
    Dimension size = getSize();
    super.addNotify();
    // This guard keeps a later addNotify from growing the window and shifting the components a
    // second time.
    if (fComponentsAdjusted)
      return;
    Insets insets = getInsets();
    setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
    Component[] components = getComponents();
    for (int i = 0; i < components.length; i++) {
      Point p = components[i].getLocation();
      p.translate(insets.left, insets.top);
      components[i].setLocation(p);
    }
    fComponentsAdjusted = true;
  }
  /**
   * Set once the first addNotify has applied the insets.
   */
  boolean fComponentsAdjusted = false;

  Label serversLabel = new Label();
  ScrollPane scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
  Panel rows = new Panel();
  Button startButton = new Button();
  Button shutdownButton = new Button();
  Button statusButton = new Button();
  Button logButton = new Button();
  Button configButton = new Button();
  Button uploadEjbButton = new Button();
  Button uploadWarButton = new Button();
  Button rescanButton = new Button();
  Label messagesLabel = new Label();
  List messages = new List(6);
  MenuItem exitItem = new MenuItem("Exit");
  MenuItem aboutItem = new MenuItem("About...");

  /**
   * Returns the displayed rows whose selected flag is set, in list order, or an empty vector if
   * there are none.
   */
  Vector selected() {
    Vector v = new Vector();
    for (int i = 0; i < serverList.size(); i++) {
      ServerData sd = (ServerData) serverList.elementAt(i);
      if (sd.displayed && sd.selected)
        v.addElement(sd);
    }
    return v;
  }

  /**
   * Enables each button only when the whole selection fits it: Start, managed and stopped servers;
   * Shutdown and Status, running ones; Log, exactly one server whose log can be had; Configuration,
   * managed ones; Upload and Rescan, running servers of the one type.
   */
  public synchronized void setButtons() {
    Vector v = selected();
    boolean any = v.size() > 0;
    // Each flag starts true only for a non-empty selection, and any server that doesn't fit clears
    // it.
    boolean start = any, running = any, managed = any, web = any, ejb = any;
    for (int i = 0; i < v.size(); i++) {
      ServerData sd = (ServerData) v.elementAt(i);
      // A server without a manager can be neither started nor configured.
      if (sd.manager == null) { start = false; managed = false; }
      // A running server rules out Start, and a stopped one rules out Shutdown and Status.
      if (sd.running) start = false;
      else running = false;
      if (!"Web".equals(sd.type)) web = false;
      if (!"EJB".equals(sd.type)) ejb = false;
    }
    startButton.setEnabled(start);
    shutdownButton.setEnabled(running);
    statusButton.setEnabled(running);
    // For example, one stopped server with a manager enables Start, Log and Configuration but not
    // Status.
    logButton.setEnabled(v.size() == 1 && (running || managed));
    configButton.setEnabled(managed);
    uploadEjbButton.setEnabled(running && ejb);
    uploadWarButton.setEnabled(running && web);
    rescanButton.setEnabled(running && (web || ejb));
  }

  public synchronized void addMessage(String s) {
    messages.add(s);
    // Scrolls so the newest message is visible.
    messages.makeVisible(messages.getItemCount() - 1);
  }

  /**
   * Part of UpdateStatus; this window ignores it.
   */
  public void setStatus(boolean flag) {
  }

  /** Runs action runType (ServerData.run) on each selected server, each on its own thread. */
  void runSelected(int runType) {
    Vector v = selected();
    for (int i = 0; i < v.size(); i++) {
      ServerData sd = (ServerData) v.elementAt(i);
      sd.status = this;
      // The row itself is the Runnable, so status and runType are set before its thread starts.
      sd.runType = runType;
      new Thread(sd).start();
    }
  }

  void upload(boolean web) {
    UploadEJB dlg = new UploadEJB(this);
    if (web)
      dlg.setWeb();
    dlg.setVisible(true);
    // Action 0 means there is nothing to do; 4 runs the same action as Rescan, and 6 hands
    // sessions over for the WAR whose base name the dialog left in name.
    if (dlg.action == 0)
      return;
    addMessage(dlg.message);
    if (dlg.action == 4)
      runSelected(4);
    else if (dlg.action == 6)
      new Thread(new SessionUpdate(selected(), name)).start();
  }

  /**
   * Hands the sessions over between the selected web servers: each is asked for its sessions of
   * the application, then gets the union of the others' and rescans.
   */
  class SessionUpdate implements Runnable {
    Vector servers;
    String app;

    SessionUpdate(Vector servers, String app) {
      this.servers = servers;
      this.app = app;
    }

    public void run() {
      // Each server gets its own table, filled by the thread that getSessions returns.
      Hashtable[] tables = new Hashtable[servers.size()];
      Thread[] threads = new Thread[servers.size()];
      for (int i = 0; i < tables.length; i++) {
        tables[i] = new Hashtable();
        threads[i] = ((ServerData) servers.elementAt(i)).getSessions(tables[i], BlazixUi.this, app);
      }
      // All reads must finish before any send, because each send merges every other server's
      // table.
      join(threads);
      for (int i = 0; i < tables.length; i++) {
        Hashtable others = new Hashtable();
        for (int j = 0; j < tables.length; j++)
          if (j != i) others.putAll(tables[j]);
        threads[i] = ((ServerData) servers.elementAt(i)).sendSessions(others, BlazixUi.this, app);
      }
      join(threads);
    }
  }

  /**
   * Waits for each thread in turn; an interrupt skips waiting for that thread only and moves on to
   * the next.
   */
  static void join(Thread[] threads) {
    for (int i = 0; i < threads.length; i++) {
      try {
        threads[i].join();
      } catch (InterruptedException e) {
      }
    }
  }

  private class EvtListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == startButton) {
        Vector v = selected();
        for (int i = 0; i < v.size(); i++) {
          ServerData sd = (ServerData) v.elementAt(i);
          addMessage("Starting " + sd.type + " server at " + sd.host + ":" + sd.port);
          // Start goes directly to the manager on the event thread, unlike the other actions.
          sd.manager.startServer(sd.index);
        }
      } else if (object == shutdownButton)
        runSelected(2);
      else if (object == statusButton)
        runSelected(5);
      else if (object == logButton)
        new ServerLog(BlazixUi.this, (ServerData) selected().elementAt(0)).setVisible(true);
      else if (object == configButton)
        new ConfigOptions(BlazixUi.this).setVisible(true);
      else if (object == uploadEjbButton)
        upload(false);
      else if (object == uploadWarButton)
        upload(true);
      else if (object == rescanButton) {
        addMessage("Initiating rescan");
        runSelected(4);
      } else if (object == exitItem)
        new QuitDialog(BlazixUi.this, true).setVisible(true);
      else if (object == aboutItem)
        new AboutDialog(BlazixUi.this, true).setVisible(true);
    }
  }

  static Image mark(Color color) {
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics g = img.getGraphics();
    g.setColor(color);
    // Draws a 14-pixel disc, inset by one pixel and outlined in black, on a transparent 16-pixel
    // square.
    g.fillOval(1, 1, 14, 14);
    g.setColor(Color.black);
    g.drawOval(1, 1, 14, 14);
    g.dispose();
    return img;
  }

  /** The Passwords window's banner, a placeholder drawn in code. */
  static Image banner() {
    BufferedImage img = new BufferedImage(300, 56, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(new Color(0, 64, 160));
    g.fillRect(0, 0, 300, 56);
    g.setColor(Color.white);
    g.setFont(new Font("SansSerif", Font.BOLD, 20));
    g.drawString("Server Administration", 34, 36);
    g.dispose();
    return img;
  }

  public static void main(String args[]) {
    Vector hosts = new Vector();
    Vector ports = new Vector();
    String[] files = new String[3];
    String kinds = "wej";
    // Options come in pairs, so a trailing option with no value is ignored, as is any unknown
    // option.
    for (int i = 0; i < args.length - 1; i += 2) {
      String opt = args[i].toLowerCase();
      if (opt.equals("-m")) {
        // The last colon splits host from port; with no colon, n is -1, so the whole argument is
        // the port and the host is localhost, which also holds for a leading colon.
        int n = args[i + 1].lastIndexOf(':');
        hosts.addElement(n > 0 ? args[i + 1].substring(0, n) : "localhost");
        ports.addElement(Integer.valueOf(args[i + 1].substring(n + 1)));
      } else if (opt.equals("-s")) {
        Parameters p = new ServerManagerConfig(args[i + 1]).getParameters();
        String host = p.lookupString("server.address", "");
        hosts.addElement(host.equals("") ? "localhost" : host);
        // A missing server.port becomes -1.
        ports.addElement(Integer.valueOf(p.lookupInt("server.port", -1)));
      } else if (opt.length() == 2 && kinds.indexOf(opt.charAt(1)) >= 0)
        files[kinds.indexOf(opt.charAt(1))] = args[i + 1];
    }
    // At least one manager or one local config file is required, otherwise usage is printed and
    // the program exits.
    if (hosts.size() == 0 && files[0] == null && files[1] == null && files[2] == null) {
      System.err.println("Usage: java obvetor.blazixui.BlazixUi [-m host:port]... [-s ServerManager.ini]"
          + " [-w web.ini] [-e ejb.ini] [-j jms.ini]");
      System.exit(1);
    }

    Passwords pwds = new Passwords();
    Images.setFrameIconImage(pwds);
    pwds.blazix = banner();
    pwds.nServerManagers = hosts.size();
    pwds.hosts = new String[hosts.size()];
    pwds.ports = new int[hosts.size()];
    for (int i = 0; i < hosts.size(); i++) {
      pwds.hosts[i] = (String) hosts.elementAt(i);
      pwds.ports[i] = ((Integer) ports.elementAt(i)).intValue();
    }
    if (files[0] != null)
      pwds.webConfig = new ServerConfig(new String[] {"-c", files[0]});
    if (files[1] != null) {
      pwds.ejbConfig = new EjbConfig();
      pwds.ejbConfig.initialize(System.err, new String[] {"-c", files[1]}, null, false);
    }
    if (files[2] != null)
      pwds.jmsConfig = new JmsConfig(files[2], null, false);
    // params keeps the same web, EJB, JMS order, with null for each config not given.
    Parameters[] params = {
      pwds.webConfig == null ? null : pwds.webConfig.getParameters(),
      pwds.ejbConfig == null ? null : pwds.ejbConfig.getParameters(),
      pwds.jmsConfig == null ? null : pwds.jmsConfig.getParameters()};
    pwds.initialize();
    if (!pwds.runModal())
      System.exit(0);

    Status status = new Status();
    Images.setFrameIconImage(status);
    status.setVisible(true);
    ServerManagerData[] managers = new ServerManagerData[hosts.size()];
    Vector locals = new Vector();
    Vector threads = new Vector();
    for (int i = 0; i < managers.length; i++) {
      managers[i] = new ServerManagerData(pwds.hosts[i], pwds.ports[i], pwds.getPassword(i));
      managers[i].status = status;
      threads.addElement(new Thread(managers[i]));
    }
    String[] types = {"Web", "EJB", "JMS"};
    // Passwords 0 to managers.length - 1 belong to the managers; the local servers take the
    // following ones in web, EJB, JMS order, skipping configs that were not given.
    int id = managers.length;
    for (int k = 0; k < 3; k++) {
      if (params[k] == null)
        continue;
      ServerData sd = new ServerData(types[k], params[k], pwds.getPassword(id++));
      sd.status = status;
      sd.isLocal = true;
      locals.addElement(sd);
      threads.addElement(new Thread(sd));
    }
    Thread[] all = new Thread[threads.size()];
    threads.copyInto(all);
    // All the threads run at once, and join waits for every one before the window is built.
    for (int i = 0; i < all.length; i++)
      all[i].start();
    join(all);
    if (status.failed > 0)
      status.enableOk();
    status.setVisible(false);
    status.dispose();

    Vector list = new Vector();
    for (int i = 0; i < managers.length; i++) {
      // Only managers that connected and reported servers contribute rows.
      if (managers[i].connected && managers[i].serverData != null)
        for (int j = 0; j < managers[i].serverData.length; j++)
          list.addElement(managers[i].serverData[j]);
    }
    for (int i = 0; i < locals.size(); i++) {
      ServerData sd = (ServerData) locals.elementAt(i);
      // Each local row takes its running state from its ok flag, set during the connection pass.
      sd.running = sd.ok;
      list.addElement(sd);
    }
    BlazixUi ui = new BlazixUi(list);
    ui.setLocation(50, 50);
    ui.setVisible(true);
  }
}
