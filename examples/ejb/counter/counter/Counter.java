package counter;

// Remote interface for session bean "Counter"


import javax.ejb.*;
import java.rmi.*;

public interface Counter extends javax.ejb.EJBObject {
	int getCount() throws java.rmi.RemoteException;
	void setCount( int count ) throws java.rmi.RemoteException;
	// TBD:  Add any additional remote method interfaces
	//
	int increment() throws java.rmi.RemoteException;

}
