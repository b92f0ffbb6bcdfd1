/*
 * Class loader that connects to a host, sends a lookup request and receives class bytecode from
 * the server. It defines those classes in itself and returns an instance of the received proxy
 * class bound to the connection's object streams. Every lookup overload connects the client to the
 * given address and then runs objectLookup, which replaces the stored streams. setCallback and
 * setAuthorization must be called before lookup, since their values are written into the request.
 */
package obvetor.dsap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;

public class Ion extends ClassLoader
{
	/**
	 * Service name passed on every connect call.
	 */
	static final String ionConnection = "blazix:ion";
	
	/**
	 * Parameter types the received proxy's public constructor must have, matching the argument
	 * array built in objectLookup. The cache fields are declared later without initializers, so
	 * the values assigned here during static initialization are kept.
	 */
	static Class[] remoteConstructorType =
	{
	    Ion.objectInputStreamClass == null ? (Ion.objectInputStreamClass = classForName("java.io.ObjectInputStream")) : Ion.objectInputStreamClass,
	    Ion.objectOutputStreamClass == null ? ( Ion.objectOutputStreamClass = classForName("java.io.ObjectOutputStream")) : Ion.objectOutputStreamClass,
	    Ion.ionBaseClass == null ? (Ion.ionBaseClass = classForName("obvetor.dsap.IonBase")) : Ion.ionBaseClass,
	    Ion.objectClass == null ? ( Ion.objectClass = classForName( "java.lang.Object" )) : Ion.objectClass
	};
	
	ObjectInputStream input;
	ObjectOutputStream output;
	
	Object callback = null;
	Class callbackIntf = null;
	String username = null;
	String pwd = null;
	Client client;
	
	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialized.
	 */
	protected Client newClient()
	{
		return new Client();
	}
	
	public Ion()
	{
		client = newClient();
	}
	
	public void setCallback( Object obj, Class intf )
	{
		callback = obj;
		callbackIntf = intf;
	}
	

	public void setAuthorization( String name, String password )
	{
		username = name;
		pwd = password;
	}
	
	public Object lookup( String host, Class intf ) throws IOException
	{
		client.connect( host, ionConnection );
		return objectLookup( null, intf );
	}

	public Object lookup( String host, String name )
		throws IOException
	{
		client.connect( host, ionConnection );
		return objectLookup( name, null );
	}

	public Object lookup( String host, String name, Class intf )
		throws IOException
	{
		client.connect( host, ionConnection );
		return objectLookup( name, intf);
	}

	public Object lookup( String host, int port, Class intf )
		throws IOException
	{
		client.connect( host, port, ionConnection );
		return objectLookup( null, intf );
	}

	public Object lookup( String host, int port, String name )
		throws IOException
	{
		client.connect( host, port, ionConnection );
		return objectLookup( name, null  );
	}

	public Object lookup(String host, int port, String name, Class intf) throws IOException
	{
		client.connect( host, port, ionConnection );
		return objectLookup( name, intf );
	}
	
	public Object lookup( InetAddress host, int port, Class intf )
		throws IOException
	{
		client.connect(  host, port, ionConnection );
		return objectLookup( null, intf );
	}

	public Object lookup( InetAddress host, int port, String name )
		throws IOException
	{
		client.connect(  host, port, ionConnection );
		return objectLookup( name, null );
	}

	public Object lookup( InetAddress host, int port, String name, Class intf )
		throws IOException
	{
		client.connect(  host, port, ionConnection );
		return objectLookup( name, intf );
	}

	/**
	 * null goes out as the empty string, so the two look the same on the wire.
	 */
	void writeString(  String s ) throws IOException
	{
		if ( s == null )
			output.writeUTF( "" );
		else
			output.writeUTF( s );
	}
	
	/**
	 * Reads an int length and then exactly that many bytes, blocking until all of them arrive.
	 */
	byte[] readByteArray() throws IOException
	{
		byte[] b = new byte[ input.readInt()];
		input.readFully( b );
		return b;
	}
	
	Object objectLookup( String name, Class intf ) throws IOException
	{
		output = new ObjectOutputStream( new BufferedOutputStream( client.getOutputStream() ));
		output.flush(); // So that remote is unblocked
		// ObjectInputStream's constructor blocks until the peer's stream header arrives, which is
		// why the output header is flushed first.
		input = new ObjectInputStream( new BufferedInputStream( client.getInputStream() ));

		// Request order is object name, interface name, callback interface name, user name, then
		// password, with each absent value sent as an empty string.
		writeString( name );
		if ( intf == null )
			output.writeUTF( "" );
		else
			output.writeUTF( intf.getName() );
		if ( callbackIntf == null )
			output.writeUTF( "" );
		else 
			output.writeUTF( callbackIntf.getName() );
		writeString( username );
		writeString( pwd );
		
		output.flush();
		
		// '0' signals an error, '2' means a server class follows as well
		byte errorStyle = input.readByte();
		if ( errorStyle == '0' )
		{
			String msg = input.readUTF();
			throw new IonException( msg );
		}
			
		// Any status other than '0' is followed by the interface bytecode and then the proxy
		// bytecode; only '2' adds the server class bytecode.
		byte[] intfByteCode = readByteArray();
		byte[] serializedClassByteCode = readByteArray();

		byte[] serverClassByteCode = null;

		if ( errorStyle == '2' )
			serverClassByteCode = readByteArray();
			
		// Define the received classes and build the proxy instance
		try
		{
			// The interface is defined first so the proxy class, which refers to it, can be
			// resolved through this loader. A null name lets defineClass take the name from the
			// bytecode. Defining a name this loader already holds fails, so a second lookup
			// returning the same classes ends in IonException.
			resolveClass( defineClass( null, intfByteCode, 0, intfByteCode.length ) );
			Class cls = defineClass( null, serializedClassByteCode, 0, serializedClassByteCode.length );
			resolveClass( cls );
			Constructor cnst = cls.getConstructor( remoteConstructorType );
			Object oServer = null;
			if ( errorStyle == '2' )
			{
				Class clsServer = defineClass( null, serverClassByteCode, 0, serverClassByteCode.length );
				// Requires a public no-argument constructor. Without a server class, null is
				// passed as the third constructor argument.
				oServer = clsServer.newInstance();
			}				
			Object retObj = cnst.newInstance(  new Object[] { input, output, oServer, callback } );
			return retObj;
		}
		catch ( Exception e )
		{
			// Failures in class definition, constructor lookup and instantiation all surface as
			// IonException.
			throw new IonException( e, "Error loading the necessary classes" );
		}
	}
	
	public void close()
	{
		client.close();
	}
	
	static Class objectInputStreamClass;
	static Class objectOutputStreamClass;
	static Class ionBaseClass;
	static Class objectClass;
	
	static Class classForName( String s )
	{
		try
		{
			return Class.forName( s );
		}
		catch ( ClassNotFoundException cnf )
		{
			throw new NoClassDefFoundError( cnf.getMessage() );
		}
	}

}
