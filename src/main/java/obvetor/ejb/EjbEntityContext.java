/*
 * An entity-bean context built on EjbObjectContext with false as the last constructor argument; it
 * gets the primary key by asking the wrapped object as an EJBObject.
 */
package obvetor.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.SessionSynchronization;

public class EjbEntityContext extends EjbObjectContext implements EntityContext {
  public EjbEntityContext(HomeObject room, EjbObjectBase bean, SessionSynchronization ss) {
    super(room, bean, ss, false);
  }
  
  public Object getPrimaryKey() throws IllegalStateException {
    try {
      return ((EJBObject)obj).getPrimaryKey();
    }
    catch (RemoteException rex) {
      // A RemoteException is rethrown as the unchecked IllegalStateException, the only exception
      // getPrimaryKey declares.
      throw new IllegalStateException(rex.toString());
    }
  }
}
