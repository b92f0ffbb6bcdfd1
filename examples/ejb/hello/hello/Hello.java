package hello;

// Remote interface for session bean "Hello"


import javax.ejb.*;
import java.rmi.*;

public interface Hello extends javax.ejb.EJBObject {
	// TBD:  Add any additional remote method interfaces
	//
	String greet( String name ) throws java.rmi.RemoteException;
	void addNote( String text, boolean fail ) throws java.rmi.RemoteException;
	int countNotes() throws java.rmi.RemoteException;

}
