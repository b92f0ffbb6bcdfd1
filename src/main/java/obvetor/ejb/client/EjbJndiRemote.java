/*
 * Remote interface for fetching bean homes and classes, listing beans, and reporting a failed
 * server; every method may throw RemoteException.
 */
package obvetor.ejb.client;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface EjbJndiRemote extends Remote
{
        Object getEjbHome(String homeJndiName, String serverHostPort, String subjectName) throws RemoteException;
        public String getEjbClass(String beanUrl) throws RemoteException;

        public Vector getEjbList() throws RemoteException;
        public void serverFailed(String server, String sessionId) throws RemoteException;
}
