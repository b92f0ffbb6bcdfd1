package obvetor.ejb.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Remote interface of an EJB name server. Other EJB servers register their homes here under
 * their "host:port", and ping it once a minute to see that it is still there.
 */
public interface EjbNaming extends Remote {
    public boolean ping() throws RemoteException;
    public void registerHome(String ejbName, String serverName) throws RemoteException;
    public void registerHomes(String serverName, Vector homeNames) throws RemoteException;
    public void unregisterAll(String serverName) throws RemoteException;
    public void unregisterHome(String ejbName, String serverName) throws RemoteException;
}
