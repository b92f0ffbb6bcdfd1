/*
 * Remote contract for keeping session bytes by ID with a generation and timeout, for removing
 * them, and for stopping the server.
 */
package obvetor.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for simple session backup storage
 */
public interface SessionStorage extends Remote {

    void put(String id, int generation, SessionBytes data, long timeout) throws RemoteException;
    SessionBytes get(String id, int generation) throws RemoteException;
    void delete(String id) throws RemoteException;
    void exitServer() throws RemoteException;
}
