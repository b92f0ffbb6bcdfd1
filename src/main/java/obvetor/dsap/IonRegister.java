/*
 * Command-line tool that, for each interface name given, generates Java source for a client proxy
 * class and a server dispatcher class. It compiles both with javac into the configured ionDir and
 * stores their class bytes in IonRegistry.dat, keyed by interface name. main calls initialize
 * first, which sets dir, and registerInterface relies on makeNames setting the name fields before
 * buildClient and buildServer write source. The proxy sends each call under the method's toString
 * signature and the dispatcher matches that same string. The generated .java files are removed
 * afterwards, and the .class files too once compilation succeeded.
 */
package obvetor.dsap;

import obvetor.server.utils.DefaultConnect;
import obvetor.server.utils.ServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A class to build the client/server wrapper classes for interfaces.
 */
public class IonRegister
{
	/**
	 * Output directory for generated sources, compiled classes and the registry files; set by
	 * initialize.
	 */
	File dir;
	/**
	 * These names are recomputed by makeNames for each interface and read by the build methods and
	 * registerInterface.
	 */
	String interfaceName;
	String classBaseName;
	String clientName;
	String serverName;

	/**
	 * Registers one interface. Non-interfaces and interfaces with unsendable types are reported
	 * and skipped, and failures after source generation are printed rather than thrown.
	 */
	void registerInterface( String ifaceName )
		throws IOException, ClassNotFoundException
	{
		Class iface = Class.forName( ifaceName );
		if ( !iface.isInterface() )
		{
			System
				.out
				.println( "\t\"" + iface.getName() + "\" is not an interface" );
			return;
		}

		// For an interface, getMethods also returns methods inherited from superinterfaces, so
		// those are wrapped too.
		Method[] m = iface.getMethods();
		if ( !validateMethods( m ) )
			return;

		makeNames( iface );

		File clientJava = null, serverJava = null;
		File clientClass = null, serverClass = null;

		clientJava = buildClient( iface, m );
		serverJava = buildServer( iface, m );

		// Runs javac with -d dir and this JVM's class path, so the generated sources can resolve
		// the interface and IonBase.
		String[] s = new String[7];
		s[0] = "javac";
		s[1] = "-d";
		s[2] = dir.getAbsolutePath();
		s[3] = "-classpath";
		s[4] = System.getProperty( "java.class.path" );
		s[5] = clientJava.getAbsolutePath();
		s[6] = serverJava.getAbsolutePath();
		StringBuffer errorBuffer = new StringBuffer();
		try
		{
			Process p = Runtime.getRuntime().exec( s );
			// Standard error is drained before waitFor so javac cannot stall on a full pipe; the
			// text is only shown when the exit code is nonzero.
			BufferedReader rdr = new BufferedReader( new InputStreamReader( p
				.getErrorStream() ) );
			String str;
			errorBuffer.setLength( 0 );
			while ( (str = rdr.readLine()) != null )
			{
				errorBuffer.append( str );
				errorBuffer.append( "\r\n" );
			}
			rdr.close();
			int pret = p.waitFor();
			if ( pret != 0 )
			{
				System.out
					.println( "Unexpected errors occured in building the interface wrapper" );
				System.out.println( errorBuffer.toString() );
			}
			else
			{
				// Read existing IonRegistry
				File registry, update, backup;
				Hashtable ht = new Hashtable();
				DataInputStream in;
				DataOutputStream out;
				registry = new File( dir, "IonRegistry.dat" );
				if ( registry.exists() )
				{
					if ( !registry.canRead() )
					{
						System.out.println( "Could not read "
							+ registry.getAbsolutePath() );
						System.exit( 1 );
					}
					in = new DataInputStream( new BufferedInputStream(
						new FileInputStream( registry ) ) );
					try
					{
						// Registry format: an int count followed by that many IonItem records,
						// loaded into a table keyed by interface name.
						int cnt = in.readInt();
						for ( int i = 0; i < cnt; i++ )
						{
							IonItem item = new IonItem();
							item.read( in );
							ht.put( item.getName(), item );
						}
					}
					finally
					{
						in.close();
					}
				}
				// Now, add the new interface to the hash table and rewrite it
				clientClass = new File( dir, clientName + ".class" );
				serverClass = new File( dir, serverName + ".class" );
				// Reads the freshly compiled class files into memory; put replaces any earlier
				// entry for the same interface, so registering again updates it.
				IonItem item = new IonItem( ifaceName, clientClass,
					serverClass );
				ht.put( ifaceName, item );
				update = new File( dir, "IonRegistry.new" );
				out = new DataOutputStream( new BufferedOutputStream(
					new FileOutputStream( update ) ) );
				try
				{
					// The whole table is written to IonRegistry.new first, so the existing
					// registry is untouched while writing.
					out.writeInt( ht.size() );
					for ( Enumeration e = ht.elements(); e.hasMoreElements(); )
					{
						item = (IonItem) e.nextElement();
						item.write( out );
					}
				}
				finally
				{
					out.close();
				}
				// The old registry becomes IonRegistry.bak, replacing any earlier backup, and the
				// new file then takes the registry's name.
				backup = new File( dir, "IonRegistry.bak" );
				backup.delete();
				if ( registry.exists() )
					registry.renameTo( backup );
				registry.delete();
				update.renameTo( registry );
				System.out.println( "  Registration was successful" );
			}

		}
		catch ( Exception t )
		{
			t.printStackTrace();
		}

		// Cleanup runs whatever happened above. The class file references are only set once javac
		// has succeeded, so class files are removed only on that path.
		if ( clientJava != null )
			try
			{
				clientJava.delete();
			}
			catch ( Throwable t )
			{
			}
		if ( serverJava != null )
			try
			{
				serverJava.delete();
			}
			catch ( Throwable t )
			{
			}
		if ( clientClass != null )
			try
			{
				clientClass.delete();
			}
			catch ( Throwable t )
			{
			}
		if ( serverClass != null )
			try
			{
				serverClass.delete();
			}
			catch ( Throwable t )
			{
			}
	}

	/**
	 * Gives source syntax for arrays: int[][] has getName "[[I", but recursing on the component
	 * type yields "int[][]"; other classes use getName unchanged.
	 */
	String usableClassName( Class c )
	{
		if ( c.isArray() )
			return usableClassName( c.getComponentType() ) + "[]";

		return c.getName();
	}

	void printClassName( PrintWriter out, Class c )
	{
		out.print( usableClassName( c ) );
	}

	/**
	 * Emits the start of one stream call and leaves the caller to append the value and the closing
	 * parenthesis. Primitives map to the method named after the type, so int gives in.readInt( or
	 * out.writeInt(. Objects give a cast before in.readObject( when reading, and out.writeObject(
	 * (Type) when writing. The last flag adds the field prefix, so the text names the generated
	 * client's stream fields rather than the dispatcher's in and out parameters.
	 */
	void printIOMethod( PrintWriter out, boolean isReadMethod, Class returnType,
		boolean prependBlazix )
	{
		if ( returnType.isPrimitive() )
		{
			String n = returnType.getName();
			if ( prependBlazix )
				out.print( "__blazix_" );
			out.print( isReadMethod ? "in.read" : "out.write" );
			out.print( Character.toUpperCase( n.charAt( 0 ) ) );
			out.print( n.substring( 1 ) );
			out.print( "(" );

		}
		else
		{
			if ( isReadMethod )
			{
				out.print( "(" );
				printClassName( out, returnType );
				out.print( ") " );
				if ( prependBlazix )
					out.print( "__blazix_" );
				out.print( "in.readObject(" );
			}
			else
			{
				if ( prependBlazix )
					out.print( "__blazix_" );
				out.print( "out.writeObject( (" );
				printClassName( out, returnType );
				out.print( ")" );
			}
		}
	}

	/**
	 * Writes the client proxy, a class implementing the interface. Each of its methods sends 'C',
	 * the signature string and every argument, flushes, then waits for 'R' or 'E'. It uses helpers
	 * of an instance of the generated server class for this. Returns the source file for
	 * compilation.
	 */
	File buildClient( Class iface, Method[] m )
		throws IOException
	{
		int i;
		String clientJavaName = clientName + ".java";
		File clientJava = new File( dir, clientJavaName );
		PrintWriter out = new PrintWriter( new FileWriter( clientJava ) );
		out.println();
		out.print( "public class " );
		out.print( clientName );
		out.print( " implements " );
		out.println( interfaceName );
		out.println( "{" );
		out.println();
		// The callback fields let the peer call back into this side while a call is pending; if
		// none is passed, such a call ends the connection.
		out.println( "\tjava.lang.Object __blazix_callback = null;" );
		out.println( "\tobvetor.dsap.IonBase __blazix_callback_base = null;" );
		out.println( "\tjava.io.ObjectInputStream __blazix_in;" );
		out.println( "\tjava.io.ObjectOutputStream __blazix_out;" );
		out.print( "\t" );
		out.print( serverName );
		out.print( " __blazix_server = new " );
		out.print( serverName );
		out.println( "();" );
		out
			.print( "\tpublic " );
		out.print( clientName );
		out
			.println( "( java.io.ObjectInputStream in, java.io.ObjectOutputStream out, obvetor.dsap.IonBase callbackBase, java.lang.Object callback )" );
		out.println( "\t{" );
		out.println( "\t\t__blazix_in = in;" );
		out.println( "\t\t__blazix_out = out;" );
		out.println( "\t\t__blazix_callback_base = callbackBase;" );
		out.println( "\t\t__blazix_callback = callback;" );
		out.println( "\t}" );

		for ( i = 0; i < m.length; i++ )
		{
			Method mm = m[i];
			Class retClass = mm.getReturnType();
			// Generated methods are synchronized, so only one request at a time uses the proxy's
			// shared stream pair.
			out.print( "\tpublic synchronized " );
			printClassName( out, retClass );
			out.print( " " );
			out.print( mm.getName() );
			out.print( "(" );

			Class[] prms = mm.getParameterTypes();
			// With several parameters, each goes on its own line; arguments are named by position,
			// starting at 1.
			if ( prms.length > 1 )
				out.println();

			int j;
			for ( j = 0; j < prms.length; j++ )
			{
				if ( prms.length > 1 )
					out.print( "\t\t" );
				printClassName( out, prms[j] );
				out.print( " " );
				out.print( "__blazix_arg_" );
				out.print( j + 1 );
				if ( j < prms.length - 1 )
				{
					out.print( "," );
					out.println();
				}
			}
			out.print( ")" );

			Class[] exc = mm.getExceptionTypes();

			if ( exc.length > 0 )
			{
				out.println( " throws" );
				for ( j = 0; j < exc.length; j++ )
				{
					out.print( "\t\t" );
					printClassName( out, exc[j] );
					out.println();
				}
			}
			else
			{
				out.println();
			}

			out.println( "\t{" );

			out.println( "\t\tjava.lang.Throwable __blazix_t = null;" );
			out.println( "\t\ttry {" );

			out.print( "\t\t\t__blazix_server.sendMethodCall( __blazix_out, \"" );
			// Method.toString gives the full signature, with return type, declaring interface,
			// parameter types and throws clause; the dispatcher compares against this exact text.
			out.print( mm.toString() );
			out.println( "\" );" );

			for ( j = 0; j < prms.length; j++ )
			{
				out.print( "\t\t\t" );
				printIOMethod( out, false, prms[j], true );
				out.print( " __blazix_arg_" );
				out.print( j + 1 );
				out.println( " );" );
			}
			out.println( "\t\t\t__blazix_out.flush();\n" ); // Make sure all
			// client
			// args are
			// flushed

			out.println( "\t\t\t__blazix_t = __blazix_server.waitForMethodResponse(__blazix_in, __blazix_out, __blazix_callback_base, __blazix_callback);\n" );
			// A null result means 'R' arrived, so the return value, if any, is read next from the
			// stream.
			out.println( "\t\t\tif ( __blazix_t == null )" );
			out.print( "\t\t\t\treturn" );
			if ( retClass == void.class )
			{
				out.println( ";" );
			}
			else
			{
				out.print( " " );
				printIOMethod( out, true, retClass, true );
				out.println( ");" );
			}

			// Any stream or protocol failure closes both streams and becomes IonException, with
			// specific messages for unserializable data and class mismatches.
			out.println( "\t\t} catch (java.lang.Exception __blazix_ex) {" );
			out.println( "\t\t\t__blazix_server.close( __blazix_in, __blazix_out );" );
			out.println( "\t\t\tif ( __blazix_ex instanceof java.io.NotSerializableException )" );
			out.println( "\t\t\t\tthrow new obvetor.dsap.IonException( \"Interface is not fully serializable: \" + __blazix_ex.getMessage());" );
			out.println( "\t\t\tif ( __blazix_ex instanceof java.lang.ClassNotFoundException )" );
			out.println( "\t\t\t\tthrow new obvetor.dsap.IonException( \"Class mismatch between client and server: \" + __blazix_ex.getMessage());" );
			out.println( "\t\t\tthrow new obvetor.dsap.IonException( __blazix_ex, \"Connection failed\" );" );
			out.println( "\t\t}" );

			// Throwables sent back by the implementation are rethrown unchanged when they match a
			// declared exception or are RuntimeExceptions; LinkageError and anything else are
			// wrapped in IonException.
			for ( j = 0; j < exc.length; j++ )
			{
				out.print( "\t\tif ( __blazix_t instanceof " );
				printClassName( out, exc[j] );
				out.print( ") throw (" );
				printClassName( out, exc[j] );
				out.println( ") __blazix_t;" );

			}
			out
				.println( "\t\tif ( __blazix_t instanceof java.lang.RuntimeException ) throw (java.lang.RuntimeException) __blazix_t;" );
			out
				.println( "\t\tif ( __blazix_t instanceof java.lang.LinkageError ) throw new obvetor.dsap.IonException( __blazix_t, \"Probable server/client class incompatibility\" );" );
			out
				.println( "\t\tthrow new obvetor.dsap.IonException( __blazix_t, \"Unexpected exception during ION protocol\" );" );

			out.println( "\t}" );
			out.println();
		}
		out.println( "}" );
		out.close();
		return clientJava;
	}

	/**
	 * Writes the server dispatcher, an IonBase subclass whose methodCall compares the received
	 * signature with each method's toString in turn. On a match it reads the arguments in the
	 * order the client wrote them and invokes the method on the target object.
	 */
	File buildServer( Class iface, Method[] m )
		throws IOException
	{
		int i;
		String serverJavaName = serverName + ".java";
		File serverJava = new File( dir, serverJavaName );
		PrintWriter out = new PrintWriter( new FileWriter( serverJava ) );
		out.println( "import java.io.*;" );
		out.println();
		out.print( "public class " );
		out.print( serverName );
		out.println( " extends obvetor.dsap.IonBase" );
		out.println( "{" );
		out
			.println( "\tpublic void methodCall( ObjectInputStream in, ObjectOutputStream out, Object obj, String fn ) throws IOException, ClassNotFoundException" );
		out.println( "\t{" );

		for ( i = 0; i < m.length; i++ )
		{
			Method mm = m[i];
			Class retClass = mm.getReturnType();
			out.print( "\t\tif ( fn.equals( \"" );
			out.print( mm.toString() );
			out.println( "\" )) {" );
			Class[] prms = mm.getParameterTypes();
			int j;
			for ( j = 0; j < prms.length; j++ )
			{
				out.print( "\t\t\t" );
				printClassName( out, prms[j] );
				out.print( " arg_" );
				out.print( j + 1 );
				out.print( " = " );
				printIOMethod( out, true, prms[j], false );
				out.println( ");" );
			}
			if ( retClass != void.class )
			{
				out.print( "\t\t\t" );
				printClassName( out, retClass );
				out.println( " retVal;" );
			}
			out.println( "\t\t\ttry {" );
			out.print( "\t\t\t\t" );
			if ( retClass != void.class )
				out.print( "retVal = " );
			out.print( "((" );
			printClassName( out, iface );
			out.print( ") obj)." );
			out.print( mm.getName() );
			out.println( "(" );
			for ( j = 0; j < prms.length; j++ )
			{
				out.print( "\t\t\t\t\targ_" );
				out.print( j + 1 );
				if ( j < prms.length - 1 )
					out.print( "," );
				out.println();
			}
			out.println( "\t\t\t\t);" );
			// A throwable from the implementation is sent back as 'E', and no return value is
			// written.
			out.println( "\t\t\t} catch (Throwable t) {" );
			out.println( "\t\t\t\tsendException( out, t );" );
			out.println( "\t\t\t\tout.flush();" );
			out.println( "\t\t\t\treturn;" );
			out.println( "\t\t\t}" );
			// On success 'R' is written first, then the return value for non-void methods, and
			// then the stream is flushed.
			out.println( "\t\t\tsendReturnValue( out );" );
			if ( retClass != void.class )
			{
				out.print( "\t\t\t" );
				printIOMethod( out, false, retClass, false );
				out.println( " retVal );" );
			}
			out.println( "\t\t\tout.flush();" );
			out.println( "\t\t\treturn;" );
			out.println( "\t\t}" );
			out.println();
		}
		// Reached only when the received signature matches none of the interface's methods.
		out
			.println( "\t\tthrow new obvetor.dsap.IonException( \"Unknown method \\\"\" + fn + \"\\\": classes may be out of sync between client and server\" );" );
		out.println( "\t}" );
		out.println();
		out.println( "}" );
		out.close();
		return serverJava;
	}

	/**
	 * Builds names from a fixed prefix plus the interface name with every '.' replaced by '_', so
	 * a.b.Foo gives a base ending in a_b_Foo. The buffer is cut back to the base length, so
	 * _Server and _Client share that base.
	 */
	void makeNames( Class iface )
	{
		int i;
		interfaceName = iface.getName();
		StringBuffer buf = new StringBuffer( "__BlazixIonImplementation_" );
		for ( i = 0; i < interfaceName.length(); i++ )
		{
			char c = interfaceName.charAt( i );
			if ( c == '.' )
				c = '_';
			buf.append( c );
		}
		classBaseName = buf.toString();
		int sz = buf.length();
		buf.append( "_Server" );
		serverName = buf.toString();
		buf.setLength( sz );
		buf.append( "_Client" );
		clientName = buf.toString();
	}

	/**
	 * Checks every parameter and non-void return type, printing each problem rather than stopping
	 * at the first, and returns false if any was found.
	 */
	boolean validateMethods( Method[] m )
	{
		boolean ret = true;

		for ( int i = 0; i < m.length; i++ )
		{
			Method mm = m[i];
			Class[] exc = mm.getExceptionTypes();
			Class retClass = mm.getReturnType();
			Class[] prms = mm.getParameterTypes();
			for ( int j = 0; j < prms.length; j++ )
			{
				String err = isSerializable( prms[j] );
				if ( err != null )
				{
					System.err.println( "Error: Parameter " + (j + 1)
						+ " in method " + mm.getName()
						+ " uses un-serializable class: " + err );
					ret = false;
				}
			}

			if ( retClass != void.class )
			{
				String err = isSerializable( retClass );
				if ( err != null )
				{
					System.err.println( "Error: Return type for method "
						+ mm.getName() + " uses un-serializable class: "
						+ err );
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Lazily filled caches for the String and Serializable Class objects used by isSerializable.
	 */
	static Class stringClass = null;
	static Class serializableClass = null;

	String isSerializable( Class c )
	{
		return isSerializable( c, new Hashtable() );
	}

	/**
	 * Returns null when the type can be sent, or the name of the first class that cannot.
	 * Primitives and String pass, and arrays are judged by their component type. Other classes
	 * must implement Serializable, and then every public field is checked in turn. A class already
	 * in seen counts as passing, which stops recursion on types that refer to themselves.
	 */
	private String isSerializable( Class c, Hashtable seen )
	{
		if ( c.isPrimitive() )
			return null;

		if ( c == (stringClass == null ? (stringClass = classForName( "java.lang.String" ))
			: stringClass) )
			return null;
		if ( c.isArray() )
			return isSerializable( c.getComponentType(), seen );

		// Interface types fail here unless they extend Serializable.
		if ( !(serializableClass == null ? (serializableClass = classForName( "java.io.Serializable" ))
			: serializableClass)
			.isAssignableFrom( c ) )
			return c.getName();

		if ( seen.put( c, c ) != null )
			return null;
		Field[] f = c.getFields();
		for ( int i = 0; i < f.length; i++ )
		{
			String s = isSerializable( f[i].getType(), seen );
			if ( s != null )
				return s;
		}
		return null;
	}

	void initialize( String[] args )
	{
		// make sure we don't auto-load the configuration file
		DefaultConnect.defaultLoad = false;

		ServerConfig sc = new ServerConfig( args );
		String dirName = sc.getParameters().lookup( "ionDir" );
		// An unset or empty ionDir ends the program with status 1.
		if ( dirName == null || dirName.equals( "" ) )
		{
			System.out
				.println( "\"ionDir\" is not configured in the webserver initialization file" );
			System.exit( 1 );
		}

		// mkdirs ensures the directory exists before sources, classes and registry files are
		// written into it.
		dir = new File( dirName );
		dir.mkdirs();
	}

	public static void main( String[] args )
	{
		IonRegister ir = new IonRegister();
		ir.initialize( args );
		for ( int i = 0; i < args.length; i++ )
		{
			// skip the configuration option and its value
			if ( args[i].equalsIgnoreCase( "-c" )
				|| args[i].equalsIgnoreCase( "/c" ) )
			{
				i++;
				continue;
			}

			String n = args[i];
			try
			{
				System.out.println( "Registering interface \"" + n + "\"" );
				// Each interface is registered on its own; an exception is printed and the loop
				// moves on to the next argument.
				ir.registerInterface( n );
			}
			catch ( Exception t )
			{
				t.printStackTrace();
			}
		}

	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so the lazy caches in isSerializable need
	 * no checked exception handling.
	 */
	static Class classForName( String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
