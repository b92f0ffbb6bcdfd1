package obvetor.jms.jndi;

import obvetor.jms.main.JmsConfig;
import obvetor.jms.main.ServerInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Local JMS dynamic naming context
 *
 * Allows JMS client to call getInitialContext with
 * no link to a local jndi file.  The remote jndi table
 * is downloaded from the JMS server when the context is
 * created.
 */
public class JmsContext implements Context {
  /**
   * Both messages serve every mutating Context method, and each of those always throws
   * OperationNotSupportedException, so the context is read-only once built.
   */
  static final String bindingError =
    "Runtime modification of naming context is not permitted";
  static final String subContextError =
    "Runtime modification of naming context is not permitted";

  Hashtable env = null;
  /**
   * Filled only by the constructor through jmsConfig.addParam; lookup reads it by the exact string
   * form of the name.
   */
  public Hashtable map = new Hashtable();
  /**
   * Set to true only after a server sends the end record; lookup and listBindings refuse to work
   * while it is false.
   */
  public boolean haveJndiData = false;
  String hostname = null;
  int    hostport = 0;
  ServerInfo[] serverList = null;
  /**
   * Built with the constructor that loads no configuration file, so creating a client context
   * never reads an ini file or exits the process.
   */
  static JmsConfig jmsConfig = new JmsConfig(false);

  /**
   * Servers come from obvetor.jms.server1, server2 and so on, tried in order until one delivers a
   * complete table or a key is missing. Failures never throw here; they surface later as
   * NamingException from lookup.
   */
  public JmsContext(Hashtable env) {
    // Save local properties
    this.env = (Hashtable)env.clone();

    // Loop through list of servers until able to connect
    if (!haveJndiData) {
      Socket socket = null;
      DataInputStream istream = null;
      DataOutputStream ostream = null;
      Object factory = null;
      // Indexes run from 1 to 199, so at most 199 configured servers are tried.
      for (int serverIndex = 1; serverIndex < 200 && !haveJndiData; serverIndex++) {
        String jmsServer = (String)env.get("obvetor.jms.server" + serverIndex);
        if (jmsServer == null) {
          // Only the first slot has a default, so a context created with no server keys tries
          // localhost:3050 alone. A gap ends the search: server3 is never read if server2 is
          // absent.
          if (serverIndex == 1) jmsServer = "localhost:3050";
          else                  break;
        }
        int split = jmsServer.indexOf(':');
        // An entry with nothing before the colon, or with no colon, is skipped and the next index
        // is tried.
        if (split <= 0) continue;
        hostname = jmsServer.substring(0, split);
        try {
          // A non-numeric port throws here, and the catch moves on to the next server.
          hostport = Integer.parseInt(jmsServer.substring(split + 1).trim());
          // Connect to JMS server
          socket = new Socket(hostname, hostport);

          // Send JNDI request
          ostream = new DataOutputStream(
                                 new BufferedOutputStream(
                                 socket.getOutputStream()));
          istream = new DataInputStream(
                                new BufferedInputStream(
                                socket.getInputStream()));
          // Collects the entries from 'S' records, kept in ascending load order by insertServer.
          Vector hosts = new Vector();
          ostream.writeByte(74); // 'J': request JNDI data
          ostream.flush();

          // Get response
          byte cmd;
          // Records are read until 'E'. A byte that matches no command is passed over, and EOF or
          // any read error ends this server's attempt.
          while (true) {
            // Get command
            cmd = istream.readByte();

            // Check for setting individual parameter ('T')
            if (cmd == 84) {
              // Set JNDI parameters on local table
              byte type = istream.readByte();
              // A 'T' record is a type byte, a UTF name and an int; the name is passed both as the
              // name and as the string argument.
              String param = istream.readUTF();
              int offset = istream.readInt();
              jmsConfig.addParam(map, param, offset, param, type);
            }

            // Check for setting server information ('S')
            else if (cmd == 83) {
              // An 'S' record is a UTF address, an int port and an int load.
              String ipAddr = istream.readUTF();
              int port = istream.readInt();
              int load = istream.readInt();
              // An address that fails to resolve is logged and dropped, and the remaining records
              // are still read.
              try {
                InetAddress addr = InetAddress.getByName(ipAddr);
                insertServer(hosts, new ServerInfo(addr, port, load));
              }
              catch(Exception ex) {
                System.out.println("Failed to resolve hostname " + jmsServer + ":\n\t" + ex.toString());
              }
            }

            // Check for end ('E')
            else if (cmd == 69) {
              // Convert hosts vector to list
              if (hosts.size() > 0) {
                // When no 'S' record arrived, serverList stays null and addParam receives null.
                this.serverList = new ServerInfo[hosts.size()];
                for (int i = 0; i < hosts.size(); i++) {
                  this.serverList[i] = (ServerInfo)hosts.elementAt(i);
                }
              }

              // Save master in table
              jmsConfig.addParam(map, hostname, hostport, serverList);
              // Reached only after 'E', so a connection that ends early never marks the table as
              // available.
              haveJndiData = true;
              break;
            }
          }
        }
        catch(Exception ex) {
          haveJndiData = false;
        }
        finally {
          // Runs after every attempt, successful or not; close errors are swallowed so they cannot
          // replace the outcome.
          if (istream != null) { try { istream.close(); } catch(Throwable ignore) {} }
          if (ostream != null) { try { ostream.close(); } catch(Throwable ignore) {} }
          if (socket  != null) { try { socket.close();  } catch(Throwable ignore) {} }
        }
        if (jmsServer == null) break;
      }
    }
  }

  /**
   * Inserts a server into the list, kept ordered by load.  As a result,
   * the first system is the one with the smallest load
   */
  void insertServer(Vector hosts, ServerInfo newInfo) {

    // Loop through servers, trying to find one with greater load
    for (int i = 0; i < hosts.size(); i++) {
      ServerInfo info = (ServerInfo)hosts.elementAt(i);
      System.out.println("Comparing " + info.addr.toString() +
                         ":" + info.port + "," + info.load +
                         " vs " + newInfo.addr + ":" +
                         newInfo.port + "," + newInfo.load);
      // Strict comparison puts a new entry after existing ones of equal load, so ties keep arrival
      // order. With loads [2,5], a new 5 goes at the end and a new 3 goes at index 1.
      if (info.load > newInfo.load) {
        System.out.println("Inserting " + newInfo.port + " element at " + i);
        hosts.insertElementAt(newInfo, i);
        return;
      }
    }

    // If no greater load, insert at end
    System.out.println("Inserting " + newInfo.port  + " at end ");
    hosts.addElement(newInfo);
  }

  // Retrieve objects from the local table
  public final Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
  /**
   * Names are matched as flat strings with no component parsing.
   */
  public Object lookup(String name) throws NamingException {
    // Check for connection
    if (!haveJndiData) throw new NamingException("Could not connect to JMS server");

    // Resolve name
    Object obj = map.get(name);

    // If no binding found, generate error
    if (obj == null) throw new NameNotFoundException();

    // Return bound object
    return obj;
  }

  // Bind name to object
  public final void bind(Name name, Object obj) throws NamingException { throw new OperationNotSupportedException(bindingError); }
  public final void bind(String name, Object obj) throws NamingException { throw new OperationNotSupportedException(bindingError); }
  
  // Rebind name to object
  public final void rebind(Name name, Object obj) throws NamingException { throw new OperationNotSupportedException(bindingError); }
  public final void rebind(String name, Object obj) throws NamingException { throw new OperationNotSupportedException(bindingError); }
  
  // unbind name
  public final void unbind(Name name) throws NamingException { throw new OperationNotSupportedException(bindingError); }
  public final void unbind(String name) throws NamingException { throw new OperationNotSupportedException(bindingError); }
  
  // Rename bound paths
  public final void rename(Name oldName, Name newName) throws NamingException { throw new OperationNotSupportedException(bindingError); }
  public final void rename(String oldName, String newName) throws NamingException { throw new OperationNotSupportedException(bindingError); }
  
  // List bindings
  public final NamingEnumeration list(Name name) throws NamingException {
    return list(name.toString());
  }

  /**
   * Only the root (null or empty) can be listed. There is no connection check, so with no data the
   * result is simply empty.
   */
  public final NamingEnumeration list(String name) throws NamingException {
    // Check for valid name
    if (name != null && !name.equals(""))
        throw new NamingException("Name must be empty");

    // Return list of bound names
    return new LocalNamingEnumeration(map.keys(), false);
  }

  public final NamingEnumeration listBindings(Name name) throws NamingException {
    return listBindings(name.toString());
  }

  public final NamingEnumeration listBindings(String name) throws NamingException {
    // Check for valid name
    if (name != null && !name.equals(""))
        throw new NamingException("Name must be empty");

    // Check for connection
    if (!haveJndiData) throw new NamingException("Could not connect to JMS server");

    // Return list of bindings
    return new LocalNamingEnumeration(map.keys(), true);
  }

  // Used to manage sub-contexts
  public void destroySubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(subContextError); }
  public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException(subContextError); }
  
  // Used to manage sub-contexts
  public Context createSubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(subContextError); }
  public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException(subContextError); }
  
  // Resolve links
  public Object lookupLink(Name name) throws NamingException { return lookup(name.toString()); }
  public Object lookupLink(String name) throws NamingException { return lookup(name); }
  
  static LocalNameParser parser = null;
  /**
   * The flat syntax makes CompoundName treat the whole string as one component with no separators.
   */
  class LocalNameParser implements NameParser {
    Properties nameParser = null;
    public LocalNameParser() {
      nameParser = new Properties();
      nameParser.put("jndi.syntax.direction", "flat");
    }
    public Name parse(String name) throws NamingException {
      return  new CompoundName(name, nameParser);
      }
  }
      
  /**
   * Created on first request and kept in a static field, so all contexts share one parser.
   */
  public NameParser getNameParser(Name name) throws NamingException { if (this.parser == null) this.parser = new LocalNameParser(); return this.parser; }
  public NameParser getNameParser(String name) throws NamingException { if (this.parser == null) this.parser = new LocalNameParser(); return this.parser; }
  
  // Compose names
  public Name composeName(Name name, Name prefix) throws NamingException { Name composed = (Name)prefix.clone(); composed.addAll(name); return composed; }
  /**
   * Both strings are parsed as slash-separated composite names. For example composeName("queue",
   * "jms") gives "jms/queue".
   */
  public String composeName(String name, String prefix) throws NamingException { return composeName(new CompositeName(name), new CompositeName(prefix)).toString(); }
  
  // Add to environment
  public Object addToEnvironment(String propName, Object propVal) throws NamingException { return getEnvironment().put(propName, propVal); }
  
  // Remove from environment
  public Object removeFromEnvironment(String propName) throws NamingException { return getEnvironment().remove(propName); }
  
  // Return environment
  public Hashtable getEnvironment() throws NamingException { if (env == null) env = new Hashtable(); return env; }
  
  // Return namespace for this context
  public String getNameInNamespace() throws NamingException { return ""; }
  
  // Close context
  public void close() throws NamingException { }
    
  class LocalNamingEnumeration implements NamingEnumeration {
    Enumeration e;
    boolean bindings;
    public LocalNamingEnumeration(Enumeration e, boolean bindings) { this.e = e; this.bindings = bindings; }
    public Object next() throws NamingException { return this.nextElement(); }
    public boolean hasMore() throws NamingException { return e.hasMoreElements(); }
    /**
     * Closing drains the underlying key enumeration.
     */
    public void close() { for (;e.hasMoreElements();) e.nextElement(); }
    public boolean hasMoreElements() { return e.hasMoreElements(); }
    /**
     * Returns null instead of throwing when a key cannot be resolved. For example, every element
     * is null when no server was reached, so callers must allow null elements.
     */
    public Object nextElement() {
      // Get Next key
      String key = (String)e.nextElement();
      if (key == null) return null;

      // Resolve name
      Object obj = null;
      try {
        obj = lookup(key);
      }
      catch(NamingException ex) {
        return null;
      }
      if (obj == null) return null;

      // Return name class/binding
      if (this.bindings) return new Binding(key, obj);
      return new NameClassPair(key, obj.getClass().getName());
    }
  }
}
