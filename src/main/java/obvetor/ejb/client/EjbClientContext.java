/*
 * A JNDI Context for EJB clients. It finds an EJB naming server once, in the constructor, then
 * answers home lookups and listings by calling that server remotely. The protocol chosen at
 * construction decides whether servers are reached through RMI registry lookups or an IIOP initial
 * context. lookup sends credentials from the environment or thread helpers and follows the host
 * names the server sends back. If no server answered, jndiRemote stays null and lookup and listing
 * throw NamingException.
 */
package obvetor.ejb.client;

import obvetor.deploy.DynamicAuthorization;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

// Provides an EJB client runtime context, allowing server resolution, home lookup, etc.
public class EjbClientContext implements Context {
  static final String bindingError = "EJB name binding operations can only take place via EJB server configuration";
  static final String subContextError = "Sub-contexts are not supported";
  /**
   * Shared by all instances and created on the first getNameParser call.
   */
  static LocalNameParser parser = null;
  /**
   * A shallow copy of the caller's table. addToEnvironment and removeFromEnvironment change this
   * copy, not the caller's.
   */
  Hashtable env = null;
  String ejbHost = "localhost";
  /**
   * The naming server the constructor found; null means none answered.
   */
  EjbJndiRemote jndiRemote = null;
  boolean isJrmp;
  /**
   * Message of the first failed connection attempt, kept for lookup's error text.
   */
  String failureReason;
  static Class ejbJndiRemoteClass;

  public EjbClientContext(Hashtable env, boolean isJrmp) {
    this.env = (Hashtable) env.clone();
    String host = null;
    int hostNum = 1;
    Hashtable newEnv = null; 
    this.isJrmp = isJrmp;
    if(! isJrmp) {
      newEnv = new Hashtable();
      newEnv.put("java.naming.factory.initial", "org.glassfish.jndi.cosnaming.CNCtxFactory");
    }
    
    failureReason = null;
    // Tries the keys "obvetor.ejb.nameServer1", "...2" and so on until a server answers. Only a
    // missing first key falls back to localhost:2050. The first missing key after that ends the
    // search and leaves jndiRemote null.
    while(jndiRemote == null) {
      host = (String) env.get("obvetor.ejb.nameServer" + hostNum);
      if(host == null) {
        if(hostNum == 1) {
          host = "localhost:2050";
        }
        else return;
      }

      try {
        if(isJrmp) {
          jndiRemote = (EjbJndiRemote) Naming.lookup("//" + host + "/BlazixEjbServer");
        }
        else {
          newEnv.put("java.naming.provider.url", "iiop://" + host);
          jndiRemote = (EjbJndiRemote) PortableRemoteObject.narrow(
            ((new InitialContext(newEnv)).lookup("BlazixEjbServer")),
            ejbJndiRemoteClass != null ? ejbJndiRemoteClass : (ejbJndiRemoteClass = classForName("obvetor.ejb.client.EjbJndiRemote")));
        }
      }
      catch(Exception e) {
        // Only the first failure is kept. A RemoteException contributes just its message; other
        // exceptions contribute their full toString.
        if(failureReason == null) {
          if(e instanceof RemoteException) {
            failureReason = e.getMessage();
          }
          else failureReason = e.toString();
        }
        jndiRemote = null;
      }

      if(jndiRemote != null) {
        // Records which server answered, for the error messages of lookup and listing.
        ejbHost = host;
        break;
      }
      if(host == null) break;
      hostNum++;
    }
  }

  public final Object lookup(Name name) throws NamingException {
    return lookup(name.toString());
  }

  /**
   * The server may answer with a home object, null, or a String naming another host to ask.
   */
  public final Object lookup(String name) throws NamingException {
    if(jndiRemote == null) {
      if(failureReason != null) {
        throw new NamingException("Lookup failed: " + failureReason);
      }
      else {
        throw new NamingException("Lookup failed: Unable to locate EJB server");
      }
    }
    
    try {
      // The bare ejb context name returns this context. With the longer prefix the prefix is
      // stripped, so java:comp/env/ejb/Cart is sent as Cart.
      if(name.equals("java:comp/env/ejb")) return this;
      if(name.startsWith("java:comp/env/ejb/")) name = name.substring("java:comp/env/ejb/".length());
      // Credentials come from the environment first, then from Misc, then from dynamic
      // authorization. Each later source is used only while the username is still null, and the
      // password always comes from the same source as the username.
      String ejbUsername = (String) env.get("obvetor.ejb.username");
      String ejbPassword = (String) env.get("obvetor.ejb.password");
      
      if(ejbUsername == null) {
        ejbUsername = Misc.getUsername();
        ejbPassword = Misc.getPassword();
      }
      if(ejbUsername == null) { // dynamic authorization
        DynamicAuthorization dauth = Misc.getDynamicAuth();
        
        if(dauth != null) {
          ejbUsername = dauth.getUsername();
          ejbPassword = dauth.getPwd();
        }
      }
      
      Object o = (jndiRemote).getEjbHome(name, ejbUsername, ejbPassword);
      Hashtable newEnv = null;
      
      if(! isJrmp) {
        newEnv = new Hashtable();
        newEnv.put("java.naming.factory.initial", "org.glassfish.jndi.cosnaming.CNCtxFactory");
      }
      
      // Each String answer is a host to ask next, using the same protocol. If that host cannot be
      // reached, it is reported to the first server through serverFailed, and the first server is
      // asked again; it may name another host or return the home.
      while(o != null && o instanceof String) {	// try servers in turn
        try {
          if(isJrmp) {
            o = ((EjbJndiRemote) Naming.lookup("//" + (String) o + "/BlazixEjbServer")).
              getEjbHome(name, ejbUsername, ejbPassword);
          }
          else {
            newEnv.put("java.naming.provider.url", "iiop://" + (String) o);
            o = ((EjbJndiRemote) PortableRemoteObject.narrow(
              (new InitialContext(newEnv)).lookup("BlazixEjbServer"),
            ejbJndiRemoteClass != null ? ejbJndiRemoteClass : (ejbJndiRemoteClass = classForName("obvetor.ejb.client.EjbJndiRemote")))).getEjbHome(name, ejbUsername, ejbPassword);
          }
        } catch(MalformedURLException e) {
          throw new NamingException(e.toString());
        } catch(Exception e) {
          jndiRemote.serverFailed(name, (String) o);
          o = (jndiRemote).getEjbHome(name, ejbUsername, ejbPassword);
        }
      }
      // A null answer from the server means the name is not bound.
      if(o == null) {
        throw new NameNotFoundException(name);
      }

      return o;
    } catch(RemoteException e) {
      NamingException ne = new NamingException("Failed to locate ejb at host " + ejbHost);
      ne.setRootCause(e);
      throw ne;
    }
  }

  public final void bind(Name name, Object obj) throws NamingException {
    throw new NamingException(bindingError);
  }

  public final void bind(String name, Object obj) throws NamingException {
    throw new NamingException(bindingError);
  }

  public final void rebind(Name name, Object obj) throws NamingException {
    throw new NamingException(bindingError);
  }

  public final void rebind(String name, Object obj) throws NamingException {
    throw new NamingException(bindingError);
  }

  public final void unbind(Name name) throws NamingException {
    throw new NamingException(bindingError);
  }

  public final void unbind(String name) throws NamingException {
    throw new NamingException(bindingError);
  }

  public final void rename(Name oldName, Name newName) throws NamingException {
    throw new NamingException(bindingError);
  }

  public final void rename(String oldName, String newName) throws NamingException {
    throw new NamingException(bindingError);
  }

  public final NamingEnumeration list(Name name) throws NamingException {
    return list(name.toString());
  }

  /**
   * Only the root can be listed, meaning a null or empty name. Each entry is a name paired with
   * the EJBHome class name, and nothing is looked up.
   */
  public final NamingEnumeration list(String name) throws NamingException {
    if(name != null && ! name.equals("")) {
      throw new NamingException("Name must be empty");
    }
    
    if(jndiRemote == null) {
      throw new NamingException("Unable to locate any EJB server(s)");
    }

    try {
      return new LocalNamingEnumeration(jndiRemote.getEjbList().elements(), false);
    }
    catch(RemoteException e) {
      NamingException ne = new NamingException("Failed to locate ejb at host " + ejbHost);
      ne.setRootCause(e);
      throw ne;
    }
  }

  public final NamingEnumeration listBindings(Name name) throws NamingException {
    return listBindings(name.toString());
  }

  /**
   * Same rules as list, but each enumerated element does a full lookup to build its Binding.
   */
  public final NamingEnumeration listBindings(String name) throws NamingException {
    if(name != null && ! name.equals("")) {
      throw new NamingException("Name must be empty");
    }

    if(jndiRemote == null) {
      throw new NamingException("Unable to locate EJB server");
    }
    
    try {
      return new LocalNamingEnumeration(jndiRemote.getEjbList().elements(), true);
    }
    catch(RemoteException e) {
      NamingException ne = new NamingException("Failed to locate ejb at host " + ejbHost);
      ne.setRootCause(e);
      throw ne;
    }
  }

  // sub-context support not implemented

  public void destroySubcontext(Name name) throws NamingException {
    throw new NamingException(subContextError);
  }

  public void destroySubcontext(String name) throws NamingException {
    throw new NamingException(subContextError);
  }

  public Context createSubcontext(Name name) throws NamingException {
    throw new NamingException(subContextError);
  }
  
  public Context createSubcontext(String name) throws NamingException {
    throw new NamingException(subContextError);
  }

  /**
   * No links exist in this context, so this is an ordinary lookup.
   */
  public Object lookupLink(Name name) throws NamingException {
    return lookup(name.toString());
  }

  public Object lookupLink(String name) throws NamingException {
    return lookup(name);
  }

  /**
   * The name argument is ignored; every name gets the same flat parser.
   */
  public NameParser getNameParser(Name name) throws NamingException {
    if(parser == null) parser = new LocalNameParser();
    return parser;
  }

  public NameParser getNameParser(String name) throws NamingException {
    if(parser == null) parser = new LocalNameParser();
    return parser;
  }

  /**
   * The prefix is cloned so the caller's Name stays unchanged. For prefix a and name b, the result
   * is a/b.
   */
  public Name composeName(Name name, Name prefix) throws NamingException {
    prefix = (Name) prefix.clone();
    prefix.addAll(name);
    return prefix;
  }

  /**
   * Both strings are parsed as composite names, so name a/b with prefix x gives x/a/b.
   */
  public String composeName(String name, String prefix) throws NamingException {
    Name npre = composeName(new CompositeName(name), new CompositeName(prefix));
    return npre.toString();
  }

  /**
   * Changes only the copied table; the server found in the constructor is not looked up again.
   */
  public Object addToEnvironment(String name, Object value) throws NamingException {
    return getEnvironment().put(name, value);
  }

  public Object removeFromEnvironment(String name) throws NamingException {
    return getEnvironment().remove(name);
  }

  public Hashtable getEnvironment() throws NamingException {
    if(env == null) env = new Hashtable();
    return env;
  }

  public String getNameInNamespace() throws NamingException {
    return "";			// local context with no name
  }

  public void close() throws NamingException {
    return;
  }

  /**
   * Flat syntax makes the whole string a single component, so slashes do not split it.
   */
  class LocalNameParser implements NameParser {
    Properties nameParserProps = new Properties();

    public LocalNameParser() {
      nameParserProps.put("jndi.syntax.direction", "flat");
    }

    public Name parse(String name) throws NamingException {
      return new CompoundName(name, nameParserProps);
    }
  }

  /**
   * Wraps the server's list of home names. getBinding chooses between Binding objects, each
   * needing a lookup, and NameClassPair objects.
   */
  class LocalNamingEnumeration implements NamingEnumeration {
    Enumeration elements;
    boolean getBinding;

    public LocalNamingEnumeration(Enumeration elements, boolean getBinding) {
      this.elements = elements;
      this.getBinding = getBinding;
    }

    /**
     * In binding mode, a lookup failure is thrown from here.
     */
    public Object next() throws NamingException {
      String ejbHomeName = (String) elements.nextElement();
      if(getBinding) {
        return new Binding(ejbHomeName, lookup(ejbHomeName));
      }
      return new NameClassPair(ejbHomeName, "javax.ejb.EJBHome");
    }

    public boolean hasMore() throws NamingException {
      return elements.hasMoreElements();
    }

    /**
     * Drains the remaining names so that hasMore returns false afterwards.
     */
    public void close() {
      while(elements.hasMoreElements()) elements.nextElement();
    }

    public boolean hasMoreElements() {
      return elements.hasMoreElements();
    }

    /**
     * This Enumeration method cannot throw checked exceptions. Any failure, including a failed
     * lookup or an exhausted list, therefore yields null for that element.
     */
    public Object nextElement() {
      try {
        return next();
      }
      catch(Exception e) {
        return null;
      }
    }

  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError so the lookup can sit inside an
   * expression.
   */
  static Class classForName(String name) {
    try {
			return Class.forName(name);
    } catch(ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
