package account;

// Remote interface for entity bean "Account"


import javax.ejb.*;
import java.rmi.*;

public interface Account extends javax.ejb.EJBObject {
	int getId() throws java.rmi.RemoteException;
	String getOwner() throws java.rmi.RemoteException;
	void setOwner( String owner ) throws java.rmi.RemoteException;
	double getBalance() throws java.rmi.RemoteException;
	void setBalance( double balance ) throws java.rmi.RemoteException;
	// TBD:  Add any additional remote method interfaces
	//

}
