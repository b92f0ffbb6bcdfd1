/*
 * Runs the EJB compiler over an input jar in a fixed order. It parses META-INF/ejb-jar.xml,
 * records transaction attributes and roles in AssemblyLocator, then builds and validates the
 * generators of every session bean and then every entity bean. It writes their sources into a
 * temporary directory, compiles them in-process and writes the output jar. Bean classes are loaded
 * from the input jar through a URLClassLoader without being initialized. Every bean is validated
 * before any source is written, so one invalid bean stops the whole run. compile's finally block
 * releases the temporary directory, the loader and the input zip on every path.
 */
package obvetor.ejbtools;

import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * The EJB compiler: java obvetor.ejbtools.EjbCompiler in.jar out.jar
 *
 * Reads META-INF/ejb-jar.xml of the input jar, generates the container classes of each bean
 * (home, home wrapper, object), compiles them with the JDK's compiler against the jar and the
 * server's classes, and writes the input's entries and the new classes to the output jar. A
 * validation or compile error is printed and no jar is written.
 */
public class EjbCompiler
{
	/**
	 * Returns the first direct child tag whose name matches, ignoring case, or null; xe must not
	 * be null.
	 */
	static XmlElement child( XmlElement xe, String name )
	{
		for ( XmlElement x = xe.sub; x != null; x = x.next )
			if ( x.eltype == XmlElement.TAG && x.content.equalsIgnoreCase( name ) )
				return x;
		return null;
	}

	static String text( XmlElement xe, String name )
	{
		XmlElement x = child( xe, name );
		// A missing child gives null rather than an empty string.
		return x == null ? null : x.getIncludedContent();
	}

	static Vector children( XmlElement xe, String name )
	{
		Vector v = new Vector();
		// A null parent gives an empty list, so callers can pass an optional section such as
		// assembly-descriptor straight through.
		if ( xe != null )
			for ( XmlElement x = xe.sub; x != null; x = x.next )
				if ( x.eltype == XmlElement.TAG && x.content.equalsIgnoreCase( name ) )
					v.addElement( x );
		return v;
	}

	/** Rows of the named children's texts, e.g. the env-entries of a bean. */
	static String[][] table( XmlElement bean, String tag, String[] fields )
	{
		Vector v = children( bean, tag );
		String[][] t = new String[v.size()][];
		for ( int i = 0; i < t.length; i++ )
		{
			t[i] = new String[fields.length];
			for ( int j = 0; j < fields.length; j++ )
				t[i][j] = text( (XmlElement) v.elementAt( i ), fields[j] );
		}
		return t;
	}

	/**
	 * The container-transaction and method-permission entries go into AssemblyLocator, per EJB
	 * name: "trans-attribute" and "role".
	 */
	static void readAssembly( XmlElement ad )
	{
		Vector cts = children( ad, "container-transaction" );
		for ( int i = 0; i < cts.size(); i++ )
		{
			XmlElement ct = (XmlElement) cts.elementAt( i );
			// A container-transaction without trans-attribute passes {null}, which addMethods
			// skips, so its methods get no attribute.
			addMethods( ct, "trans-attribute", new String[] { text( ct, "trans-attribute" ) } );
		}
		Vector mps = children( ad, "method-permission" );
		for ( int i = 0; i < mps.size(); i++ )
		{
			XmlElement mp = (XmlElement) mps.elementAt( i );
			// Every role name of one method-permission is added to each of its methods.
			Vector roles = children( mp, "role-name" );
			String[] names = new String[roles.size()];
			for ( int r = 0; r < names.length; r++ )
				names[r] = ((XmlElement) roles.elementAt( r )).getIncludedContent();
			addMethods( mp, "role", names );
		}
	}

	static void addMethods( XmlElement xe, String prop, String[] attrs )
	{
		Vector methods = children( xe, "method" );
		for ( int i = 0; i < methods.size(); i++ )
		{
			XmlElement m = (XmlElement) methods.elementAt( i );
			// The key is the interface, the method name, then the parameter types; when
			// method-intf is absent, the first key is null.
			Vector keys = new Vector();
			keys.addElement( text( m, "method-intf" ) );
			keys.addElement( text( m, "method-name" ) );
			XmlElement params = child( m, "method-params" );
			if ( params != null )
			{
				Vector ps = children( params, "method-param" );
				for ( int p = 0; p < ps.size(); p++ )
					keys.addElement( ((XmlElement) ps.elementAt( p )).getIncludedContent() );
				// An empty method-params adds "", so the key of a no-argument method, [intf, name,
				// ""], differs from that of a method element without method-params, [intf, name].
				if ( ps.size() == 0 )
					keys.addElement( "" );
			}
			for ( int a = 0; a < attrs.length; a++ )
				if ( attrs[a] != null )
					AssemblyLocator.addAttribute( text( m, "ejb-name" ), prop, keys, attrs[a] );
		}
	}

	static XmlElement readDescriptor( ZipFile zip, PrintWriter err ) throws IOException
	{
		ZipEntry ze = zip.getEntry( "META-INF/ejb-jar.xml" );
		if ( ze == null )
		{
			err.println( "Deployment descriptor (META-INF/ejb-jar.xml) not found in " + zip.getName() );
			return null;
		}
		InputStream is = zip.getInputStream( ze );
		XmlParser parser = new XmlParser( is );
		XmlElement xe = parser.parse();
		is.close();
		// Each failure prints a message to err and returns null, which compile treats as no jar.
		if ( parser.errorInFile() )
		{
			err.println( "META-INF/ejb-jar.xml line " + parser.getErrorLine() + ": " + parser.getError() );
			return null;
		}
		if ( xe == null || !xe.content.equalsIgnoreCase( "ejb-jar" ) )
		{
			err.println( "META-INF/ejb-jar.xml must have a root tag named \"ejb-jar\"" );
			return null;
		}
		return xe;
	}

	/**
	 * The generators of one bean, their descriptor entries set; null after a validation error.
	 */
	static EjbGenerator[] generators( XmlElement bean, ClassLoader loader, File src, PrintWriter err ) throws Exception
	{
		String ejbName = text( bean, "ejb-name" );
		// Loading with initialize false does not run the classes' static initializers; an unknown
		// class name throws, and compile passes the exception to its caller.
		Class home = Class.forName( text( bean, "home" ), false, loader );
		Class remote = Class.forName( text( bean, "remote" ), false, loader );
		Class beanClass = Class.forName( text( bean, "ejb-class" ), false, loader );
		boolean entity = bean.content.equalsIgnoreCase( "entity" );

		EjbGenerator[] gens;
		// The remote interface's generator only names the class: the object generator writes its class
		EjbGenerator remoteGen = new EjbGenerator( remote, src ) {
			public boolean validateInterface( PrintWriter err ) { return true; }
			public void generateInterface() {}
			public void generateWrapper() {}
		};
		if ( entity )
		{
			// the key fields first: primkey-field, or the public fields of the key class
			Vector cmp = children( bean, "cmp-field" );
			Class keyClass = Class.forName( text( bean, "prim-key-class" ), false, loader );
			Vector fields = new Vector();
			String pk = text( bean, "primkey-field" );
			if ( pk != null )
				fields.addElement( pk );
			else
				for ( int i = 0; i < keyClass.getFields().length; i++ )
					fields.addElement( keyClass.getFields()[i].getName() );
			// Key fields come first and keyCount marks where they end; cmp-fields already named as
			// keys are not repeated. Primkey-field id with cmp-fields id and name gives {id, name}
			// and keyCount 1.
			int keyCount = fields.size();
			for ( int i = 0; i < cmp.size(); i++ )
			{
				String f = text( (XmlElement) cmp.elementAt( i ), "field-name" );
				if ( !fields.contains( f ) )
					fields.addElement( f );
			}
			String[] fa = new String[fields.size()];
			fields.copyInto( fa );
			EntityHomeGenerator hg = new EntityHomeGenerator( home, src, remoteGen, fa, keyCount, keyClass );
			// hg.bean is set after construction because the bean generator's constructor needs the
			// home generator.
			hg.bean = new EntityBeanGenerator( beanClass, src, hg, false, false );
			gens = new EjbGenerator[] { hg, hg.bean };
		}
		else
		{
			// Only a session-type of Stateful, in any case, makes a stateful home; an absent or
			// different value gives stateless.
			boolean stateful = "Stateful".equalsIgnoreCase( text( bean, "session-type" ) );
			// The home and the object each refer to the other
			SessionHomeGenerator hg = new SessionHomeGenerator( home, src, remoteGen, null, stateful );
			BeanGenerator b = new SessionBeanGenerator( beanClass, src, hg, false, false );
			// Must be set before generation, because txAttribute and genInit read it.
			b.beanManagedTx = "Bean".equalsIgnoreCase( text( bean, "transaction-type" ) );
			hg.bean = b;
			gens = new EjbGenerator[] { hg, b };
		}
		String[][] env = table( bean, "env-entry", new String[] { "env-entry-name", "env-entry-type", "env-entry-value" } );
		String[][] ejbRefs = table( bean, "ejb-ref", new String[] { "ejb-ref-name", "home", "remote", "ejb-ref-type" } );
		String[][] resRefs = table( bean, "resource-ref", new String[] { "res-ref-name", "res-type", "res-auth" } );
		boolean ok = true;
		for ( int i = 0; i < gens.length; i++ )
		{
			// These descriptor values are set on every generator before any validateInterface
			// call.
			gens[i].ejbName = ejbName;
			gens[i].envEntries = env;
			gens[i].ejbRefs = ejbRefs;
			gens[i].resRefs = resRefs;
		}
		// Validation continues after a failing generator, so every error of the bean is printed.
		for ( int i = 0; i < gens.length; i++ )
			if ( !gens[i].validateInterface( err ) )
				ok = false;
		return ok ? gens : null;
	}

	/**
	 * Returns true when the output jar was written.
	 */
	public static boolean compile( File in, File out, PrintWriter err ) throws Exception
	{
		// Opened before the try, so the finally can close it on every path, the early returns
		// included.
		ZipFile zip = new ZipFile( in );
		File work = null;
		URLClassLoader loader = null;
		try {
		XmlElement root = readDescriptor( zip, err );
		if ( root == null )
			return false;

		work = Files.createTempDirectory( "blxejbc" ).toFile();
		File src = new File( work, "src" );
		File classes = new File( work, "classes" );
		classes.mkdirs();
		// The parent is this compiler's loader, so the bean classes resolve the javax.ejb and
		// server types through it.
		loader = new URLClassLoader( new URL[] { in.toURI().toURL() }, EjbCompiler.class.getClassLoader() );

		readAssembly( child( root, "assembly-descriptor" ) );
		Vector beans = new Vector();
		XmlElement eb = child( root, "enterprise-beans" );
		// Session beans come before entity beans, whatever their order in the descriptor.
		beans.addAll( children( eb, "session" ) );
		beans.addAll( children( eb, "entity" ) );
		boolean ok = true;
		Vector gens = new Vector();
		for ( int i = 0; i < beans.size(); i++ )
		{
			EjbGenerator[] g = generators( (XmlElement) beans.elementAt( i ), loader, src, err );
			if ( g == null )
				ok = false;
			else
				for ( int j = 0; j < g.length; j++ )
					gens.addElement( g[j] );
		}
		if ( !ok )
		{
			err.println( "Validation errors, no EJB jar written" );
			err.flush();
			return false;
		}
		for ( int i = 0; i < gens.size(); i++ )
		{
			EjbGenerator g = (EjbGenerator) gens.elementAt( i );
			g.generateInterface();
			g.generateWrapper();
		}

		Vector args = new Vector();
		// -proc:none skips annotation processing, and -nowarn with -XDsuppressNotes keeps the
		// output to errors.
		args.addElement( "-proc:none" );
		args.addElement( "-nowarn" );
		args.addElement( "-XDsuppressNotes" );
		args.addElement( "-d" );
		args.addElement( classes.getPath() );
		args.addElement( "-cp" );
		// javac sees the input jar first, then this process's class path with the server classes.
		args.addElement( in.getPath() + File.pathSeparator + System.getProperty( "java.class.path" ) );
		addSources( src, args );
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if ( javac == null )
		{
			err.println( "No Java compiler: run blxejbc on a JDK" );
			return false;
		}
		String[] a = new String[args.size()];
		args.copyInto( a );
		// Flushed so the messages written so far appear before the compiler's own output.
		err.flush();
		// Null streams make the compiler use System.in, System.out and System.err; a nonzero
		// result means compile errors.
		if ( javac.run( null, null, null, a ) != 0 )
		{
			err.println( "Compile errors in the generated classes, no EJB jar written" );
			err.flush();
			return false;
		}

		// The output file is created only after a successful compile, so any earlier failure
		// leaves no jar.
		ZipOutputStream zo = new ZipOutputStream( new FileOutputStream( out ) );
		Hashtable written = new Hashtable();
		for ( Enumeration e = zip.entries(); e.hasMoreElements(); )
		{
			ZipEntry ze = (ZipEntry) e.nextElement();
			written.put( ze.getName(), ze );
			// A fresh ZipEntry carrying only the name lets the output stream work out size, CRC
			// and compression itself.
			zo.putNextEntry( new ZipEntry( ze.getName() ) );
			InputStream is = zip.getInputStream( ze );
			copy( is, zo );
			is.close();
			zo.closeEntry();
		}
		// Generated classes go in after the input's entries, and any path already in the input is
		// skipped, so the input's version wins.
		addClasses( classes, "", zo, written );
		zo.close();
		return true;
		}
		finally {
			zip.close();
			if ( loader != null )
				loader.close();
			if ( work != null )
				delete( work );
		}
	}

	static void delete( File f )
	{
		// Children are deleted first because File.delete does not remove a non-empty directory;
		// listFiles returns null for a plain file, which ends the recursion.
		File[] list = f.listFiles();
		for ( int i = 0; list != null && i < list.length; i++ )
			delete( list[i] );
		f.delete();
	}

	static void addSources( File dir, Vector args )
	{
		File[] list = dir.listFiles();
		for ( int i = 0; list != null && i < list.length; i++ )
			if ( list[i].isDirectory() )
				addSources( list[i], args );
			else if ( list[i].getName().endsWith( ".java" ) )
				args.addElement( list[i].getPath() );
	}

	static void addClasses( File dir, String prefix, ZipOutputStream zo, Hashtable written ) throws IOException
	{
		File[] list = dir.listFiles();
		for ( int i = 0; list != null && i < list.length; i++ )
		{
			String name = prefix + list[i].getName();
			if ( list[i].isDirectory() )
				addClasses( list[i], name + "/", zo, written );
			else if ( written.get( name ) == null )
			{
				zo.putNextEntry( new ZipEntry( name ) );
				InputStream is = Files.newInputStream( list[i].toPath() );
				copy( is, zo );
				is.close();
				zo.closeEntry();
			}
		}
	}

	static void copy( InputStream is, OutputStream os ) throws IOException
	{
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ( (n = is.read( buf )) > 0 )
			os.write( buf, 0, n );
	}

	public static void main( String[] args )
	{
		if ( args.length != 2 )
		{
			System.err.println( "Usage: blxejbc <in.jar> <out.jar>" );
			// Exit codes: 2 for wrong arguments, 0 when the jar was written, 1 for any failure or
			// exception.
			System.exit( 2 );
		}
		PrintWriter err = new PrintWriter( System.err, true );
		try {
			if ( compile( new File( args[0] ), new File( args[1] ), err ) )
			{
				System.out.println( "Wrote " + args[1] );
				System.exit( 0 );
			}
		}
		catch ( Exception e ) {
			err.println( "blxejbc: " + e );
		}
		System.exit( 1 );
	}
}
