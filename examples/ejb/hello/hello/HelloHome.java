package hello;

// Home interface for session bean "Hello"


import javax.ejb.*;
import java.rmi.*;
import java.util.*;

public interface HelloHome extends javax.ejb.EJBHome {
	Hello create() throws javax.ejb.CreateException, java.rmi.RemoteException;

}
