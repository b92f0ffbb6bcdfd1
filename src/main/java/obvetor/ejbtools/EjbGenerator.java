package obvetor.ejbtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * Base of the EJB compiler's generators: each one checks one class of a bean (home, remote or
 * bean class) and writes the Java source of the container class made for it under srcDir.
 */
public abstract class EjbGenerator
{
	Class classObj;
	String className;
	String packageName;
	File srcDir;
	Method[] classMethods;
	boolean valid = true;
	PrintWriter err;

	// From the bean's entry in ejb-jar.xml, set by the driver
	String ejbName;
	String[][] envEntries = new String[0][];	// {name, type, value}
	String[][] ejbRefs = new String[0][];		// {ejb-ref-name, home, remote, "Session"|"Entity"}
	String[][] resRefs = new String[0][];		// {res-ref-name, res-type, res-auth}

	public EjbGenerator( Class classObj, File srcDir )
	{
		this.classObj = classObj;
		this.srcDir = srcDir;
		className = usableClassName( classObj );
		Package p = classObj.getPackage();
		packageName = (p == null || p.getName().equals( "" )) ? null : p.getName();
		classMethods = classObj.getMethods();
	}

	/**
	 * The class name as source text: "int", "java.lang.String[]", "a.Outer.Inner".
	 */
	public static String usableClassName( Class c )
	{
		if ( c.isArray() )
			return usableClassName( c.getComponentType() ) + "[]";
		return c.getName().replace( '$', '.' );
	}

	String simpleName()
	{
		String n = classObj.getName();
		return n.substring( n.lastIndexOf( '.' ) + 1 ).replace( '$', '_' );
	}

	/** The container class made for this class, in its package. */
	String getImplName()
	{
		return simpleName() + "Impl";
	}

	/** The exported wrapper of the container class. */
	String getWrapperName()
	{
		return getImplName() + "_Wrapper";
	}

	PrintWriter getOutputStream( String simpleName ) throws IOException
	{
		File dir = packageName == null ? srcDir : new File( srcDir, packageName.replace( '.', File.separatorChar ) );
		dir.mkdirs();
		return new PrintWriter( new FileOutputStream( new File( dir, simpleName + ".java" ) ) );
	}

	/** A new source file, its header and package line written. */
	PrintWriter startFile( String simpleName ) throws IOException
	{
		PrintWriter out = getOutputStream( simpleName );
		out.println( "/* Automatically generated file by Acme Tools EJB compiler */" );
		out.println();
		if ( packageName != null )
		{
			out.println( "package " + packageName + ";" );
			out.println();
		}
		return out;
	}

	void validationError( String msg )
	{
		if ( err != null )
			err.println( className + ": " + msg );
		valid = false;
	}

	/**
	 * A method of gen's class named name with the parameter types of m; a validation error when
	 * there is none.
	 */
	Method findMatchingMethod( EjbGenerator gen, Method m, String name, String msg )
	{
		try {
			return gen.classObj.getMethod( name, m.getParameterTypes() );
		}
		catch ( NoSuchMethodException e ) {
			validationError( msg + argList( m.getParameterTypes() ) + "\"" );
			return null;
		}
	}

	static String argList( Class[] types )
	{
		StringBuffer sb = new StringBuffer( "(" );
		for ( int i = 0; i < types.length; i++ )
			sb.append( i > 0 ? ", " : "" ).append( usableClassName( types[i] ) );
		return sb.append( ")" ).toString();
	}

	/**
	 * Each required exception must be declared by the method, itself or by a superclass.
	 */
	void validateExceptions( String name, Class[] exceptions, Class required1, Class required2 )
	{
		Class[] required = { required1, required2 };
		for ( int r = 0; r < required.length; r++ )
		{
			if ( required[r] == null )
				continue;
			boolean found = false;
			for ( int i = 0; i < exceptions.length; i++ )
				if ( exceptions[i].isAssignableFrom( required[r] ) )
					found = true;
			if ( !found )
				validationError( "\"" + name + "\" must throw " + required[r].getName() );
		}
	}

	void genExceptions( PrintWriter out, Class[] exceptions )
	{
		if ( exceptions.length == 0 )
			out.print( "java.rmi.RemoteException" );
		for ( int i = 0; i < exceptions.length; i++ )
			out.print( (i > 0 ? ", " : "") + usableClassName( exceptions[i] ) );
	}

	static String quote( String s )
	{
		if ( s == null )
			return "null";
		StringBuffer sb = new StringBuffer( "\"" );
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			if ( c == '"' || c == '\\' )
				sb.append( '\\' );
			if ( c == '\n' )
				sb.append( "\\n" );
			else if ( c != '\r' )
				sb.append( c );
		}
		return sb.append( '"' ).toString();
	}

	static void genTable( PrintWriter out, String[][] table )
	{
		out.print( "new String[][] {" );
		for ( int i = 0; i < table.length; i++ )
		{
			out.print( i > 0 ? ", {" : " {" );
			for ( int j = 0; j < table[i].length; j++ )
				out.print( (j > 0 ? ", " : "") + quote( table[i][j] ) );
			out.print( "}" );
		}
		out.print( " }" );
	}

	/** The bean's env-entries, {name, type, value}. */
	void genStatics( PrintWriter out )
	{
		out.print( "\tstatic final String[][] _ds_envEntries = " );
		genTable( out, envEntries );
		out.println( ";" );
		out.println();
	}

	/** Names the EJB and puts its env-entries, typed, into _ds_env. */
	void genEnv( PrintWriter out )
	{
		out.println( "\t\t_ds_ejbName = " + quote( ejbName ) + ";" );
		for ( int i = 0; i < envEntries.length; i++ )
		{
			String type = envEntries[i][1];
			String value = quote( envEntries[i][2] );
			if ( type == null || type.equals( "java.lang.String" ) )
				;
			else if ( type.equals( "java.lang.Character" ) )
				value = value + ".charAt(0)";
			else
				value = type + ".valueOf(" + value + ")";
			out.println( "\t\t_ds_env.put(_ds_envEntries[" + i + "][0], " + value + ");" );
		}
	}

	void genRequiredRefs( PrintWriter out )
	{
		out.print( "\t\trequiredEjbRefs = " );
		genTable( out, ejbRefs );
		out.println( ";" );
		out.print( "\t\trequiredResRefs = " );
		genTable( out, resRefs );
		out.println( ";" );
	}

	public abstract boolean validateInterface( PrintWriter err ) throws IOException;

	public abstract void generateInterface() throws IOException;

	public abstract void generateWrapper() throws IOException;
}
