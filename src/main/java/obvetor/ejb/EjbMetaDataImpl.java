/*
 * A serializable holder for bean metadata: the home reference, the home and remote interface
 * classes, the primary key class and the session flags, all fixed at construction.
 */
package obvetor.ejb;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

public class EjbMetaDataImpl implements EJBMetaData, Serializable {
  EJBHome homeInterface;
  Class homeInterfaceClass;
  Class remoteInterfaceClass;
  Class primaryKeyClass;
  boolean bSession;
  boolean bStatelessSession;
  
  public EjbMetaDataImpl(EJBHome homeInterface, Class homeInterfaceClass, 
                         Class remoteInterfaceClass, Class primaryKeyClass,
                         boolean session, boolean statelessSession) {
    this.homeInterface = homeInterface;
    // a home object stays in the server: the client gets its exported wrapper
    if (homeInterface instanceof HomeObject)
      try {
        // getHomeCtx is called with null arguments; if it throws RemoteException, the original
        // home reference is kept.
        this.homeInterface = ((HomeObject) homeInterface).getHomeCtx(null, null);
      } catch (java.rmi.RemoteException e) {
      }
    this.homeInterfaceClass = homeInterfaceClass;
    this.remoteInterfaceClass = remoteInterfaceClass;
    this.primaryKeyClass = primaryKeyClass;
    bSession = session;
    // Stateless is recorded only for session beans, so an entity bean passed true still reports
    // false.
    bStatelessSession = session && statelessSession;
  }

  public EJBHome getEJBHome() {
    return homeInterface; 
  }
  
  public Class getHomeInterfaceClass() {
    return homeInterfaceClass;
  }
  
  public Class getRemoteInterfaceClass() {
    return remoteInterfaceClass;
  }
  
  public Class getPrimaryKeyClass() {
    // Session beans have no primary key, so asking for one throws an unchecked exception instead
    // of returning the stored class.
    if (bSession) throw new RuntimeException("Primary keys are not available in session beans");
    return primaryKeyClass;
  }
  
  public boolean isSession() { return bSession; }
  
  public boolean isStatelessSession() { return bStatelessSession; }
}
