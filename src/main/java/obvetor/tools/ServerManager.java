/*
 * Starts the configured servers as child processes and serves a password-protected TCP protocol,
 * built on DataInput/DataOutput streams, to administration programs. The constructor builds one
 * Server record per configured name, reading each server's own config file for its address, ports
 * and admin password, then binds the listening socket. run accepts connections and gives each one
 * a thread running serve, which checks the password and then handles list, start, viewlog,
 * viewconfig and newconfig commands. The clients vector is shared between serve threads and event,
 * and every write to a client stream is synchronized on that stream, so replies and broadcast
 * events never interleave.
 */
package obvetor.tools;

import obvetor.server.utils.Parameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Starts the servers named in ServerManager.ini and serves their logs and configuration files to
 * the administration program (obvetor.blazixui.ServerManagerData).
 *
 * java obvetor.tools.ServerManager [-c ServerManager.ini] [-javaexe java] [-read]
 */
public class ServerManager implements Runnable {
  /** The main class of each server type, in the order of ServerManagerConfig.serverTypes. */
  static final String[] mainClasses = {"obvetor.server.ServerMain", "obvetor.jms.main.JmsMain",
    "obvetor.ejb.server.EjbServer", "obvetor.cluster.SessionBackupServer"};
  /** Each server's log base when the ini gives no logBase, as its main defaults it. */
  static final String[] logBases = {"Weblog", "Jmslog", "Ejblog", "Clusterlog"};

  ServerManagerConfig config;
  ServerSocket serverSocket;
  /**
   * Each Server's index equals its position here; clients name servers by this number.
   */
  Server[] servers;
  /** The output streams of the logged-in administration programs; events go to each. */
  Vector clients = new Vector();

  /** One server that the manager runs. */
  class Server {
    int index;
    int typeIndex;
    String name;
    String host;
    int port;
    String adminPwd;
    int adminPort;
    File home;
    Process process = null;
    /**
     * Time in milliseconds of the last start made by this manager; it stays 0 if the server was
     * never started here.
     */
    long last = 0;

    String type() {
      return ServerManagerConfig.serverTypes[typeIndex];
    }

    File file(String path) {
      File f = new File(path);
      // Absolute paths and servers without a home dir use the path as given; relative paths
      // resolve under home.
      return f.isAbsolute() || home == null ? f : new File(home, path);
    }

    File configFile() {
      return file(config.getConfigFile(type(), name));
    }

    File logFile() {
      String base = config.getLogBase(type(), name);
      // For example, a JMS server with no logBase in the ini gets home/Jmslog.log.
      return file((base == null ? logBases[typeIndex] : base) + ".log");
    }

    /** Running: started here and alive, or answering on its admin port. */
    boolean isRunning() {
      if (process != null && process.isAlive())
        return true;
      // A missing admin.port defaults to -1, so there is nothing to probe.
      if (adminPort <= 0)
        return false;
      try {
        // An empty server.address is probed through localhost; any connection failure counts as
        // not running.
        new Socket(host.equals("") ? "localhost" : host, adminPort).close();
        return true;
      } catch (IOException e) {
        return false;
      }
    }
  }

  public ServerManager(ServerManagerConfig config) throws IOException {
    this.config = config;
    Vector v = new Vector();
    // Indexes follow type order, then name order; two web servers and one JMS server get 0, 1 and
    // 2.
    for (int t = 0; t < ServerManagerConfig.serverTypes.length; t++) {
      String[] names = config.getServers(ServerManagerConfig.serverTypes[t]);
      for (int i = 0; names != null && i < names.length; i++) {
        Server s = new Server();
        s.index = v.size();
        s.typeIndex = t;
        s.name = names[i];
        String home = config.getHomeDir(s.type(), s.name);
        if (home != null && !home.equals(""))
          s.home = new File(home);
        Parameters p = new Parameters();
        // Values absent from the server's config fall back to "" or -1, and those values are sent
        // as-is in list replies.
        p.initialize(s.configFile().getPath(), null, null);
        s.host = p.lookupString("server.address", "");
        s.port = p.lookupInt("server.port", -1);
        s.adminPwd = p.lookupString("admin.password", "");
        s.adminPort = p.lookupInt("admin.port", -1);
        v.addElement(s);
      }
    }
    servers = new Server[v.size()];
    v.copyInto(servers);
    // The socket is bound after every server is read, so a bind failure throws out of the
    // constructor.
    serverSocket = new ServerSocket(config.serverPort, 50, config.serverHost);
  }

  public int getPort() {
    // Gives the actual bound port, which differs from config.serverPort when that is 0.
    return serverSocket.getLocalPort();
  }

  /** Accepts the administration programs, each on its own thread. */
  public void run() {
    while (true) {
      try {
        // Each connection is handled on its own thread; an IOException from accept ends the loop.
        final Socket socket = serverSocket.accept();
        new Thread() {
          public void run() {
            serve(socket);
          }
        }.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  void serve(Socket socket) {
    DataOutputStream out = null;
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      // The first string must equal config.pwd; on false the connection is closed.
      boolean ok = in.readUTF().equals(config.pwd);
      out.writeBoolean(ok);
      out.flush();
      if (!ok)
        return;
      // Only clients that gave the right password are registered, so only they receive events.
      clients.addElement(out);
      while (true) {
        // Any command not handled below ends the session.
        String command = in.readUTF();
        if (command.equals("list")) {
          synchronized (out) {
            out.writeInt(servers.length);
            for (int i = 0; i < servers.length; i++) {
              Server s = servers[i];
              out.writeInt(s.index);
              out.writeUTF(s.type());
              out.writeUTF(s.host);
              out.writeInt(s.port);
              out.writeUTF(s.adminPwd);
              out.writeInt(s.adminPort);
              // This may open a socket to the server's admin port, so a list reply can take time
              // per server.
              out.writeBoolean(s.isRunning());
              out.writeLong(s.last);
            }
            out.flush();
          }
        } else if (command.equals("start")) {
          // An out-of-range index is ignored; the result of a start reaches clients only as an
          // event.
          Server s = lookup(in.readInt());
          if (s != null)
            start(s);
        } else if (command.equals("viewlog")) {
          int index = in.readInt();
          int lines = in.readInt();
          Server s = lookup(index);
          sendFile(out, "logfile", index, s == null ? null : s.logFile(), lines);
        } else if (command.equals("viewconfig")) {
          int index = in.readInt();
          Server s = lookup(index);
          sendFile(out, "configfile", index, s == null ? null : s.configFile(), -1);
        } else if (command.equals("newconfig")) {
          Vector indexes = new Vector();
          // The indexes end with -1, then comes one length-prefixed block written to each; 0, 2,
          // -1, len, bytes writes the same file to servers 0 and 2 and sends one configload reply
          // for each.
          for (int index = in.readInt(); index != -1; index = in.readInt())
            indexes.addElement(Integer.valueOf(index));
          byte[] data = new byte[in.readInt()];
          in.readFully(data);
          for (int i = 0; i < indexes.size(); i++)
            newConfig(out, ((Integer) indexes.elementAt(i)).intValue(), data);
        } else
          break;
      }
    } catch (IOException e) {
    } finally {
      // Unregistering stops event from writing to this closed stream.
      if (out != null)
        clients.removeElement(out);
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  Server lookup(int index) {
    return index >= 0 && index < servers.length ? servers[index] : null;
  }

  /** Sends one event to every logged-in administration program. */
  void event(String action, int index, String text) {
    // A snapshot, so serve threads can add or remove clients while the loop runs.
    Object[] outs = clients.toArray();
    for (int i = 0; i < outs.length; i++) {
      DataOutputStream out = (DataOutputStream) outs[i];
      synchronized (out) {
        // A failed write to one client is ignored so the rest still get the event.
        try {
          out.writeUTF(action);
          // mgrexit (-1, null) sends only the action; started sends the action, the index and the
          // empty text.
          if (index >= 0 || text != null)
            out.writeInt(index);
          if (text != null)
            out.writeUTF(text);
          out.flush();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Runs the server's main with javaExe, its class path and the arguments that main takes, in its
   * home dir; "shutdown" follows when the process ends.
   */
  void start(final Server s) {
    // Locking on s makes a second start request for the same server wait, and it then sees the
    // first one's process through isRunning.
    synchronized (s) {
      if (s.isRunning()) {
        event("alreadyrunning", s.index, null);
        return;
      }
      // The command becomes javaExe [-cp cp] mainClass -c configFile [-t clusterFile]
      // [clusterName] [-log base].
      Vector cmd = new Vector();
      cmd.addElement(config.getJavaexe());
      String cp = config.getClasspath(s.type(), s.name);
      if (cp != null) {
        cmd.addElement("-cp");
        cmd.addElement(cp);
      }
      cmd.addElement(mainClasses[s.typeIndex]);
      cmd.addElement("-c");
      cmd.addElement(config.getConfigFile(s.type(), s.name));
      String cluster = config.getClusterFile(s.type(), s.name);
      if (cluster != null) {
        cmd.addElement("-t");
        cmd.addElement(cluster);
      }
      // Index 3 is the session backup server type, which also takes its cluster server name as a
      // plain argument.
      if (s.typeIndex == 3)
        cmd.addElement(config.getClusterServerName(s.name));
      String log = config.getLogBase(s.type(), s.name);
      if (log != null) {
        cmd.addElement("-log");
        cmd.addElement(log);
      }
      String[] command = new String[cmd.size()];
      cmd.copyInto(command);
      try {
        // A null home runs the child in the manager's working directory; inheritIO sends its
        // output to the manager's console.
        ProcessBuilder pb = new ProcessBuilder(command).directory(s.home).inheritIO();
        s.process = pb.start();
      } catch (IOException e) {
        event("failed", s.index, e.toString());
        return;
      }
      s.last = System.currentTimeMillis();
      System.out.println("Started " + s.type() + " " + s.name);
      event("started", s.index, "");
      // Kept in a local so the watcher waits on this process even if s.process is replaced by a
      // later start.
      final Process process = s.process;
      new Thread() {
        public void run() {
          try {
            int code = process.waitFor();
            System.out.println(s.type() + " " + s.name + " stopped, exit code " + code);
            event("shutdown", s.index, "exit code " + code);
          } catch (InterruptedException e) {
          }
        }
      }.start();
    }
  }

  /**
   * Replies with the action, the index and true, then the file's lines as TextViewer reads them:
   * the count and the last lines, or with lines <= 0 all of them, -1 first and "EOF", true last.
   * A file that cannot be read gives false and the reason.
   */
  void sendFile(DataOutputStream out, String action, int index, File f, int lines) throws IOException {
    Vector text = new Vector();
    String error = null;
    if (f == null)
      error = "Unknown server " + index;
    else try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      for (String line = r.readLine(); line != null; line = r.readLine()) {
        text.addElement(line);
        if (lines > 0 && text.size() > lines)
          text.removeElementAt(0);
      }
      r.close();
    } catch (IOException e) {
      error = "Cannot read " + f.getPath() + ": " + e.toString();
    }
    synchronized (out) {
      out.writeUTF(action);
      out.writeInt(index);
      out.writeBoolean(error == null);
      if (error != null)
        out.writeUTF(error);
      else if (lines > 0) {
        out.writeInt(text.size());
        for (int i = 0; i < text.size(); i++)
          out.writeUTF((String) text.elementAt(i));
      } else {
        // -1 marks an unbounded listing ended by "EOF" then true; a real line "EOF" is followed by
        // false, so lines x, EOF are sent as x, EOF, false, EOF, true.
        out.writeInt(-1);
        for (int i = 0; i < text.size(); i++) {
          out.writeUTF((String) text.elementAt(i));
          if (text.elementAt(i).equals("EOF"))
            out.writeBoolean(false);
        }
        out.writeUTF("EOF");
        out.writeBoolean(true);
      }
      out.flush();
    }
  }

  /** Writes a new configuration file for one server and replies "configload". */
  void newConfig(DataOutputStream out, int index, byte[] data) throws IOException {
    Server s = lookup(index);
    // The reply names the file on success and appends the reason on failure.
    String name = s == null ? "unknown server " + index : s.configFile().getPath();
    boolean ok = false;
    if (s != null) {
      // An existing config file is truncated and replaced by the sent bytes.
      try (FileOutputStream f = new FileOutputStream(s.configFile())) {
        f.write(data);
        f.close();
        ok = true;
      } catch (IOException e) {
        name = name + ": " + e.toString();
      }
    }
    synchronized (out) {
      out.writeUTF("configload");
      out.writeInt(index);
      out.writeBoolean(ok);
      out.writeUTF(name);
      out.flush();
    }
  }

  public static void main(String args[]) {
    WindowsServiceHandler.checkForService(args);
    ServerManagerConfig config = new ServerManagerConfig(args);
    // An ini with errors stops the process with status 1 before any socket is bound.
    if (!config.validateIniFile(System.err)) {
      System.err.println("Errors in " + config.getParameters().getFileName() + ", exiting");
      System.exit(1);
    }
    final ServerManager manager;
    try {
      manager = new ServerManager(config);
    } catch (IOException e) {
      System.err.println("Cannot listen on port " + config.serverPort + ": " + e.toString());
      System.exit(1);
      // Lets the compiler treat manager as assigned after the catch.
      return;
    }
    // Tells connected clients the manager is exiting, including exits through System.exit.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        manager.event("mgrexit", -1, null);
      }
    });
    System.out.println("Server Manager listening on port " + manager.getPort() + ", "
        + manager.servers.length + " server(s)");
    // With readStdin the accept loop runs in the background and the manager exits once stdin
    // reaches end of input; otherwise the main thread runs the loop.
    if (config.readStdin) {
      new Thread(manager).start();
      try {
        while (System.in.read() >= 0)
          ;
      } catch (IOException e) {
      }
      System.exit(0);
    }
    manager.run();
  }
}
