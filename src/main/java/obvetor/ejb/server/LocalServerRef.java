/*
 * Remote interface for looking up an EJB home by application name, unique class name and object
 * id.
 */
package obvetor.ejb.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;

public interface LocalServerRef extends Remote {
    public EJBHome getEjbHomeByClassName(String applicationName, 
					 String uniqueClassName,
					 String objectId) 
	throws RemoteException;
}
