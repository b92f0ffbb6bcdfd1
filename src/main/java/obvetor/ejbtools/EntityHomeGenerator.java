/*
 * Validates a CMP entity home interface against the bean and remote classes, and generates its
 * EntityHomeObject implementation and remote wrapper. It shares its field list, key count and key
 * class with the EntityBeanGenerator held in bean, whose generated object does the row work. The
 * home code creates such objects, fills their key fields and calls their create, remove and
 * key-string methods. finder turns a finder name into a cmp-field and an SQL condition; validation
 * checks the result and generation passes it to getFinderQuery.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * Writes the home of a CMP entity bean: an EntityHomeObject over the table and columns the
 * server's settings name for the bean's cmp-fields. create inserts a row, findByPrimaryKey and
 * the finders find+Field+(Equals|LessThan|GreaterThan|Between), as the entity wizard names them,
 * select rows, remove(key) deletes one.
 */
public class EntityHomeGenerator extends HomeGenerator
{
	EjbGenerator remote;
	EntityBeanGenerator bean;
	String[] fields;	// the key fields first
	/**
	 * How many leading entries of fields form the primary key.
	 */
	int keyCount;
	Class keyClass;

	/**
	 * Each finder suffix paired with the SQL condition that follows its column; Between is the
	 * only kind that takes two arguments.
	 */
	static final String[][] finderKinds = { {"Equals", " = ?"}, {"LessThan", " < ?"}, {"GreaterThan", " > ?"}, {"Between", " BETWEEN ? AND ?"} };

	public EntityHomeGenerator( Class classObj, File srcDir, EjbGenerator remote, String[] fields, int keyCount, Class keyClass )
	{
		super( classObj, srcDir );
		this.remote = remote;
		this.fields = fields;
		this.keyCount = keyCount;
		this.keyClass = keyClass;
	}

	/** {field, condition} of a finder's name, or null. */
	String[] finder( String name )
	{
		for ( int k = 0; k < finderKinds.length; k++ )
			if ( name.startsWith( "find" ) && name.endsWith( finderKinds[k][0] ) )
			{
				String f = name.substring( 4, name.length() - finderKinds[k][0].length() );
				if ( f.length() == 0 )
					return null;
				f = Character.toLowerCase( f.charAt( 0 ) ) + f.substring( 1 );
				for ( int i = 0; i < fields.length; i++ )
					if ( fields[i].equals( f ) )
						return new String[] { f, finderKinds[k][1] };
			}
		return null;
	}

	public boolean validateInterface( PrintWriter err ) throws IOException
	{
		// Resets the accumulated state so each validation run starts clean.
		valid = true;
		this.err = err;
		if ( !javax.ejb.EJBHome.class.isAssignableFrom( classObj ) )
			validationError( "Class must extend the \"EJBHome\" interface." );
		for ( int i = 0; i < classMethods.length; i++ )
		{
			Method m = classMethods[i];
			String name = m.getName();
			if ( name.equals( "create" ) )
			{
				findMatchingMethod( bean, m, "ejbCreate", "No matching \"ejbCreate\" in bean-class for \"create" );
				findMatchingMethod( bean, m, "ejbPostCreate", "No matching \"ejbPostCreate\" in bean-class for \"create" );
				validateExceptions( name, m.getExceptionTypes(), javax.ejb.CreateException.class, java.rmi.RemoteException.class );
			}
			else if ( name.equals( "findByPrimaryKey" ) )
			{
				// The single parameter must be exactly the key class.
				if ( m.getParameterTypes().length != 1 || m.getParameterTypes()[0] != keyClass )
					validationError( "\"findByPrimaryKey\" must take the primary key class " + keyClass.getName() );
			}
			else if ( name.startsWith( "find" ) )
			{
				String[] f = finder( name );
				if ( f == null )
					validationError( "Finder \"" + name + "\" names no cmp-field, or no Equals, LessThan, GreaterThan or Between" );
				else if ( m.getParameterTypes().length != (f[1].indexOf( "BETWEEN" ) >= 0 ? 2 : 1) )
					validationError( "Finder \"" + name + "\" has the wrong number of arguments" );
			}
			else
				continue;
			if ( name.startsWith( "find" ) )
				validateExceptions( name, m.getExceptionTypes(), javax.ejb.FinderException.class, java.rmi.RemoteException.class );
			// A finder returning a Collection may yield many objects; create, findByPrimaryKey and
			// single-object finders must return exactly the remote interface.
			if ( !name.startsWith( "find" ) || !java.util.Collection.class.isAssignableFrom( m.getReturnType() ) )
				if ( m.getReturnType() != remote.classObj )
					validationError( "\"" + name + "\" returns " + usableClassName( m.getReturnType() ) + ", must return " + remote.className );
		}
		return valid;
	}

	public void generateInterface() throws IOException
	{
		// The field names and key count written into the generated constructor are the arrays the
		// bean object indexes, so both generated classes agree on field order.
		String name = getImplName();
		String obj = bean.getImplName();
		String rc = remote.className;
		PrintWriter out = startFile( name );

		out.println( "public class " + name + " extends obvetor.ejb.EntityHomeObject implements " + className );
		out.println( "{" );
		out.println( "\tobvetor.ejb.EjbMetaDataImpl _ds_metaData = null;" );
		out.println();
		genStatics( out );
		out.println( "\tpublic " + name + "() throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.print( "\t\t_ds_fields = new String[] {" );
		for ( int i = 0; i < fields.length; i++ )
			out.print( (i > 0 ? ", " : " ") + quote( fields[i] ) );
		out.println( " };" );
		out.println( "\t\t_ds_keyCount = " + keyCount + ";" );
		genEnv( out );
		genRequiredRefs( out );
		out.println( "\t}" );
		out.println();

		out.println( "\tprotected obvetor.ejb.EntityObject _ds_newObject() throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.println( "\t\treturn new " + obj + "( this );" );
		out.println( "\t}" );
		out.println();
		out.println( "\tpublic Class getRemoteClass()" );
		out.println( "\t{" );
		out.println( "\t\treturn " + rc + ".class;" );
		out.println( "\t}" );
		out.println();
		out.println( "\tpublic javax.ejb.EJBHome getHomeCtx( String auth, String ctx ) throws java.rmi.RemoteException" );
		out.println( "\t{" );
		out.println( "\t\tif ( auth == null && ctx == null )" );
		// Callers with neither auth nor ctx share one cached wrapper per home number; all others
		// get a new exported wrapper.
		out.println( "\t\t\treturn " + getWrapperName() + ".getNullInstance( getRefnum() );" );
		out.println( "\t\treturn new " + getWrapperName() + "( auth, ctx, getRefnum() );" );
		out.println( "\t}" );
		out.println();
		out.println( "\tpublic javax.ejb.EJBMetaData getEJBMetaData() throws java.rmi.RemoteException" );
		out.println( "\t{" );
		// Metadata is built on the first request and reused after that.
		out.println( "\t\tif ( _ds_metaData == null )" );
		out.println( "\t\t\t_ds_metaData = new obvetor.ejb.EjbMetaDataImpl( this, " + className + ".class, " + rc + ".class, "
			+ usableClassName( keyClass ) + ".class, false, false );" );
		out.println( "\t\treturn _ds_metaData;" );
		out.println( "\t}" );
		out.println();
		out.println( "\tpublic void remove( Object primaryKey ) throws java.rmi.RemoteException, javax.ejb.RemoveException" );
		out.println( "\t{" );
		// Remove by key goes through a fresh object: setting its key fields is enough for its
		// remove to run ejbRemove and delete that row.
		out.println( "\t\t" + obj + " _ds_obj = new " + obj + "( this );" );
		out.println( "\t\t_ds_obj._ds_setFromkey( primaryKey );" );
		out.println( "\t\t_ds_obj.remove();" );
		out.println( "\t}" );

		for ( int i = 0; i < classMethods.length; i++ )
		{
			Method m = classMethods[i];
			String mn = m.getName();
			if ( !mn.equals( "create" ) && !mn.startsWith( "find" ) )
				continue;
			out.println();
			out.print( "\tpublic " + usableClassName( m.getReturnType() ) + " " + mn + params( m ) + " throws " );
			genExceptions( out, m.getExceptionTypes() );
			out.println();
			out.println( "\t{" );
			out.println( "\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_env );" );
			if ( mn.equals( "create" ) )
			{
				// Order matters: ejbCreate sets the fields, _ds_create may assign an automatic key
				// and inserts the row, and ejbPostCreate runs once the row and key exist.
				out.println( "\t\t" + obj + " _ds_obj = new " + obj + "( this );" );
				out.println( "\t\t_ds_obj._ds_getBean().ejbCreate" + args( m ) + ";" );
				out.println( "\t\t_ds_obj._ds_create();" );
				out.println( "\t\t_ds_obj._ds_getBean().ejbPostCreate" + args( m ) + ";" );
				out.println( "\t\treturn (" + rc + ") _ds_obj._ds_getBeanCtx();" );
			}
			else if ( mn.equals( "findByPrimaryKey" ) )
			{
				out.println( "\t\t" + obj + " _ds_obj = new " + obj + "( this );" );
				// No row is read here; the key string built from the key fields is what
				// locateByKey uses.
				out.println( "\t\t_ds_obj._ds_setFromkey( _ds_arg_0 );" );
				out.println( "\t\treturn (" + rc + ") locateByKey( _ds_obj._ds_getKeyString() );" );
			}
			else
			{
				// finder gives a non-null result here only for names that validateInterface
				// accepted.
				String[] f = finder( mn );
				out.print( "\t\tjava.util.Vector _ds_found = _ds_find( getFinderQuery( " + quote( f[0] ) + ", " + quote( f[1] ) + " ), new Object[] { _ds_arg_0" );
				out.println( (m.getParameterTypes().length > 1 ? ", _ds_arg_1" : "") + " } );" );
				// A Collection return type hands back the whole Vector; otherwise the first match
				// is returned, and an empty result throws ObjectNotFoundException naming the
				// method.
				if ( java.util.Collection.class.isAssignableFrom( m.getReturnType() ) )
					out.println( "\t\treturn _ds_found;" );
				else
				{
					out.println( "\t\tif ( _ds_found.size() == 0 )" );
					out.println( "\t\t\tthrow new javax.ejb.ObjectNotFoundException( \"" + mn + "\" );" );
					out.println( "\t\treturn (" + rc + ") _ds_found.elementAt( 0 );" );
				}
			}
			out.println( "\t}" );
		}
		out.println( "}" );
		out.close();
	}

	public void generateWrapper() throws IOException
	{
		// The entity wrapper adds nothing to the shared body, so only the closing brace is left to
		// write.
		PrintWriter pw = startHomeWrapper( true, remote );
		pw.println();
		pw.println( "}" );
		pw.close();
	}
}
