package counter;

// Home interface for session bean "Counter"


import javax.ejb.*;
import java.rmi.*;
import java.util.*;

public interface CounterHome extends javax.ejb.EJBHome {
	Counter create(int count ) throws javax.ejb.CreateException, java.rmi.RemoteException;

}
