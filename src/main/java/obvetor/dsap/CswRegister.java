/*
 * Command-line tool that, for each interface name it is given, checks that every parameter and
 * non-void return type is serializable. It then writes Java source for a client proxy and a server
 * dispatcher into the configured directory, compiles both with an external javac, and records the
 * resulting class bytes in a registry file. initialize must set dir before any registration, and
 * makeNames must run before buildClient and buildServer, which read the names it sets. The proxy
 * sends each call as the method's toString() signature followed by its arguments, and the
 * dispatcher matches that same string, so both are generated from one Method array.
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

public class CswRegister
{

	/**
	 * Output directory for generated sources, compiled classes and the registry files; set by
	 * initialize.
	 */
	File dir;
	/**
	 * These per-interface names are set by makeNames. main reuses one instance for every
	 * interface, so each registration overwrites them.
	 */
	String interfaceName;
	String classBaseName;
	String clientName;
	String serverName;
	
	/**
	 * Loads the interface with Class.forName, so it must be on this tool's classpath. A
	 * non-interface or a failed validation prints a message and returns before any file is
	 * written.
	 */
	void registerInterface( String ifName ) throws IOException, ClassNotFoundException
	{	
		Class intf = Class.forName( ifName );
		if ( !intf.isInterface() )
		{
			System.out.println( "\t\"" + intf.getName() + "\" is not an interface" );
			return;
		}
		
		// getMethods also returns methods inherited from superinterfaces, so the proxy and
		// dispatcher cover those too.
		Method[] methods = intf.getMethods();
		if ( !validateMethods( methods ))
			return;

		// All is well
		//
		makeNames( intf );

        File clientFile = buildClient( intf, methods );
        File serverFile = buildServer( intf, methods );

        // Invoke a java compiler to build the new files
        //		
		Process javac = null;
		BufferedReader rd = null;
		
		StringBuffer cmd = new StringBuffer();
		// The tool's own classpath is handed to javac so the generated code can resolve the
		// interface and this package's CswBase and CswException types.
		String[] args = { "javac", "-d", dir.getAbsolutePath(), "-classpath", System.getProperty( "java.class.path" ),
			clientFile.getAbsolutePath(), serverFile.getAbsolutePath() };

        try
        {
            javac = Runtime.getRuntime().exec( args );
            
            // Wait for it to finish...
            //
            rd = new BufferedReader( new InputStreamReader( javac.getErrorStream()) );
            cmd.setLength( 0 );
            String line;
            
            // The child's error output is read to the end before waitFor, since leaving it unread
            // could block javac on a full pipe. The collected text is printed only when
            // compilation fails.
            while ( (line = rd.readLine()) != null )
            {
            	cmd.append( line );
            	cmd.append("\r\n" );
            }
            rd.close();
            
            // A nonzero exit status leaves the registry untouched.
            if ( javac.waitFor() != 0 )
            {
				System.out.println( "Unexpected errors occured in building the interface wrapper" );
				System.out.println( cmd.toString() );
            }
            else
            {
            	// Success.  Make or update the registration file.
	            //
            	Hashtable reg = new Hashtable();
            	int n = 0;
		        // The registry is an int count followed by that many CswItem records. Existing
		        // entries are loaded into reg keyed by interface name, so registering an interface
		        // again replaces its old entry and keeps the others.
		        File f = new File( dir, "CswRegistry.dat" );
		        if ( f.exists() )
		        {
		            if ( !f.canRead() )
		            {
		                System.out.println( "Could not read " + f.getAbsolutePath() );
		                // Exits the whole process instead of returning to main.
		                System.exit( 1 );
		            }
		            DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( f )));
		            try
		            {
		            n = in.readInt();
		            int i;
		            for ( i = 0; i < n; ++i )
		            {
		                CswItem item = new CswItem();
		                item.read( in );
		                reg.put( item.getName(), item );
		            }
		            }
		            finally
		            {
		            in.close();
		            }
		        }
		        
		        // Load the new class data.
		        //
		        File clientClass = new File( dir, clientName + ".class" );
		        File serverClass = new File( dir, serverName + ".class" );
		        // Reads the freshly compiled class files; their names come from makeNames and
		        // match the class names written into the generated sources.
		        reg.put( ifName, new CswItem( ifName, clientClass, serverClass ));
		        
		        // Create the new registration file
		        //
		        File nfile = new File( dir, "CswRegistry.new" );
		        // Writing goes to a separate .new file first, so the current registry is untouched
		        // if writing fails. On failure the partial file is deleted and the exception is
		        // rethrown to the outer catch.
		        DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( nfile ) ));
		        try
		        {
		        // The count written equals the number of records that follow. Hashtable
		        // enumeration order is unspecified, so record order can change between runs.
		        out.writeInt( reg.size() );
		        Enumeration e = reg.elements();
		        while ( e.hasMoreElements() )
		        {
		            CswItem item = (CswItem) e.nextElement();
		            item.write( out );
		        }
		        out.close();
		        }
		        catch ( Exception ex )
		        {
		            out.close();
		            nfile.delete();
		            throw ex;
		        }
		        
		        // Save the old registration file as a backup
		        //
		        File backup = new File( dir, "CswRegistry.bak" );
		        // Rotation order: the old backup is removed, the current registry becomes the
		        // backup, and then the new file takes the registry name.
		        backup.delete();
		        if ( f.exists() )
		            f.renameTo( backup );
		        f.delete();
		        nfile.renameTo( f );

		        System.out.println( "  Registration was successful" );
            }
        }
        catch ( Exception e )
        {
            // Failures in this block are printed and not rethrown, so main goes on to the next
            // interface.
            e.printStackTrace();
        }
        	
	}

	
	/**
	 * Class.getName gives descriptor names such as "[I" for arrays. Recursing on the component
	 * type yields source syntax instead, e.g. int[][] becomes usableClassName(int[]) + "[]" and
	 * then "int[][]".
	 */
	String usableClassName( Class c )
	{
		if ( c.isArray() )
			return usableClassName( c.getComponentType() ) + "[]";
		else
			return c.getName();
	}
	
	void printClassName( PrintWriter pr, Class c )
	{
		pr.print( usableClassName( c ));
	}
	
	/**
	 * Prints only the start of a stream call, leaving the caller to print the operand and closing
	 * parenthesis. Primitives map to readX or writeX by capitalizing the type name. Object reads
	 * get a cast in front of readObject, and object writes get a cast after writeObject's
	 * parenthesis. With needBlazixPrefix the stream names gain the prefix used by the generated
	 * client's fields, while server code uses its plain in and out parameters. Example: a write of
	 * double without the prefix prints "out.writeDouble(".
	 */
	void printIOMethod( PrintWriter pr, boolean in, Class c, boolean needBlazixPrefix )
	{
		if ( c.isPrimitive() )
		{
			String s = c.getName();
			if ( needBlazixPrefix )
				pr.print( "__blazix_" );
			if ( in )
				pr.print( "in.read" );
			else
				pr.print( "out.write" );
			pr.print( Character.toUpperCase( s.charAt(0) ));
			pr.print( s.substring( 1 ));
			pr.print( "(" );
		}
		else if ( in )
		{
			pr.print( "(" );
			printClassName( pr, c );
			pr.print( ") " );
			if ( needBlazixPrefix )
				pr.print( "__blazix_" );
			pr.print( "in.readObject(" );
		}
		else
		{
			if ( needBlazixPrefix )
				pr.print( "__blazix_" );
			// The caller then appends the variable and " );", e.g. a String return value on the
			// server becomes out.writeObject( (java.lang.String) retVal );.
			pr.print( "out.writeObject( (" );
			printClassName( pr, c );
			pr.print( ")" );
		}
	}
	
	/**
	 * Generates a class implementing the interface, whose constructor takes the two object
	 * streams, a CswBase and a callback object. Every method is synchronized, so calls on one
	 * proxy take turns on the shared streams. An instance of the generated server class, created
	 * along with the proxy, supplies the sendMethodCall, waitForMethodResponse and close calls.
	 */
	File buildClient( Class intf, Method[] methods ) throws IOException
	{
		Method m;
		Class retType;
		
		String s = clientName + ".java";
 		File source = new File( dir, s );
 		PrintWriter pr = new PrintWriter( new FileWriter( source ) );
        
        pr.println();
        pr.print( "public class ");
        pr.print( clientName );
        pr.print( " implements ");
        pr.println( interfaceName );
        pr.println( "{" );
        pr.println();
        pr.println( "\tjava.lang.Object __blazix_callback = null;" );
        pr.println( "\tobvetor.dsap.CswBase __blazix_callback_base = null;" );
        pr.println( "\tjava.io.ObjectInputStream __blazix_in;" );
        pr.println( "\tjava.io.ObjectOutputStream __blazix_out;" );
        pr.print( "\t" );
        pr.print( serverName );
        pr.print( " __blazix_server = new ");
        pr.print( serverName );
        pr.println( "();" );
        pr.print( "\tpublic ");
        pr.print( clientName );
        pr.println( "( java.io.ObjectInputStream in, java.io.ObjectOutputStream out, obvetor.dsap.CswBase callbackBase, java.lang.Object callback )" );
        pr.println( "\t{" );
        pr.println( "\t\t__blazix_in = in;" );
        pr.println( "\t\t__blazix_out = out;" );
        pr.println( "\t\t__blazix_callback_base = callbackBase;" );
        pr.println( "\t\t__blazix_callback = callback;" );
        pr.println( "\t}" );
        
        for ( int i = 0; i < methods.length; ++i )
        {
            m = methods[i];
            retType = m.getReturnType();
            
            // Parameters are numbered from 1, so a two-argument method gets names ending _arg_1
            // and _arg_2. Lists with more than one parameter are split one per line.
            pr.print( "\tpublic synchronized ");
            printClassName( pr, retType );
            pr.print( " " );
            pr.print( m.getName() );
            pr.print( "(" );
            
            Class[] argTypes = m.getParameterTypes();
            
            if ( argTypes.length > 1 )
            	pr.println();
            for ( int j = 0; j < argTypes.length; ++j )
            {
				if ( argTypes.length > 1 )
				    pr.print( "\t\t" );
				printClassName( pr, argTypes[j] );
				pr.print( " ");
				pr.print( "__blazix_arg_" );
				pr.print( j+1 );
				
				if ( j < argTypes.length-1 )
				{
					pr.print( "," );
                	pr.println();
				}
            }
            pr.print( ")");
            // Declared exceptions are copied into the throws clause so the proxy can rethrow them
            // unchanged.
            Class[] thrownExceptions = m.getExceptionTypes();
            
            if ( thrownExceptions.length > 0 )
            {
            	pr.println( " throws" );
            	for ( int j = 0; j < thrownExceptions.length; ++j )
            	{
            		pr.print( "\t\t" );
            		printClassName( pr, thrownExceptions[j] );
            		pr.println();
            	}
            }
            else
            	pr.println();

            pr.println( "\t{");
            pr.println( "\t\tjava.lang.Throwable __blazix_t = null;");
            pr.println( "\t\ttry {");
            // Method.toString() gives the full signature, including modifiers, return type,
            // declaring interface, parameter types and throws clause. The dispatcher compares
            // against this same string, so any change to the interface needs both classes rebuilt.
            pr.print( "\t\t\t__blazix_server.sendMethodCall( __blazix_out, \"" );
            pr.print( m.toString() );
            pr.println( "\" );" );
            
            // Arguments are written in declaration order, and the dispatcher reads them back in
            // that order.
            for ( int j = 0; j < argTypes.length; ++j )
            {
				pr.print( "\t\t\t" );
				printIOMethod( pr, false, argTypes[j], true );
				pr.print( " __blazix_arg_" );
				pr.print( j+1 );
				pr.println( " );");
            }
            pr.println( "\t\t\t__blazix_out.flush();\n" );
            pr.println( "\t\t\t__blazix_t = __blazix_server.waitForMethodResponse(__blazix_in, __blazix_out, __blazix_callback_base, __blazix_callback);\n" );

            // A null Throwable from the response means a normal return; the return value is then
            // read with the matching readX or a cast readObject.
            pr.println( "\t\t\tif ( __blazix_t == null )" );
            pr.print( "\t\t\t\treturn" );
            if ( retType == Void.TYPE )
                pr.println( ";" );
            else
            {
            	pr.print( " " );
				printIOMethod( pr, true, retType, true );
				pr.println( ");" );
            }
            // Any exception while talking to the server closes both streams and becomes a
            // CswException. Separate messages are used for unserializable data and for classes
            // missing on this side.
            pr.println( "\t\t} catch (java.lang.Exception __blazix_ex) {" );
            pr.println( "\t\t\t__blazix_server.close( __blazix_in, __blazix_out );" );
            pr.println( "\t\t\tif ( __blazix_ex instanceof java.io.NotSerializableException )" );
            pr.println( "\t\t\t\tthrow new obvetor.dsap.CswException( \"Interface is not fully serializable: \" + __blazix_ex.getMessage());" );
            pr.println( "\t\t\tif ( __blazix_ex instanceof java.lang.ClassNotFoundException )" );
            pr.println( "\t\t\t\tthrow new obvetor.dsap.CswException( \"Class mismatch between client and server: \" + __blazix_ex.getMessage());" );
            pr.println( "\t\t\tthrow new obvetor.dsap.CswException( __blazix_ex, \"Connection failed\" );" );
            pr.println( "\t\t}" );

            // A non-null Throwable is rethrown as-is when it matches a declared exception or is a
            // RuntimeException; all others are wrapped. The generated methods throw CswException
            // without declaring it, so they compile only if it is unchecked or declared by the
            // interface method.
            for ( int j = 0; j < thrownExceptions.length; ++j )
            {
        		pr.print( "\t\tif ( __blazix_t instanceof " );
        		printClassName( pr, thrownExceptions[j] );
        		pr.print( ") throw (" );
        		printClassName( pr, thrownExceptions[j] );
        		pr.println( ") __blazix_t;" );
            	
            }
            
            pr.println( "\t\tif ( __blazix_t instanceof java.lang.RuntimeException ) throw (java.lang.RuntimeException) __blazix_t;" );
            pr.println( "\t\tif ( __blazix_t instanceof java.lang.LinkageError ) throw new obvetor.dsap.CswException( __blazix_t, \"Probable server/client class incompatibility\" );" );
            pr.println( "\t\tthrow new obvetor.dsap.CswException( __blazix_t, \"Unexpected exception during CSW protocol\" );" );
            pr.println( "\t}");
            pr.println();
        }
        
        pr.println( "}" );
        
        pr.close();
        
        return source;
	
	}

	/**
	 * Generates a CswBase subclass whose methodCall tests fn against each method's signature
	 * string in turn. On a match it reads the arguments in the order the proxy wrote them and
	 * calls the method on obj cast to the interface. It then replies with either the exception or
	 * a return marker followed by the value.
	 */
	File buildServer( Class intf, Method[] methods ) throws IOException
	{
		Method m;
		Class retType;
		
		String s = serverName + ".java";
 		File source = new File( dir, s );
 		PrintWriter pr = new PrintWriter( new FileWriter( source ) );
 		
        pr.println( "import java.io.*;" );
        pr.println();
        pr.print( "public class " );
        pr.print( serverName );
        pr.println( " extends obvetor.dsap.CswBase" );
        pr.println( "{" );
        pr.println( "\tpublic void methodCall( ObjectInputStream in, ObjectOutputStream out, Object obj, String fn ) throws IOException, ClassNotFoundException" );
        pr.println( "\t{" );
        
        for ( int i = 0; i < methods.length; ++i )
        {
            m = methods[i];
            retType = m.getReturnType();
            
            pr.print( "\t\tif ( fn.equals( \"" );
            pr.print( m.toString() );
            pr.println( "\" )) {" );
            
            Class[] argTypes = m.getParameterTypes();
            
            for ( int j = 0; j < argTypes.length; ++j )
            {
            	pr.print( "\t\t\t" );
            	printClassName( pr, argTypes[j] );
            	pr.print( " arg_" );
				pr.print( j+1 );
				pr.print( " = " );
				printIOMethod( pr, true, argTypes[j], false );
				pr.println( ");" );
            }
            
            // retVal is declared before the try so it stays in scope for writing the reply after
            // it.
            if ( retType != Void.TYPE )
            {
                pr.print( "\t\t\t" );
                printClassName( pr, retType );
                pr.println( " retVal;" );
            }
            pr.println( "\t\t\ttry {" );
            pr.print( "\t\t\t\t" );
            if ( retType != Void.TYPE )
                pr.print( "retVal = " );
            pr.print( "((" );
            printClassName( pr, intf );
            pr.print( ") obj)." );
            pr.print( m.getName() );
            pr.println( "(" );
            
            for ( int j = 0; j < argTypes.length; ++j )
            {
                pr.print( "\t\t\t\t\targ_" );
				pr.print( j+1 );
				
				if ( j < argTypes.length -1 )
				    pr.print( "," );
				pr.println();
            }
            pr.println( "\t\t\t\t);");
            // Any Throwable from the target is sent back and the call ends without a return value,
            // so the proxy sees a non-null Throwable.
            pr.println( "\t\t\t} catch (Throwable t) {");
			pr.println( "\t\t\t\tsendException( out, t );" );
			pr.println( "\t\t\t\tout.flush();" );
			pr.println( "\t\t\t\treturn;" );
			pr.println( "\t\t\t}" );
            // The return marker always comes before the value; for void methods it is the whole
            // reply.
            pr.println( "\t\t\tsendReturnValue( out );" );
            if ( retType != Void.TYPE )
            {
            	pr.print( "\t\t\t" );
				printIOMethod( pr, false, retType, false );
				pr.println( " retVal );" );
            }
            pr.println( "\t\t\tout.flush();" );
            pr.println( "\t\t\treturn;" );
            pr.println( "\t\t}" );
            pr.println();
        }
        
        // Reached only when no signature matched, e.g. when client and server were generated from
        // differing interface definitions.
        pr.println( "\t\tthrow new obvetor.dsap.CswException( \"Unknown method \\\"\" + fn + \"\\\": classes may be out of sync between client and server\" );" );
        pr.println( "\t}" );
        pr.println();
        pr.println( "}" );
        
        pr.close();
        
        return source;
	}

	/**
	 * Derives class names by putting a fixed prefix before the interface name with each dot
	 * replaced by an underscore, e.g. a.b.Foo gives the prefix plus a_b_Foo; _Server and _Client
	 * are then appended. setLength(n) cuts the buffer back to the base so the client suffix
	 * replaces the server one instead of following it. The generated sources declare no package,
	 * so these classes sit in the default package under dir.
	 */
	void makeNames( Class intf )
	{
	    interfaceName = intf.getName();
	    StringBuffer name = new StringBuffer( "__BlazixCswImplementation_" );
	    int i, n = interfaceName.length();
	    for ( i = 0; i < n; ++i )
	    {
	    	char c = interfaceName.charAt(i);
	    	if ( c == '.' )
	    	    name.append( '_' );
	    	else
	    	    name.append( c );
	    }
	    classBaseName = name.toString();
	    n = name.length();
	    name.append( "_Server" );
	    serverName = name.toString();
	    name.setLength( n );
	    name.append( "_Client" );
	    clientName = name.toString();
	}
	
	/**
	 * Checks every parameter and every non-void return type, reporting each problem on stderr
	 * instead of stopping at the first. Returns false if any check failed.
	 */
	boolean validateMethods( Method[] methods )
	{
		Method m;
		Class retType;

		String s;
		boolean ok = true;
		
		for ( int i = 0; i < methods.length; ++i )
		{
	    	m = methods[i];
	    	m.getExceptionTypes();
	    	
	    	retType = m.getReturnType();
	
	    	Class[] argTypes = m.getParameterTypes();
			for ( int j = 0; j < argTypes.length; ++j )
			{
				s = isSerializable( argTypes[j] );
			    if ( s != null )
			    {
			        System.err.println( "Error: Parameter " + ( j+1 ) + " in method " + m.getName() + " uses un-serializable class: " + s );
			        ok = false;
			    }
			}
			    
			if ( retType != Void.TYPE ) // Void's don't need to be serializable
			{
			    s = isSerializable( retType );
			    if ( s != null )
			    {
			        System.err.println( "Error: Return type for method " + m.getName() + " uses un-serializable class: " + s );
			        ok = false;
			    }
			}
		}
		
		return ok;
	}
	
	/**
	 * Filled lazily by isSerializable on first use.
	 */
	static Class stringClass;
	static Class serializableClass;
	
	String isSerializable( Class cls )
	{
		return isSerializable( cls, new Hashtable() );
	}

	/**
	 * Returns null when the type passes, otherwise the name of the first failing class. Primitives
	 * and String pass, and arrays are judged by their component type. Any other class must
	 * implement Serializable, and then every public field type, including inherited ones, is
	 * checked recursively. Example: a Serializable class with a public java.lang.Object field
	 * returns "java.lang.Object", since Object does not implement Serializable.
	 */
	private String isSerializable( Class cls, Hashtable seen )
	{
		if ( cls.isPrimitive() )
		    return null;
		    
		if ( cls == ( stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass ))
		    return null;
		    
		if ( cls.isArray() )
		    return isSerializable( cls.getComponentType(), seen );
		
		if ( !(serializableClass == null ? ( serializableClass = classForName("java.io.Serializable") ) : serializableClass ).isAssignableFrom( cls ) )
		    return cls.getName();
		    
		// Hashtable.put returns the previous value, so non-null means the class is already being
		// checked. Treating it as passing stops recursion on cyclic field types.
		if ( seen.put( cls, cls ) != null )
		    return null;

		Field[] flds = cls.getFields();
		for ( int i = 0; i < flds.length; ++i )
		{
		    String s = isSerializable( flds[i].getType(), seen );
		    if ( s != null )
		        return s;
		}
		
		return null;
	}
	
	/**
	 * Reads cswDir from the server configuration built from the command-line arguments. A missing
	 * or empty value exits with status 1, and mkdirs creates the directory if needed.
	 */
	void initialize( String[] args ) 
	{
		DefaultConnect.defaultLoad = false;
		
		ServerConfig config = new ServerConfig( args );
		String s = config.getParameters().lookup( "cswDir" );
		if ( s == null || s.equals("") )
		{
			System.out.println( "\"cswDir\" is not configured in the webserver initialization file" );
			System.exit(1);
		}
		
		dir = new File( s );
		dir.mkdirs(); // In case it doesn't exist yet
	}
	
	/**
	 * All arguments go to initialize. After that, each argument other than -c or /c and the value
	 * following it is taken as an interface name. A failure for one interface is printed and the
	 * loop continues.
	 */
	public static void main(String[] args) 
	{
		CswRegister creg = new CswRegister();
		
		creg.initialize( args );
		
		for ( int i = 0; i < args.length; ++i )
		{	
			if ( args[i].equalsIgnoreCase( "-c" ) || args[i].equalsIgnoreCase( "/c" )  )
				++i; // Skip the option's argument
			else
			{
				try
				{
					System.out.println( "Registering interface \"" + args[i] + "\"" );
					creg.registerInterface( args[i] );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so lookups can sit inside
	 * field-initializing expressions.
	 */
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
