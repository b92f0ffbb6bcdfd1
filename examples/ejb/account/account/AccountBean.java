package account;

// Bean class for entity bean "Account"


import javax.ejb.*;
import javax.naming.*;
import java.rmi.*;

public class AccountBean implements javax.ejb.EntityBean {

	//Instance member variables.
	//
	public int id = 0;
	public String owner = null;
	public double balance = 0.0F;

	// Entity context, can be used to obtain handles etc
	//

	javax.ejb.EntityContext ejbEntityContext = null;

	//Getter/setter methods
	//

	public int getId() throws java.rmi.RemoteException
	{
		return id;
	}

	public String getOwner() throws java.rmi.RemoteException
	{
		return owner;
	}

	public void setOwner( String owner ) throws java.rmi.RemoteException
	{
		this.owner = owner;
	}

	public double getBalance() throws java.rmi.RemoteException
	{
		return balance;
	}

	public void setBalance( double balance ) throws java.rmi.RemoteException
	{
		this.balance = balance;
	}

	// TBD:  Add implementations for any additional remote method interfaces
	//

	// The default ejbCreate method.
	//

	public java.lang.Integer ejbCreate( 
			int id,
			String owner,
			double balance
			)
		throws javax.ejb.CreateException, java.rmi.RemoteException
	{
		this.id = id;
		this.owner = owner;
		this.balance = balance;
		return null;
	}

	// TBD:  If any other ejbCreate's are added manually to the home interface, define them.
	//

	// Other methods required in an entity bean
	//

	public void setEntityContext( javax.ejb.EntityContext ejbEntityContext )
		throws RemoteException
	{
		this.ejbEntityContext = ejbEntityContext;
	}

	public void unsetEntityContext()
		throws RemoteException
	{
		this.ejbEntityContext = null;
	}

	public void ejbPostCreate(
			int id,
			String owner,
			double balance
			)
	{
	// TBD:  Do any post-instance-creation processing here
	}

	public void ejbRemove()
		throws java.rmi.RemoteException, javax.ejb.RemoveException
	{
	// TBD:  Do any processing here when instance is being removed
	}

	public void ejbActivate()
		throws java.rmi.RemoteException
	{
	// TBD:  Do any processing here when instance is activated
	}

	public void ejbPassivate()
		throws java.rmi.RemoteException
	{
	// TBD:  Do any processing here when instance is being passivated
	}

	public void ejbLoad()
		throws java.rmi.RemoteException
	{
	// TBD:  Load any data needed by instance
	//       in addition to the container-managed data.
	}

	public void ejbStore()
		throws java.rmi.RemoteException
	{
	// TBD:  Store any data used by instance
	//       in addition to the container-managed data.
	}

}
