/*
 * Generates the Java source of the object class behind a container-managed entity bean by filling
 * in the hooks of the generic bean generator. The cmp-field names, key count and key class come
 * from the paired EntityHomeGenerator, with the key fields first, so every emitted method uses the
 * same field array: indexes 0 to keyCount-1 are the key, the rest follow. The emitted class reads
 * the row and calls ejbLoad before each business call, and calls ejbStore and writes the row after
 * it. It also builds and parses the key as an object and as a string, binds statement parameters
 * in the order the find, update and create queries expect, and reads result columns back into the
 * bean's public fields.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * Writes the object of a CMP entity bean: an EntityObject that moves the bean's public cmp-fields
 * to and from its row, loading before and storing after each remote call.
 */
public class EntityBeanGenerator extends BeanGenerator
{
	/**
	 * The home generator that supplies the cmp-field list, key count and key class; the same
	 * object is also passed to the superclass as the home.
	 */
	EntityHomeGenerator ehome;

	public EntityBeanGenerator( Class classObj, File srcDir, EntityHomeGenerator home, boolean checkCompiles, boolean lint )
	{
		super( classObj, srcDir, home, checkCompiles, lint );
		ehome = home;
	}

	/**
	 * Looks up the type of the i-th cmp-field by reflection; getField sees only public fields,
	 * inherited ones included, so a missing or non-public field gives null. Generation expects
	 * validateInterface to have ruled that out.
	 */
	Class fieldType( int i )
	{
		try {
			return classObj.getField( ehome.fields[i] ).getType();
		}
		catch ( NoSuchFieldException e ) {
			return null;
		}
	}

	/**
	 * Runs the common bean checks, then requires EntityBean and a public field for each cmp-field;
	 * the loop does not stop at the first bad field, and the accumulated valid flag is returned.
	 */
	public boolean validateInterface( PrintWriter err ) throws IOException
	{
		super.validateInterface( err );
		if ( !javax.ejb.EntityBean.class.isAssignableFrom( classObj ) )
			validationError( "Bean class must implement \"EntityBean\"" );
		for ( int i = 0; i < ehome.fields.length; i++ )
			if ( fieldType( i ) == null )
				validationError( "cmp-field \"" + ehome.fields[i] + "\" is no public field of the bean class" );
		return valid;
	}

	String baseClass()
	{
		return "obvetor.ejb.EntityObject";
	}

	String homeType()
	{
		return "obvetor.ejb.EntityHomeObject";
	}

	void genInit( PrintWriter out )
	{
		// The context is created first, the object is exported, and only then is the context given
		// to the bean, so setEntityContext receives a context already bound to this exported
		// object.
		out.println( "\t\t_ds_context = new obvetor.ejb.EjbEntityContext( home, this, null );" );
		HomeGenerator.genExport( out, "\t\t" );
		out.println( "\t\t_ds_bean.setEntityContext( _ds_context );" );
	}

	void genAttach( PrintWriter out, Method m )
	{
	}

	void genDetach( PrintWriter out )
	{
	}

	/**
	 * Emitted at the start of each business call: the row is read into the public fields before
	 * ejbLoad, so the bean's own load logic sees current values.
	 */
	void genBefore( PrintWriter out )
	{
		out.println( "\t\t\t_ds_load();" );
		out.println( "\t\t\t_ds_bean.ejbLoad();" );
	}

	/**
	 * Mirror of genBefore: ejbStore runs before the row update, so field changes it makes are
	 * written too.
	 */
	void genAfter( PrintWriter out, Method m )
	{
		out.println( "\t\t\t_ds_bean.ejbStore();" );
		out.println( "\t\t\t_ds_update();" );
	}

	/** remove deletes the row; a timeout only lets the object go. */
	void genRemove( PrintWriter out )
	{
		// The emitted remove sets the bean's naming map, runs ejbRemove while the fields are still
		// loaded, deletes the row, then releases the object with unregisterTimeouts true.
		out.println( "\tpublic void remove() throws java.rmi.RemoteException, javax.ejb.RemoveException" );
		out.println( "\t{" );
		out.println( "\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_home._ds_env );" );
		out.println( "\t\t_ds_bean.ejbRemove();" );
		out.println( "\t\t_ds_delete();" );
		out.println( "\t\t_ds_remove( true );" );
		out.println( "\t}" );
		out.println();
		out.println( "\tprotected void _ds_remove( boolean unregisterTimeouts )" );
		out.println( "\t{" );
		out.println( "\t\t_ds_context.remove();" );
		out.println( "\t\t_ds_removeRefs( unregisterTimeouts );" );
		genUnexport( out );
		out.println( "\t}" );
	}

	/** The JDBC getter of a field type: "getInt(i)", or "getObject(i, T.class)". */
	static String getter( Class t )
	{
		if ( t == String.class )
			return "getString";
		if ( t.isPrimitive() && t != char.class )
		{
			String n = t.getName();
			return "get" + Character.toUpperCase( n.charAt( 0 ) ) + n.substring( 1 );
		}
		return null;
	}

	/** The value of a field from its key-string token s. */
	static String parse( Class t, String s )
	{
		if ( t == String.class )
			return s;
		if ( t == char.class || t == Character.class )
			return s + ".charAt(0)";
		if ( t.isPrimitive() )
		{
			String n = t.getName();
			// The wrapper name is the capitalised primitive name except for int, whose wrapper is
			// Integer; the parse method keeps the primitive name, so int yields
			// java.lang.Integer.parseInt(s) and long yields java.lang.Long.parseLong(s). char was
			// handled above and never reaches this branch.
			String w = n.equals( "int" ) ? "Integer" : Character.toUpperCase( n.charAt( 0 ) ) + n.substring( 1 );
			return "java.lang." + w + ".parse" + Character.toUpperCase( n.charAt( 0 ) ) + n.substring( 1 ) + "(" + s + ")";
		}
		// Any other object type is converted through its static valueOf.
		return usableClassName( t ) + ".valueOf(" + s + ")";
	}

	void genExtra( PrintWriter out ) throws IOException
	{
		String[] f = ehome.fields;
		int kc = ehome.keyCount;
		String key = usableClassName( ehome.keyClass );
		// a key class of java.lang is the key field's own type; another one holds the key fields
		boolean single = kc == 1 && ehome.keyClass.getName().startsWith( "java." );

		out.println( "\tobvetor.ejb.EjbEntityContext _ds_context;" );
		out.println();
		// With a single java.* key the field is returned cast to the key type; a composite key
		// class is built with a no-arg constructor, and its same-named public fields are copied
		// from the bean.
		out.println( "\tpublic Object getPrimaryKey() throws java.rmi.RemoteException" );
		out.println( "\t{" );
		if ( single )
			out.println( "\t\treturn (" + key + ") _ds_bean." + f[0] + ";" );
		else
		{
			out.println( "\t\t" + key + " _ds_key = new " + key + "();" );
			for ( int i = 0; i < kc; i++ )
				out.println( "\t\t_ds_key." + f[i] + " = _ds_bean." + f[i] + ";" );
			out.println( "\t\treturn _ds_key;" );
		}
		out.println( "\t}" );
		out.println();

		// Inverse of getPrimaryKey; the emitted home uses it to put a key object's values into the
		// bean fields before remove or findByPrimaryKey.
		out.println( "\tpublic void _ds_setFromkey( Object key )" );
		out.println( "\t{" );
		if ( single )
			out.println( "\t\t_ds_bean." + f[0] + " = (" + key + ") key;" );
		else
			for ( int i = 0; i < kc; i++ )
				out.println( "\t\t_ds_bean." + f[i] + " = ((" + key + ") key)." + f[i] + ";" );
		out.println( "\t}" );
		out.println();

		// Each key field is appended in key order through EjbUtils.addLenStr; _ds_setKeyString
		// reads tokens back in the same order, so the two loops must keep that order.
		out.println( "\tpublic String _ds_getKeyString()" );
		out.println( "\t{" );
		out.println( "\t\tStringBuffer sb = new StringBuffer();" );
		for ( int i = 0; i < kc; i++ )
			out.println( "\t\tobvetor.ejb.EjbUtils.addLenStr( sb, String.valueOf( _ds_bean." + f[i] + " ) );" );
		out.println( "\t\treturn sb.toString();" );
		out.println( "\t}" );
		out.println();

		out.println( "\tpublic void _ds_setKeyString( String s ) throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.println( "\t\tobvetor.ejb.EjbKeyTokenizer t = new obvetor.ejb.EjbKeyTokenizer( s );" );
		for ( int i = 0; i < kc; i++ )
			out.println( "\t\t_ds_bean." + f[i] + " = " + parse( fieldType( i ), "t.next()" ) + ";" );
		out.println( "\t}" );
		out.println();

		// Statement parameters: the find query takes the keys, the update query the other fields
		// then the keys, the create query all fields.
		out.println( "\tpublic void _ds_setFindData( java.sql.PreparedStatement ps ) throws java.sql.SQLException" );
		out.println( "\t{" );
		for ( int i = 0; i < kc; i++ )
			out.println( "\t\tps.setObject( " + (i + 1) + ", _ds_bean." + f[i] + " );" );
		out.println( "\t}" );
		out.println();
		out.println( "\tpublic void _ds_setUpdateData( java.sql.PreparedStatement ps ) throws java.sql.SQLException" );
		out.println( "\t{" );
		// Example with five fields and two keys: f[2], f[3] and f[4] bind to parameters 1 to 3,
		// and the keys f[0] and f[1] bind to 4 and 5.
		for ( int i = kc; i < f.length; i++ )
			out.println( "\t\tps.setObject( " + (i - kc + 1) + ", _ds_bean." + f[i] + " );" );
		for ( int i = 0; i < kc; i++ )
			out.println( "\t\tps.setObject( " + (f.length - kc + i + 1) + ", _ds_bean." + f[i] + " );" );
		out.println( "\t}" );
		out.println();
		out.println( "\tpublic void _ds_setCreateData( java.sql.PreparedStatement ps ) throws java.sql.SQLException" );
		out.println( "\t{" );
		for ( int i = 0; i < f.length; i++ )
			out.println( "\t\tps.setObject( " + (i + 1) + ", _ds_bean." + f[i] + " );" );
		out.println( "\t}" );
		out.println();
		out.println( "\tpublic void _ds_getData( java.sql.ResultSet rs ) throws java.sql.SQLException" );
		out.println( "\t{" );
		// Columns are read by position i+1, so the result set must list columns in field order.
		for ( int i = 0; i < f.length; i++ )
		{
			Class t = fieldType( i );
			String g = getter( t );
			out.println( "\t\t_ds_bean." + f[i] + " = rs." + (g != null ? g + "( " + (i + 1) + " )" : "getObject( " + (i + 1) + ", " + usableClassName( t ) + ".class )") + ";" );
		}
		out.println( "\t}" );
		out.println();

		// A single int or long key left 0 by ejbCreate is the next automatic key (EnableAutoPkeys).
		out.println( "\tpublic void _ds_create() throws javax.ejb.CreateException, java.rmi.RemoteException" );
		out.println( "\t{" );
		// An error while fetching the next key is rethrown as CreateException carrying the SQL
		// message, so create callers see the declared exception type.
		Class kt = fieldType( 0 );
		if ( kc == 1 && (kt == int.class || kt == long.class) )
		{
			out.println( "\t\tif ( _ds_bean." + f[0] + " == 0 ) try {" );
			out.println( "\t\t\t_ds_bean." + f[0] + " = _ds_home.getNextAutoKey();" );
			out.println( "\t\t}" );
			out.println( "\t\tcatch ( java.sql.SQLException e ) {" );
			out.println( "\t\t\tthrow new javax.ejb.CreateException( e.getMessage() );" );
			out.println( "\t\t}" );
		}
		out.println( "\t\t_ds_insert();" );
		out.println( "\t}" );
	}
}
