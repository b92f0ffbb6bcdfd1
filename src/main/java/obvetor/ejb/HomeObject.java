/*
 * Base class for server-side home objects. It issues and tracks session bean handles, and it
 * resolves a bean's declared EJB and resource references into the bean's own environment table.
 * makeHandle stores each session bean in handleTable under a generated key. locateObject, remove
 * and removeBeanHandle later find or drop the bean by the key carried in an EjbHandle. Entity
 * lookups go through locateByKey, which here only throws. setServer must run before makeHandle or
 * getHomeHandle because both read server and jndiName.
 */
package obvetor.ejb;

import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.jndi.LocalEjbLookup;
import obvetor.ejb.server.EjbServer;

import java.io.PrintStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public abstract class HomeObject {
  /**
   * Both flags are fixed at construction. isSession picks the handle-table path in locateObject
   * and makeHandle; isStateless is only copied into new bean handles.
   */
  boolean isSession, isStateless;
  /**
   * Maps handle keys to session bean objects. It stays null until the first bean is registered, so
   * every reader checks for null first.
   */
  Hashtable handleTable = null;
  /**
   * Starts at 1 and grows by one per handle, which keeps keys distinct even when two handles are
   * made in the same millisecond.
   */
  int keySeq = 1;
  protected EjbServer server = null;
  protected String jndiName = null;
  EjbHandle homeHandle = null;
  /**
   * The bean's environment entries, keyed by reference name. setEjbs fills it with LocalEjbLookup
   * objects and setResources with the resource objects themselves.
   */
  public Hashtable _ds_env = new Hashtable();
  public String _ds_ejbName = null;

  /**
   * Each row is read as name, home, remote class name and bean type, in that order. May be null,
   * in which case setEnvironment skips EJB references.
   */
  protected String[][] requiredEjbRefs = null;
  /**
   * Each row is read as JNDI name, then the name of the class the resource must be an instance of.
   * May be null.
   */
  protected String[][] requiredResRefs = null;
  int refnum;

  /**
   * Each element loads its class on first use and caches it in the matching static field. Those
   * fields have no initializers, so their later declaration does not reset the cached values.
   */
  static final Class[] stubLoaderArgs = {
    HomeObject.ejbJndiRemoteClass != null ? HomeObject.ejbJndiRemoteClass : (HomeObject.ejbJndiRemoteClass = classForName("obvetor.ejb.client.EjbJndiRemote")),
    HomeObject.stringClass != null ? HomeObject.stringClass : (HomeObject.stringClass = classForName("java.lang.String"))
  };
  static Class ejbJndiRemoteClass, stringClass, classNotFoundExceptionClass;

  protected HomeObject(boolean isSession, boolean isStateless) throws RemoteException {
    this.isSession = isSession;
    this.isStateless = isStateless;
  }

  public void setRefnum(int refnum) {
    this.refnum = refnum;
  }

  public int getRefnum() {
    return refnum;
  }

  /**
   * Synchronized so two threads cannot get the same number; it returns the current value and then
   * increments.
   */
  protected synchronized int getKeySeq() {
    return keySeq++;
  }

  /**
   * Creates the table with a double-checked lock, and the put relies on Hashtable's own locking. A
   * second bean stored under the same key replaces the first.
   */
  protected void addBeanHandle(String key, Object o) {
    if(handleTable == null) {
      synchronized(this) {
        if(handleTable == null) {
          handleTable = new Hashtable();
        }
      }
    }

    handleTable.put(key, o);
  }

  public abstract EJBHome getHomeCtx(String jndiName, String ejbName) throws RemoteException;

  // Removes information relating to the passed handle key ONLY-
  // leaves the handle and bean itself untouched.
  public void removeBeanHandle(EjbHandle handle) {
    if(handle == null || handleTable == null) return;
    handleTable.remove(handle.getKey());
  }

  // A FinderException should be thrown if the primary key
  // does not exist in the entity bean table.

  protected EJBObject locateByKey(String key) throws RemoteException, FinderException {
    throw new RemoteException("Entity handles are not yet supported");
  }

  /**
   * For session homes, a missing table or entry gives NoSuchObjectException. For entity homes the
   * key goes to locateByKey, and a FinderException becomes the unchecked EJBException. A handle
   * whose session flag differs from this home's fails before either path.
   */
  public Object locateObject(EjbHandle handle) throws RemoteException {
    if(handle.isSessionBean() != isSession)
      throw new RemoteException("Home/bean type mismatch");

    if(isSession) {
      Object bean = null;
      if(handleTable != null) bean = handleTable.get(handle.getKey());
      if(bean == null) throw new NoSuchObjectException("Session bean was not found");
      return bean;
    }
    else {
      try {
        return locateByKey(handle.getKey());
      }
      catch(FinderException e) {
        throw new EJBException("Entity bean not found");
      }
    }
  }

  public void setServer(EjbServer server, String jndiName) {
    this.server = server;
    this.jndiName = jndiName;
  }

  /**
   * Key example: at clock 1700 ms with sequence 3, the key is _DS_SESSION.1700.3. The bean is
   * registered before the handle is built, so the handle resolves at once.
   */
  public EjbHandle makeHandle(EjbObjectBase bean) throws RemoteException {
    if(isSession) {
      String key = "_DS_SESSION." + String.valueOf(System.currentTimeMillis()) +  "." + getKeySeq();
      addBeanHandle(key, bean);
      return new EjbHandle(EjbServer.isProtoJrmp, false, true, isStateless, server.getHostString(), jndiName, key);
    }
    else { // ENTITY CURRENTLY NOT SUPPORTED!!!
      throw new RemoteException("Entity handles not yet supported");
    }
  }

  /**
   * The bean is found through locateObject, so the same mismatch and not-found errors apply. It is
   * then removed through its own EJBObject remove, and its table entry is left in place.
   */
  public void remove(Handle handle) throws RemoteException, RemoveException {
    if(! (handle instanceof EjbHandle)) {
      throw new RemoteException("Incompatible handle");
    }

    Object bean = locateObject((EjbHandle)handle);
    if(bean == null) {
      throw new RemoteException("Object not found");
    }

    ((EJBObject)bean).remove();
  }

  /**
   * Always refuses, whatever the key.
   */
  public void remove(Object primaryKey) throws RemoteException, RemoveException {
    throw new RemoveException("Session beans cannot be removed using primary key");
  }

  /**
   * Built once and cached. Unlike bean handles, it has an empty key and different flags.
   */
  public HomeHandle getHomeHandle() throws RemoteException {
    if(homeHandle == null) {
      synchronized(this) {
        if(homeHandle == null) {
          homeHandle = new EjbHandle(EjbServer.isProtoJrmp, true, false, false, server.getHostString(), jndiName, "");
        }
      }
    }

    return homeHandle;
  }


  public abstract Class getRemoteClass();

  /**
   * Compared without regard to case against the declared type in setEjbs of a referring bean.
   */
  public String getBeanType() {
    return "Session";
  }
  
  /**
   * Checks each reference in order: remote class name (ignoring case), bean type, then a free name
   * in _ds_env. A failing check logs to ps and skips that reference. Any exception also makes the
   * result false. In every case the loop goes on to the next reference.
   */
  boolean setEjbs(Hashtable ejbHomes, PrintStream ps) {
    boolean b = true;
    
    Object o = null;
    EjbJarLoader loader = null;
    try {
      loader = (EjbJarLoader) getClass().getClassLoader();
    } catch(Exception e) {
    }

    for(int i=0; i<requiredEjbRefs.length; i++) {
      String[] es = requiredEjbRefs[i];
      String name = es[0];
      String home = es[1];
      String remote = es[2];
      String type = es[3];
      
      try {
        // A home missing from ejbHomes gives null here, and the resulting NullPointerException
        // lands in the last catch.
        HomeObject  hoi = ((HomeObject) ejbHomes.get(home));
        String realRemote = hoi.getRemoteClass().getName();
        
        if(! realRemote.equalsIgnoreCase(remote)) {
          ps.println("Error: Expected remote class for Ejb-home \"" + home + "\" is \"" + remote + "\" actual \"" + realRemote + "\"");
          b = false;
          continue;
        }
        if(! hoi.getBeanType().equalsIgnoreCase(type)) {
          ps.println("Error: Expected bean-type Ejb-home \"" + home + "\" is \"" + type + "\" actual \"" + hoi.getBeanType() + "\"");
          b = false;
          continue;
        }
        if(_ds_env.get(name) != null) {
          ps.println("Error: JNDI name collision for \"" + name + "\"");
          b = false;
          continue;
        }

        // The result is discarded. A RemoteException here goes to the catch below, and the
        // reference is not stored.
        server.getLocalServerRef();
        try {
          // If the home class cannot be loaded here, the result becomes false, but the
          // LocalEjbLookup is still stored.
          Class.forName(home);
        } catch(Exception e) {
          b = false;
          
          ps.println("Class \"" + home + "\" not found, should be on CLASSPATH for linked EJB references");
        }
        _ds_env.put(name, new LocalEjbLookup(server, home));
      } catch(RemoteException e) {
        ps.println("Error referencing EJB home \"" + home + "\": " + e.toString());
        // Adds a class path hint only when the remote cause's class is exactly
        // ClassNotFoundException.
        if(e.detail.getClass() == (classNotFoundExceptionClass != null ? classNotFoundExceptionClass : (classNotFoundExceptionClass = classForName("java.lang.ClassNotFoundException")))) {
          ps.println("** The JAR files for all internally referenced EJBs must be on server classpath **");
        }
        b = false;
      } catch(ClassCastException e) {
          e.printStackTrace();
        b = false;
      } catch(Exception e) {
          e.printStackTrace();
        b = false;
      }
    }

    return b;
  }

  /**
   * A resource must exist under its JNDI name and be an instance of the named class; only then is
   * it copied into _ds_env. Each failure is logged to ps and makes the result false without
   * stopping the loop.
   */
  boolean setResources(Hashtable resources, PrintStream ps) {
    boolean b = true;

    for(int i=0; i<requiredResRefs.length; i++) {
      String[] es = requiredResRefs[i];
      String er = es[0];
      String name = es[1];
      String rtype = es[2];
      
      Object o = resources.get(er);
      if(o == null) {
        ps.println("Expected resource \"" + er + "\" of type \"" + name + "\" not found");
        b = false;
      }
      else {
        try {
          if(! Class.forName(name).isAssignableFrom(o.getClass())) {
            ps.println("Resource at JNDI name \"" + er + "\" is not of expected class \"" + name  + "\"");
            b = false;
          }
          else
            _ds_env.put(er, o);
        } catch(ClassNotFoundException e) {
          ps.println("Resource class \"" + name + "\" not found");
          b = false;
        }
      }
    }
    
    return b;
  }

  // returns true if ok
  public boolean setEnvironment(Hashtable ejbHomes, Hashtable resources, PrintStream ps) {
    boolean b = true;
    if(requiredEjbRefs != null && requiredEjbRefs.length > 0) {
      System.out.println("Resolving inter-EjbServer EJB references for EJB \"" + jndiName + "\"");
      if(! setEjbs(ejbHomes, ps)) b = false;
    }

    if(requiredResRefs != null && requiredResRefs.length > 0) {
      System.out.println("Resolving resource references for EJB \"" + jndiName + "\"");
      if(! setResources(resources, ps)) b = false;
    }

    return b;
  }


  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so the call can sit inside
   * field initializers and expressions.
   */
  static Class classForName(String name) {
 	  try {
			return Class.forName(name);
    } catch(ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
