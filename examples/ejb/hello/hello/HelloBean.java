package hello;

// Bean class for session bean "Hello"


import javax.ejb.*;
import javax.naming.*;
import java.rmi.*;
import java.sql.*;
import javax.sql.DataSource;

public class HelloBean implements javax.ejb.SessionBean {

	//Instance member variables.
	//

	// Session context, can be used to obtain handles etc
	//

	javax.ejb.SessionContext ejbSessionContext = null;

	//Getter/setter methods
	//

	// TBD:  Add implementations for any additional remote method interfaces
	//

	// The greeting is the bean's env-entry
	public String greet( String name ) throws java.rmi.RemoteException
	{
		try {
			String greeting = (String) new InitialContext().lookup( "java:comp/env/greeting" );
			return greeting + ", " + name;
		} catch ( NamingException e ) {
			throw new EJBException( e );
		}
	}

	DataSource notes() throws NamingException
	{
		return (DataSource) new InitialContext().lookup( "java:comp/env/jdbc/ExampleDs" );
	}

	// Runs in the container's transaction: with fail the row is rolled back
	public void addNote( String text, boolean fail ) throws java.rmi.RemoteException
	{
		try {
			Connection c = notes().getConnection();
			try {
				PreparedStatement ps = c.prepareStatement( "INSERT INTO NOTES (TEXT) VALUES (?)" );
				try {
					ps.setString( 1, text );
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			} finally {
				c.close();
			}
		} catch ( Exception e ) {
			throw new EJBException( e );
		}
		if ( fail )
			ejbSessionContext.setRollbackOnly();
	}

	public int countNotes() throws java.rmi.RemoteException
	{
		try {
			Connection c = notes().getConnection();
			try {
				Statement s = c.createStatement();
				try {
					ResultSet rs = s.executeQuery( "SELECT COUNT(*) FROM NOTES" );
					rs.next();
					int n = rs.getInt( 1 );
					rs.close();
					return n;
				} finally {
					s.close();
				}
			} finally {
				c.close();
			}
		} catch ( Exception e ) {
			throw new EJBException( e );
		}
	}

	// The default ejbCreate method.
	//

	public void ejbCreate( )
		throws javax.ejb.CreateException, java.rmi.RemoteException
	{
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
