/*
 * Base class for home generators. It builds parameter and argument lists with matching _ds_arg_N
 * names, and it writes the remote wrapper class of a home. The wrapper stores an auth string, a
 * context string and the home's number, exports itself, and forwards each home method to the home
 * found by that number. The caller's context is set on the thread only for the length of each
 * call.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * Base of the home generators: writes the home's remote wrapper, the exported object a client
 * holds. Each call sets the caller's context on the thread, finds the home by its number and
 * calls it.
 */
public abstract class HomeGenerator extends EjbGenerator
{
	public HomeGenerator( Class classObj, File srcDir )
	{
		super( classObj, srcDir );
	}

	static void genExport( PrintWriter out, String indent )
	{
		// The export protocol is chosen when the generated code runs, by the server's isProtoJrmp
		// flag; port 0 lets JRMP pick any free port.
		out.println( indent + "if ( obvetor.ejb.server.EjbServer.isProtoJrmp )" );
		out.println( indent + "\tjava.rmi.server.UnicastRemoteObject.exportObject( this, 0 );" );
		out.println( indent + "else" );
		out.println( indent + "\tjavax.rmi.PortableRemoteObject.exportObject( this );" );
	}

	/**
	 * The parameter list "(T _ds_arg_0, ...)" of m.
	 */
	static String params( Method m )
	{
		// Example: two parameters yield (T0 _ds_arg_0, T1 _ds_arg_1), with each T the usable type
		// name, and no parameters yield (); args gives the matching names, so a generated body can
		// pass its own parameters straight on.
		Class[] types = m.getParameterTypes();
		StringBuffer sb = new StringBuffer( "(" );
		for ( int a = 0; a < types.length; a++ )
			sb.append( a > 0 ? ", " : "" ).append( usableClassName( types[a] ) ).append( " _ds_arg_" ).append( a );
		return sb.append( ")" ).toString();
	}

	/**
	 * The argument list "(_ds_arg_0, ...)" of m.
	 */
	static String args( Method m )
	{
		StringBuffer sb = new StringBuffer( "(" );
		for ( int a = 0; a < m.getParameterTypes().length; a++ )
			sb.append( a > 0 ? ", " : "" ).append( "_ds_arg_" ).append( a );
		return sb.append( ")" ).toString();
	}

	/**
	 * Writes the wrapper class but its closing brace; the caller adds what it needs and closes it.
	 */
	PrintWriter startHomeWrapper( boolean isEntity, EjbGenerator remote ) throws IOException
	{
		// The caller must print the closing brace and close the returned writer.
		String name = getWrapperName();
		PrintWriter out = startFile( name );


		out.println( "/** Remote wrapper of the " + (isEntity ? "entity" : "session") + " home " + className + ", for " + remote.className + " */" );
		out.println( "public class " + name + " implements " + className );
		out.println( "{" );
		out.println( "\tString auth;" );
		out.println( "\tString ctx;" );
		out.println( "\tint refnum;" );
		out.println( "\tstatic " + name + " nullInstance = null;" );
		out.println();

		out.println( "\tpublic " + name + "( String auth, String ctx, int refnum ) throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.println( "\t\tthis.auth = auth;" );
		out.println( "\t\tthis.ctx = ctx;" );
		out.println( "\t\tthis.refnum = refnum;" );
		genExport( out, "\t\t" );
		out.println( "\t}" );
		out.println();

		out.println( "\tpublic static synchronized " + name + " getNullInstance( int refnum ) throws java.rmi.RemoteException" );
		out.println( "\t{" );
		// Only one null-context wrapper is cached per class; asking for a different home number
		// replaces it with a newly exported one.
		out.println( "\t\tif ( nullInstance == null || nullInstance.refnum != refnum )" );
		out.println( "\t\t\tnullInstance = new " + name + "( null, null, refnum );" );
		out.println( "\t\treturn nullInstance;" );
		out.println( "\t}" );

		for ( int i = 0; i < classMethods.length; i++ )
		{
			Method m = classMethods[i];
			Class ret = m.getReturnType();

			out.println();
			out.print( "\tpublic " + usableClassName( ret ) + " " + m.getName() + params( m ) + " throws " );
			genExceptions( out, m.getExceptionTypes() );
			out.println();
			out.println( "\t{" );
			// The context is set before the lookup and cleared in finally, so it is reset even
			// when the home method throws; void methods omit return.
			out.println( "\t\tobvetor.ejb.client.Misc.initThreadCtx( auth, ctx );" );
			out.println( "\t\ttry {" );
			out.println( "\t\t\t" + (ret == void.class ? "" : "return ") + "((" + className
				+ ") obvetor.ejb.client.Misc.lookupHome( refnum ))." + m.getName() + args( m ) + ";" );
			out.println( "\t\t}" );
			out.println( "\t\tfinally {" );
			out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
			out.println( "\t\t}" );
			out.println( "\t}" );
		}

		return out;
	}
}
