/*
 * Validates a session bean's home interface and writes the Java source of its home implementation
 * and wrapper. The constructor records the remote-interface and bean generators and turns the
 * stateful flag into stateless, which later chooses between one shared bean instance and one new
 * bean per create call. validateInterface checks each create method against the bean's ejbCreate
 * methods, its exceptions and its return type, while generateInterface emits a class extending
 * obvetor.ejb.HomeObject with one create implementation per create method, a home-context accessor
 * and lazily built metadata. generateWrapper closes the wrapper begun by startHomeWrapper.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

//------------------------------------------------------

public class SessionHomeGenerator extends HomeGenerator
{
	EjbGenerator remote;
	EjbGenerator bean;
	/**
	 * Inverse of the constructor's stateful argument.
	 */
	boolean stateless;

	public SessionHomeGenerator(Class classObj, File srcDir, EjbGenerator remote, EjbGenerator bean, boolean stateful)
	{
		super( classObj, srcDir );

		this.remote = remote;
		this.bean = bean;
		this.stateless = !stateful;
	}

	//---------------------------------------

	public boolean validateInterface( PrintWriter err ) throws IOException
	{
		// Reset on every call before the checks; this value is what the method returns.
		valid = true;

		this.err = err;

		//----- Extends javax.ejb.EJBHome ?

		if ( !javax.ejb.EJBHome.class.isAssignableFrom( classObj ) )
		{
			validationError( "Class must extend the \"EJBHome\" interface." );
		}

		//----- For each create method in the home interface, verify that there is a matching 'ejbCreate' method in the bean class.

		for ( int i=0; i<classMethods.length; ++i )
		{
			Method m = classMethods[i];
			String name = m.getName();
			m.getModifiers();

			// Only methods named exactly create are checked: each needs a matching ejbCreate in
			// the bean, its throws clause is checked against CreateException and RemoteException,
			// and its return type is compared with the remote interface class by identity, so a
			// supertype or subtype is also reported.
			if ( name.equals( "create" ) )
			{
				// Verify that this method exists in the bean interface:

				findMatchingMethod( bean, m, "ejbCreate", "No matching \"ejbCreate\" in bean-class for \"create" );

				// Verify that the exceptions match -
				validateExceptions( "create", m.getExceptionTypes(), javax.ejb.CreateException.class, java.rmi.RemoteException.class );

				// Verify that the method returns the correct type -
				if ( m.getReturnType() != remote.classObj )
				{
					validationError( "\"create\" returns " + usableClassName(m.getReturnType()) + ", must return " + remote.className );
				}
			}
		}

        //-------

        return valid;
    }
    //---------------------------------------

    public void generateInterface() throws IOException
    {

        String homeClassName = getImplName();
        PrintWriter outPrt = getOutputStream( homeClassName );

        outPrt.println( "/* Automatically generated file by Acme Tools EJB compiler */" );
        outPrt.println();

        // A null packageName leaves the generated class in the default package.
        if (packageName != null)
        {
            outPrt.println("package " + packageName + ";");
            outPrt.println();
        }

        outPrt.println("import java.rmi.server.*;");
        outPrt.println("import java.rmi.*;");
        outPrt.println("import javax.ejb.*;");

        outPrt.println();

        //----

        outPrt.println( "public class " + homeClassName + " extends obvetor.ejb.HomeObject implements " + className );
        outPrt.println( "{" );
        outPrt.println();
        // A static that each generated constructor overwrites with the instance being built.
        outPrt.println( "\tstatic " + homeClassName + " homeInstance = null;" );
        outPrt.println( "\tobvetor.ejb.EjbMetaDataImpl _ds_metaData = null;" );
        outPrt.println();
        // Stateless homes get one bean field that every create call shares.
        if ( stateless )
        {
            outPrt.println( "\t\t" + bean.getImplName() + " _ds_obj = null;" );
            outPrt.println();
        }

        //---
        // Returns the class of the remote interface.
        outPrt.println( "\tpublic Class getRemoteClass()" );
        outPrt.println( "\t{" );
        outPrt.print(   "\t\treturn " );
        outPrt.print( remote.className );
        outPrt.println( ".class;" );
        outPrt.println( "\t}" );
        outPrt.println();
        //---

        //----

        genStatics( outPrt );

        //----

        outPrt.println( "\tpublic " + homeClassName + "() throws java.rmi.RemoteException" );
        outPrt.println( "\t{" );
        // Passes the stateless flag to the base constructor, emitting for example
        // "super(true,false);" for a stateful bean.
        outPrt.println( "\t\tsuper(true," + stateless + ");" );
        outPrt.println( "\t\thomeInstance = this;" );

        genEnv( outPrt );
        genRequiredRefs( outPrt );

        outPrt.println( "\t}" );
        outPrt.println();

        // === For each create method in the home interface, generate an implementation. ===

        for (int i = 0; i < classMethods.length; i++)
        {
            Method m = classMethods[i];
            String name = m.getName();

            if (name.equals("create"))
            {
                Class[] argTypes = m.getParameterTypes();

                // Parameters are named _ds_arg_0 upward, one per line; create(String, int) emits
                // "String _ds_arg_0," and "int _ds_arg_1", then the closing parenthesis and throws
                // clause.
                outPrt.print("\tpublic " + remote.className + " create(");
                if (argTypes.length > 0)
                {
                    outPrt.println();
                    for (int a = 0; a < argTypes.length; a++)
                    {
                        outPrt.print( "\t\t" + usableClassName(argTypes[a]) + " _ds_arg_" + a );
                        if (a < argTypes.length - 1)
                            outPrt.print(",");

                        outPrt.println();
                    }
                    outPrt.print( "\t\t" );
                }
                outPrt.print( ") throws " );
                genExceptions( outPrt, m.getExceptionTypes() );

                //----

                outPrt.println();
                outPrt.println( "\t{" );

                // Emitted first in every create, before the bean is built or reused.
                outPrt.println( "\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_env );" );

                if (stateless)
                {
                    // Double-checked creation under the home's lock. ejbCreate runs inside the
                    // block, only when the inner check also found no instance, and receives none of
                    // the create arguments.
                    outPrt.println( "\t\tif ( _ds_obj == null ) synchronized (this) {" );
                    outPrt.println( "\t\t\tif ( _ds_obj == null ) {" );
                    outPrt.println( "\t\t\t\t_ds_obj =  new " + bean.getImplName() + "(this);" );

                    outPrt.println( "\t\t\t\t_ds_obj._ds_getBean().ejbCreate();" );
                    outPrt.println( "\t\t\t}" );

                    outPrt.println( "\t\t}" );
                }
                else
                {
                    // Stateful: each call builds a new bean, passes the create arguments to
                    // ejbCreate in order, then calls ejbActivate before returning.
                    outPrt.println( "\t\t" + bean.getImplName() + " _ds_obj = new " + bean.getImplName() + "(this);" );

                    outPrt.print(   "\t\t_ds_obj._ds_getBean().ejbCreate(" );
                    if (argTypes.length > 0)
                    {
                        outPrt.println();
                        for (int a = 0; a < argTypes.length; a++)
                        {
                            outPrt.print( "\t\t_ds_arg_" + a );
                            if (a < argTypes.length - 1)
                                outPrt.print(",");

                            outPrt.println();
                        }
                        outPrt.print( "\t\t" );
                    }
                    outPrt.println( ");" );

                    outPrt.println( "\t\t_ds_obj._ds_getBean().ejbActivate();" );
                }

                // Both branches return the bean's context cast to the remote interface; in the
                // stateless case every caller gets the context of the same shared bean.
                outPrt.println( "\t\treturn (" + remote.className + ") _ds_obj._ds_getBeanCtx();" );

                outPrt.println( "\t}" );
                outPrt.println();
            }
        }


        //---------------

        outPrt.println("\tpublic javax.ejb.EJBHome getHomeCtx( String auth, String ctx ) throws java.rmi.RemoteException");
        outPrt.println("\t{");
        // Null auth and null ctx give the wrapper's shared null instance; any other pair gets a
        // new wrapper.
        outPrt.println("\t\tif ( auth == null && ctx == null )");
        outPrt.println("\t\t\treturn " + getWrapperName() + ".getNullInstance( getRefnum());");
        outPrt.println("\t\treturn new " + getWrapperName() + "( auth, ctx, getRefnum());");
        outPrt.println("\t}");
        outPrt.println();

        //----

        outPrt.println( "\tpublic EJBMetaData getEJBMetaData() throws java.rmi.RemoteException" );
        outPrt.println( "\t{" );
        // Built once, on first request, under the home's lock; the last literals emit true and the
        // stateless flag, e.g. "null, true, false );" for a stateful bean.
        outPrt.println( "\t\tif ( _ds_metaData == null ) synchronized (this) {" );

        outPrt.println( "\t\t\tif ( _ds_metaData == null )" );

        outPrt.println( "\t\t\t\t_ds_metaData = new obvetor.ejb.EjbMetaDataImpl(" );
        outPrt.println( "\t\t\t\t\tthis," );
        outPrt.println( "\t\t\t\t\t" + className + ".class," );
        outPrt.println( "\t\t\t\t\t" + remote.className + ".class," );
        outPrt.println( "\t\t\t\t\tnull, true, " + stateless + " );" );

        outPrt.println( "\t\t}" );

        outPrt.println( "\t\treturn _ds_metaData;" );

        outPrt.println( "\t}" );
        outPrt.println();

        // === End of class.

        outPrt.println("}");

        // Close this thing

        outPrt.close();

    }
    //------------------------------------------
    public void generateWrapper()
    throws IOException
    {
        // The wrapper gets no members beyond what startHomeWrapper writes before its body is
        // closed.
        PrintWriter pw = startHomeWrapper( false, remote );
        pw.println();
        pw.println("}");
        pw.close();
    }
}
