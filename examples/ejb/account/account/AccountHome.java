package account;

// Home interface for entity bean "Account"


import javax.ejb.*;
import java.rmi.*;
import java.util.*;

public interface AccountHome extends javax.ejb.EJBHome {
	Account create(
			int id,
			String owner,
			double balance
			) throws javax.ejb.CreateException, java.rmi.RemoteException;

	Account findByPrimaryKey( java.lang.Integer pkey ) throws javax.ejb.FinderException, java.rmi.RemoteException;


// TBD:  Return type of finder methods
//       may be changed to retrieve only one bean
//       Add any additional necessary finder methods.
//

	java.util.Collection findOwnerEquals( String owner ) throws javax.ejb.FinderException, java.rmi.RemoteException;

}
