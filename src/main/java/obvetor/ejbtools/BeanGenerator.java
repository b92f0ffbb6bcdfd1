/*
 * Generates the Java source of the container's object class for a bean: a class that extends an
 * overridable base, implements the bean's remote interface, holds one bean instance and forwards
 * each remote call to it. The constructor takes the remote interface from the home generator's
 * methods. validateInterface must pass before generateInterface, which relies on a non-null
 * remoteClass. generateInterface writes the fields, the constructor, the EJBObject methods and
 * remove, then one forwarding method per remote method through genMethod. The gen* and name
 * methods are overridable hooks whose defaults emit session-bean code, while isIdentical also
 * handles an entity home.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Writes the container's object class of a bean: an exported EJBObject of the bean's remote
 * interface that holds one bean instance and passes each remote call on to it, inside the role
 * check and the transaction the method's attribute asks for.
 */
public class BeanGenerator extends EjbGenerator
{
	/**
	 * The home interface's generator: its methods give the remote interface, and its type tells
	 * stateless session and entity homes apart.
	 */
	EjbGenerator home;
	boolean checkCompiles;
	boolean lint;
	Class remoteClass;
	/**
	 * Set by the driver after construction, when transaction-type is "Bean"; read by txAttribute
	 * and written as a literal into the context constructor by genInit.
	 */
	boolean beanManagedTx = false;

	public BeanGenerator( Class classObj, File srcDir, EjbGenerator home, boolean checkCompiles, boolean lint )
	{
		super( classObj, srcDir );
		this.home = home;
		this.checkCompiles = checkCompiles;
		this.lint = lint;
		// The remote interface is what the home's create (or findByPrimaryKey) returns.
		for ( int i = 0; i < home.classMethods.length; i++ )
		{
			// When both create and findByPrimaryKey exist, or create is overloaded, the last match
			// in getMethods order wins; with neither, remoteClass stays null and validateInterface
			// reports it.
			String n = home.classMethods[i].getName();
			if ( n.equals( "create" ) || n.equals( "findByPrimaryKey" ) )
				remoteClass = home.classMethods[i].getReturnType();
		}
	}

	boolean isStateless()
	{
		// Only a session home can be stateless; any other home, an entity home included, gives
		// false.
		return home instanceof SessionHomeGenerator && ((SessionHomeGenerator) home).stateless;
	}

	/** The methods of the remote interface that are not EJBObject's. */
	Method[] remoteMethods()
	{
		Vector v = new Vector();
		// getMethods on an interface includes inherited interface methods, so EJBObject's own
		// methods come back too and are dropped below, since generateInterface writes those
		// itself.
		Method[] ms = remoteClass.getMethods();
		for ( int i = 0; i < ms.length; i++ )
			if ( ms[i].getDeclaringClass() != javax.ejb.EJBObject.class )
				v.addElement( ms[i] );
		Method[] r = new Method[v.size()];
		v.copyInto( r );
		return r;
	}

	public boolean validateInterface( PrintWriter err ) throws IOException
	{
		// Resets the valid flag and the error writer that validationError uses, so a generator can
		// be validated again.
		valid = true;
		this.err = err;

		if ( Modifier.isAbstract( classObj.getModifiers() ) )
			validationError( "Bean class must not be abstract" );
		try {
			// The generated constructor does new Bean(), which needs this public no-argument
			// constructor.
			classObj.getConstructor( new Class[0] );
		}
		catch ( NoSuchMethodException e ) {
			validationError( "Bean class needs a public constructor without arguments" );
		}
		if ( remoteClass == null || !javax.ejb.EJBObject.class.isAssignableFrom( remoteClass ) )
		{
			validationError( "The home's create must return the remote interface, an \"EJBObject\"" );
			// Returns early because remoteMethods would dereference a null remoteClass.
			return valid;
		}
		Method[] ms = remoteMethods();
		for ( int i = 0; i < ms.length; i++ )
			if ( findMatchingMethod( this, ms[i], ms[i].getName(), "No matching \"" + ms[i].getName() + "\" in bean-class for remote method \"" + ms[i].getName() ) != null )
				validateExceptions( ms[i].getName(), ms[i].getExceptionTypes(), java.rmi.RemoteException.class, null );
		return valid;
	}

	/**
	 * The TX_ constant of the method's trans-attribute; Required where none is given.
	 */
	String txAttribute( Method m )
	{
		if ( beanManagedTx )
			return "TX_REQUIRES_NEW";
		Vector v = AssemblyLocator.getAttributes( ejbName, "trans-attribute", "Remote", m );
		// When several attributes match the method, the last one returned is used, with
		// surrounding whitespace trimmed.
		String a = (v == null || v.size() == 0) ? "Required" : ((String) v.lastElement()).trim();
		String[][] names = { {"NotSupported", "TX_NOT_SUPPORTED"}, {"Required", "TX_REQUIRED"}, {"Supports", "TX_SUPPORTS"},
			{"RequiresNew", "TX_REQUIRES_NEW"}, {"Mandatory", "TX_MANDATORY"}, {"Never", "TX_NEVER"} };
		// Matching ignores case, so " requiresnew " becomes TX_REQUIRES_NEW; an unknown name falls
		// back to TX_REQUIRED, like a missing one.
		for ( int i = 0; i < names.length; i++ )
			if ( names[i][0].equalsIgnoreCase( a ) )
				return names[i][1];
		return "TX_REQUIRED";
	}

	String baseClass()
	{
		// Overridable: the superclass and home type written into the generated class declaration
		// and constructor.
		return "obvetor.ejb.EjbSessionObject";
	}

	String homeType()
	{
		return "obvetor.ejb.HomeObject";
	}

	/** The constructor's body after super(home). */
	void genInit( PrintWriter out )
	{
		out.println( "\t\t_ds_context = new obvetor.ejb.EjbSessionContext( home, this," );
		// Casting through Object lets the generated code compile even when the bean class is final
		// and does not implement SessionSynchronization; at run time the instanceof test decides.
		out.println( "\t\t\t_ds_bean instanceof javax.ejb.SessionSynchronization ? (javax.ejb.SessionSynchronization) (Object) _ds_bean : null, " + beanManagedTx + " );" );
		HomeGenerator.genExport( out, "\t\t" );
		out.println( "\t\t_ds_bean.setSessionContext( _ds_context );" );
	}

	/** Before and after each remote call. */
	void genAttach( PrintWriter out, Method m )
	{
		// The attribute is resolved at generation time and written as a constant into the
		// generated call.
		out.println( "\t\t_ds_context.attachInstance( this, " + txAttribute( m ) + " );" );
	}

	void genDetach( PrintWriter out )
	{
		out.println( "\t\t\t_ds_context.detachInstance();" );
	}

	String contextName()
	{
		return "_ds_context";
	}

	/** The remove of a stateful bean; a stateless one is shared and stays. */
	void genRemove( PrintWriter out )
	{
		out.println( "\tpublic void remove() throws java.rmi.RemoteException, javax.ejb.RemoveException" );
		out.println( "\t{" );
		// The emitted body is chosen at generation time; for a stateless bean remove() is left
		// empty.
		if ( !isStateless() )
			out.println( "\t\t_ds_remove( true );" );
		out.println( "\t}" );
		out.println();
		out.println( "\tprotected void _ds_remove( boolean unregisterTimeouts )" );
		out.println( "\t{" );
		// the one instance of a stateless home stays for its later creates
		out.println( "\t\tif ( _ds_removed || " + isStateless() + " )" );
		out.println( "\t\t\treturn;" );
		// The flag is set before ejbRemove, so a second call, including one made from inside
		// ejbRemove, returns at once.
		out.println( "\t\t_ds_removed = true;" );
		out.println( "\t\ttry {" );
		out.println( "\t\t\t_ds_bean.ejbRemove();" );
		out.println( "\t\t}" );
		// An exception from ejbRemove is only printed, so the context removal, reference cleanup
		// and unexport below still run.
		out.println( "\t\tcatch ( Exception e ) {" );
		out.println( "\t\t\te.printStackTrace();" );
		out.println( "\t\t}" );
		out.println( "\t\t_ds_context.remove();" );
		out.println( "\t\t_ds_removeRefs( unregisterTimeouts );" );
		genUnexport( out );
		out.println( "\t}" );
	}

	/**
	 * Static because it only writes text; the emitted this is the generated object. The generated
	 * code picks the protocol at run time from EjbServer.isProtoJrmp and swallows unexport
	 * failures.
	 */
	static void genUnexport( PrintWriter out )
	{
		out.println( "\t\ttry {" );
		out.println( "\t\t\tif ( obvetor.ejb.server.EjbServer.isProtoJrmp )" );
		out.println( "\t\t\t\tjava.rmi.server.UnicastRemoteObject.unexportObject( this, true );" );
		out.println( "\t\t\telse" );
		out.println( "\t\t\t\tjavax.rmi.PortableRemoteObject.unexportObject( this );" );
		out.println( "\t\t}" );
		out.println( "\t\tcatch ( Exception e ) {" );
		out.println( "\t\t}" );
	}

	/** Entity objects add their key and persistence hooks here. */
	void genExtra( PrintWriter out ) throws IOException
	{
	}

	/** Entity objects load before and store after each call. */
	void genBefore( PrintWriter out )
	{
	}

	void genAfter( PrintWriter out, Method m )
	{
	}

	public void generateInterface() throws IOException
	{
		String name = getImplName();
		PrintWriter out = startFile( name );

		// Requires a successful validateInterface, because remoteClass must be set here.
		out.println( "public class " + name + " extends " + baseClass() + " implements " + usableClassName( remoteClass ) );
		out.println( "{" );
		out.println( "\t" + className + " _ds_bean;" );
		out.println( "\t" + homeType() + " _ds_home;" );
		// _ds_auth and _ds_txctx are set by _ds_getBeanCtx and read by every forwarding method, so
		// they hold the values from the last _ds_getBeanCtx call on this object.
		out.println( "\tString _ds_auth = null;" );
		out.println( "\tString _ds_txctx = null;" );
		out.println( "\tboolean _ds_removed = false;" );
		out.println();

		out.println( "\tpublic " + name + "( " + homeType() + " home ) throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.println( "\t\tsuper( home );" );
		out.println( "\t\t_ds_home = home;" );
		// The bean is created per object, after super(home) and _ds_home, and before genInit gives
		// it its context.
		out.println( "\t\t_ds_bean = new " + className + "();" );
		genInit( out );
		out.println( "\t}" );
		out.println();

		out.println( "\tpublic " + className + " _ds_getBean()" );
		out.println( "\t{" );
		out.println( "\t\treturn _ds_bean;" );
		out.println( "\t}" );
		out.println();

		out.println( "\tpublic Object _ds_getBeanCtx( String auth, String ctx ) throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.println( "\t\t_ds_auth = auth;" );
		out.println( "\t\t_ds_txctx = ctx;" );
		out.println( "\t\treturn this;" );
		out.println( "\t}" );
		out.println();

		out.println( "\tpublic javax.ejb.EJBHome getEJBHome() throws java.rmi.RemoteException" );
		out.println( "\t{" );
		// The home is fetched with this object's stored auth and no transaction context.
		out.println( "\t\treturn _ds_home.getHomeCtx( _ds_auth, null );" );
		out.println( "\t}" );
		out.println();

		out.println( "\tpublic javax.ejb.Handle getHandle() throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.println( "\t\treturn _ds_home.makeHandle( this );" );
		out.println( "\t}" );
		out.println();

		out.println( "\tpublic boolean isIdentical( javax.ejb.EJBObject o ) throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.println( "\t\tif ( o == null )" );
		out.println( "\t\t\treturn false;" );
		// an entity is the one with the same home and an equal primary key, a session the same object
		boolean entity = home instanceof EntityHomeGenerator;
		// For an entity the stub is made from the home, for a session from this object itself; the
		// stub is what a remote client holding o would compare against.
		String self = entity ? "_ds_home.getHomeCtx( null, null )" : "this";
		out.println( "\t\tjava.rmi.Remote stub = obvetor.ejb.server.EjbServer.isProtoJrmp ? java.rmi.server.RemoteObject.toStub( " + self + " ) : javax.rmi.PortableRemoteObject.toStub( " + self + " );" );
		if ( entity )
			out.println( "\t\treturn stub.equals( o.getEJBHome().getEJBMetaData().getEJBHome() ) && getPrimaryKey().equals( o.getPrimaryKey() );" );
		else
			out.println( "\t\treturn o == this || stub.equals( o ) || o.equals( stub );" );
		out.println( "\t}" );
		out.println();

		genRemove( out );
		genExtra( out );

		// Forwarding methods come last, in the order remoteMethods returns them.
		Method[] ms = remoteMethods();
		for ( int i = 0; i < ms.length; i++ )
			genMethod( out, ms[i] );

		out.println( "}" );
		out.close();
	}

	void genMethod( PrintWriter out, Method m ) throws IOException
	{
		Method bm;
		try {
			// The bean method supplies the exception types that the catch blocks below name;
			// validation already required it, so a miss here aborts generation with an
			// IOException.
			bm = classObj.getMethod( m.getName(), m.getParameterTypes() );
		}
		catch ( NoSuchMethodException e ) {
			throw new IOException( e.toString() );
		}
		Class ret = m.getReturnType();

		out.println();
		out.print( "\tpublic " + usableClassName( ret ) + " " + m.getName() + HomeGenerator.params( m ) + " throws " );
		genExceptions( out, m.getExceptionTypes() );
		out.println();
		out.println( "\t{" );
		out.println( "\t\t_ds_referenced();" );
		out.println( "\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_home._ds_env );" );
		out.println( "\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_txctx );" );

		Vector roles = AssemblyLocator.getAttributes( ejbName, "role", "Remote", m );
		if ( roles != null && roles.size() > 0 )
		{
			out.print( "\t\tif ( " );
			for ( int r = 0; r < roles.size(); r++ )
				out.print( (r > 0 ? " && " : "") + "_ds_notInRole( " + quote( (String) roles.elementAt( r ) ) + " )" );
			out.println( " ) {" );
			// The try below has not been entered yet, so its finally cannot reset the thread
			// context; this line does it before the throw.
			out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
			out.println( "\t\t\tthrow new java.rmi.AccessException( \"Access to method \\\"" + m.getName() + "\\\" of EJB \\\"\" + _ds_home._ds_ejbName + \"\\\" is denied\" );" );
			out.println( "\t\t}" );
		}
		// Attach is emitted before the try, so the detach in the finally runs only when attach
		// succeeded.
		genAttach( out, m );
		out.println( "\t\ttry {" );
		genBefore( out );
		out.print( "\t\t\t" );
		// A void method gets no _ds_ret variable and no return statement.
		if ( ret != void.class )
			out.print( usableClassName( ret ) + " _ds_ret = " );
		out.println( "_ds_bean." + m.getName() + HomeGenerator.args( m ) + ";" );
		genAfter( out, m );
		if ( ret != void.class )
			out.println( "\t\t\treturn _ds_ret;" );
		out.println( "\t\t}" );

		// System exceptions mark the transaction for rollback; application exceptions do not.
		out.println( "\t\tcatch ( RuntimeException e ) {" );
		out.println( "\t\t\t" + contextName() + "._ds_exceptionHandler( e );" );
		out.println( "\t\t\tthrow new java.rmi.RemoteException( e.toString(), e );" );
		out.println( "\t\t}" );
		out.println( "\t\tcatch ( Error e ) {" );
		out.println( "\t\t\t" + contextName() + "._ds_exceptionHandler( e );" );
		out.println( "\t\t\tthrow new java.rmi.RemoteException( e.toString(), e );" );
		out.println( "\t\t}" );
		// Only checked exceptions declared by the bean method get their own catch; unchecked ones
		// are already covered by the two catches above.
		Class[] exc = bm.getExceptionTypes();
		Vector order = new Vector();
		for ( int i = 0; i < exc.length; i++ )
		{
			if ( RuntimeException.class.isAssignableFrom( exc[i] ) || Error.class.isAssignableFrom( exc[i] ) )
				continue;
			// subclasses are caught before their superclasses
			int at = order.size();
			// Each new type goes before the first listed supertype, otherwise at the end, because
			// javac rejects a catch of a subclass after its superclass: throws Exception,
			// IOException gives [Exception], then [IOException, Exception].
			for ( int j = 0; j < order.size(); j++ )
				if ( ((Class) order.elementAt( j )).isAssignableFrom( exc[i] ) )
				{
					at = j;
					break;
				}
			order.insertElementAt( exc[i], at );
		}
		for ( int i = 0; i < order.size(); i++ )
		{
			Class e = (Class) order.elementAt( i );
			// Both handlers run before the original exception is rethrown unchanged.
			boolean system = java.rmi.RemoteException.class.isAssignableFrom( e );
			out.println( "\t\tcatch ( " + usableClassName( e ) + " e ) {" );
			out.println( "\t\t\t" + contextName() + (system ? "._ds_exceptionHandler( e );" : "._ds_appExceptionHandler( e );") );
			out.println( "\t\t\tthrow e;" );
			out.println( "\t\t}" );
		}
		out.println( "\t\tfinally {" );
		// Detach and the thread-context reset run on every exit path, whether a return or any
		// exception.
		genDetach( out );
		out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
		out.println( "\t\t}" );
		out.println( "\t}" );
	}

	/** The object class is itself exported, so there is no wrapper. */
	public void generateWrapper() throws IOException
	{
	}
}
