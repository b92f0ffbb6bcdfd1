package obvetor.ejb.server;

import obvetor.ejb.client.EjbJndiRemote;

import java.rmi.RemoteException;

/**
 * Gives access to a server's JNDI reference, local server reference and host name.
 */
public interface ServerRemoteRef {
    public EjbJndiRemote getRemoteJndiRef() throws RemoteException;
    /**
     * Returns the remote reference to the server.
     */    
    public LocalServerRef getLocalServerRef() throws RemoteException;
    /**
     * Returns the host name of the server.
     */    
    public String getHostString();
}
