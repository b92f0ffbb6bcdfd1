package counter;

// Bean class for session bean "Counter"


import javax.ejb.*;
import javax.naming.*;
import java.rmi.*;

public class CounterBean implements javax.ejb.SessionBean {

	//Instance member variables.
	//
	public int count = 0;

	// Session context, can be used to obtain handles etc
	//

	javax.ejb.SessionContext ejbSessionContext = null;

	//Getter/setter methods
	//

	public int getCount() throws java.rmi.RemoteException
	{
		return count;
	}

	public void setCount( int count ) throws java.rmi.RemoteException
	{
		this.count = count;
	}

	// TBD:  Add implementations for any additional remote method interfaces
	//
	public int increment() throws java.rmi.RemoteException
	{
		return ++count;
	}

	// The default ejbCreate method.
	//

	public void ejbCreate( int count )
		throws javax.ejb.CreateException, java.rmi.RemoteException
	{
		this.count = count;
	}

	// TBD:  If any other ejbCreate's are added manually to the home interface, define them.
	//

	// Other methods required in a session bean
	//

	public void setSessionContext( javax.ejb.SessionContext ejbSessionContext )
		throws RemoteException
	{
		this.ejbSessionContext = ejbSessionContext;
	}

	public void unsetSessionContext()
		throws RemoteException
	{
		this.ejbSessionContext = null;
	}

	public void ejbRemove()
		throws java.rmi.RemoteException, javax.ejb.EJBException
	{
	// TBD:  Do any processing here when instance is being removed
	}

	public void ejbActivate()
		throws java.rmi.RemoteException
	{
	// TBD:  Restore any saved resources
	}

	public void ejbPassivate()
		throws java.rmi.RemoteException
	{
	// TBD:  Save any resources here before bean is passivated
	}


}
