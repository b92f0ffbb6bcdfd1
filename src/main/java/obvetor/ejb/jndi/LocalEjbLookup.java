package obvetor.ejb.jndi;

import obvetor.ejb.EjbTls;
import obvetor.ejb.server.EjbServer;
import obvetor.jndi.DelayedLookup;

import java.rmi.RemoteException;

import javax.ejb.EJBException;

/**
 * Put into a bean's naming map for each of its EJB references to a bean of the same server. The
 * home is looked up by its interface name only when the bean asks for it, with the credentials
 * of the bean's current caller.
 */
public class LocalEjbLookup implements DelayedLookup {
  EjbServer server;
  String homeInterfaceClass;

  public LocalEjbLookup(EjbServer server, String homeInterfaceClass) {
    this.server = server;
    this.homeInterfaceClass = homeInterfaceClass;
  }

  public Object lookup(String name) {
    try {
      return server.getLocalServerRef().getEjbHomeByClassName(homeInterfaceClass, EjbTls.getAuthString(), null);
    } catch (RemoteException e) {
      throw new EJBException(e);
    }
  }
}
