/*
 * Remote service that turns an EjbHandle plus credentials into a bean object or home; EjbHandle
 * calls the overloads with a session id, always passing null, while the overloads without one take
 * only handle and credentials.
 */
package obvetor.ejb.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

public interface EjbLocator extends Remote
{
        public EJBObject locateEJBObject(EjbHandle handle, 
                        String subject, String password, String sessionId) throws RemoteException;

        public EJBHome locateEJBHome(EjbHandle handle, 
                        String subject, String password, String sessionId) throws RemoteException;

        public EJBObject locateEJBObject(EjbHandle handle, 
                        String subject, String password) throws RemoteException;

        public EJBHome locateEJBHome(EjbHandle handle, 
                        String subject, String password) throws RemoteException;
}
