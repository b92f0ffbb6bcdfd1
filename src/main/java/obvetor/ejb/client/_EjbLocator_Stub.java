/*
 * Client-side proxy that lets callers reach an EjbLocator either over RMI-IIOP or, when the target
 * lives in the same ORB process, by calling the servant directly. Each locate method first asks
 * Util.isLocal. On the remote path it writes the handle and string arguments to a request stream,
 * sends it, and narrows the returned object reference. On the local path it copies the arguments,
 * calls the servant, and copies the result back. The static Class fields are shared by all methods
 * and filled lazily through loadClass.
 */
package obvetor.ejb.client;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Implements EjbLocator so it can be narrowed to that interface; the inherited Stub supplies the
 * request, invoke, release and servant pre/post calls used below.
 */
public class _EjbLocator_Stub extends Stub implements EjbLocator {
	
	/**
	 * Single repository id reported by _ids; the ORB uses it to match this stub to remote objects
	 * of the EjbLocator interface.
	 */
	private static final String[] _type_ids = {"RMI:obvetor.ejb.client.EjbLocator:0000000000000000"};
	// Class objects used for marshalling, loaded on first use
	static Class ejbHandleClass;
	static Class stringClass;
	static Class ejbObjectClass;
	static Class ejbLocatorClass;
	static Class ejbHomeClass;
	public String[] _ids() { return _type_ids; }

	/**
	 * Resolves a class by name for the marshalling calls; a missing class is rethrown as
	 * NoClassDefFoundError, an unchecked Error, so the locate methods need not declare it.
	 */
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }}

	/**
	 * Three-argument form that resolves a home from the handle plus two strings; its operation
	 * name differs from the four-argument overload only by one more WStringValue, which is how the
	 * receiving side tells the overloads apart.
	 */
	public EJBHome locateEJBHome(EjbHandle arg0, String arg1, String arg2) throws RemoteException {
		
        // isLocal is true when the target object is served in this process, which selects the
        // in-process call instead of marshalling.
        if (!Util.isLocal(this)) {
            try {
                org.omg.CORBA.portable.InputStream in = null;
                try {
                    // The second argument true asks for a reply; the operation name lists each
                    // parameter type, with Java strings sent as CORBA WStringValue.
                    OutputStream out = (OutputStream) _request("locateEJBHome__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue", true);
                    // Arguments are written in declared order, handle first, since the receiver
                    // reads them back in that order; write_value takes the declared class, so each
                    // lazy Class field is set here on first use.
                    out.write_value(arg0, (ejbHandleClass != null ? ejbHandleClass : (ejbHandleClass = loadClass("obvetor.ejb.client.EjbHandle"))));
                    out.write_value(arg1, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    out.write_value(arg2, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);
                    // read_Object yields a bare object reference; PortableRemoteObject.narrow
                    // checks it and converts it to an EJBHome so the cast succeeds.
                    EJBHome __result = (EJBHome)PortableRemoteObject.narrow(in.read_Object(), (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))));
                    return __result;
                } catch (org.omg.CORBA.portable.ApplicationException ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
                    // The reply carries only the exception's repository id; since the interface
                    // declares no application exception to map it to, the id is handed to the
                    // caller inside an UnexpectedException.
                    String id = in.read_string();
                    throw new UnexpectedException(id);
                } catch (org.omg.CORBA.portable.RemarshalException ex) {
                    // the ORB asks for the request to be sent again
                    return locateEJBHome(arg0, arg1, arg2);
                } finally {
                    // Runs on each exit path, including after the catch above replaced in with the
                    // exception's stream, so the reply is handed back to the ORB.
                    _releaseReply(in);
                }
            } catch (org.omg.CORBA.SystemException ex) {
                // ORB-level failures such as communication errors are turned into the matching
                // RemoteException subtype and thrown.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Asks the ORB for the servant, checked against the EjbLocator class; a null result
            // means the call cannot be made in-process.
            org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("locateEJBHome__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue", (ejbLocatorClass != null ? ejbLocatorClass : (ejbLocatorClass = loadClass("obvetor.ejb.client.EjbLocator"))));
            // Calling itself again sends control back through isLocal, which picks the path
            // afresh.
            if (so == null)
               return locateEJBHome(arg0, arg1, arg2);
            try {
                // Copying keeps pass-by-value semantics: the servant works on its own copies, so
                // changes it makes to the handle do not reach the caller's object.
                Object copy[] = Util.copyObjects(new Object[] { arg0, arg1, arg2 }, _orb());
                EjbHandle _arg0 = (EjbHandle) copy[0];
                String _arg1 = (String) copy[1];
                String _arg2 = (String) copy[2];
                EJBHome __result = ((EjbLocator)so.servant).locateEJBHome(_arg0, _arg1, _arg2);
                // The result is copied as well, so the caller gets its own copy rather than the
                // servant's object.
                return (EJBHome) Util.copyObject(__result, _orb());
            } catch (Throwable ex) {
                // Whatever the servant throws is copied first, then wrapException converts it into
                // the exception the client should see.
                Throwable ex2 = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex2);
            } finally {
                // Pairs with the successful _servant_preinvoke above and runs after the return
                // value or exception has been copied.
                _servant_postinvoke(so);
            }
        }
	}

    /**
     * Four-argument overload with the same flow as the three-argument form; a third string follows
     * the first two, and all three share the String class field.
     */
    @Override
    public EJBHome locateEJBHome(EjbHandle arg0, String arg1, String arg2, String arg3) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("locateEJBHome__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue", true);
                    out.write_value(arg0, (ejbHandleClass != null ? ejbHandleClass : (ejbHandleClass = loadClass("obvetor.ejb.client.EjbHandle"))));
                    out.write_value(arg1, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    out.write_value(arg2, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    // For example, a call with handle h and strings a, b, c writes h, a, b, c in
                    // that order, matching the four parameter types in the operation name.
                    out.write_value(arg3, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);
                    EJBHome __result = (EJBHome)PortableRemoteObject.narrow(in.read_Object(), (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))));
                    return __result;
                } catch (org.omg.CORBA.portable.ApplicationException ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
                    String id = in.read_string();
                    throw new UnexpectedException(id);
                } catch (org.omg.CORBA.portable.RemarshalException ex) {
                    // A remarshal request resends the call by recursion with the same four
                    // arguments.
                    return locateEJBHome(arg0, arg1, arg2, arg3);
                } finally {
                    _releaseReply(in);
                }
            } catch (org.omg.CORBA.SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } else {
            org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("locateEJBHome__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue", (ejbLocatorClass != null ? ejbLocatorClass : (ejbLocatorClass = loadClass("obvetor.ejb.client.EjbLocator"))));
            if (so == null)
               return locateEJBHome(arg0, arg1, arg2, arg3);
            try {
                Object copy[] = Util.copyObjects(new Object[] { arg0, arg1, arg2, arg3 }, _orb());
                EjbHandle _arg0 = (EjbHandle) copy[0];
                String _arg1 = (String) copy[1];
                String _arg2 = (String) copy[2];
                String _arg3 = (String) copy[3];
                EJBHome __result = ((EjbLocator)so.servant).locateEJBHome(_arg0, _arg1, _arg2, _arg3);
                return (EJBHome) Util.copyObject(__result, _orb());
            } catch (Throwable ex) {
                Throwable ex2 = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex2);
            } finally {
                _servant_postinvoke(so);
            }
        }
	}

	/**
	 * Same two paths as locateEJBHome, but the reply is narrowed to EJBObject, so this locates a
	 * bean object rather than its home.
	 */
	public EJBObject locateEJBObject(EjbHandle arg0, String arg1, String arg2) throws RemoteException {
		
        if (!Util.isLocal(this)) {
            try {
                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("locateEJBObject__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue", true);
                    out.write_value(arg0, (ejbHandleClass != null ? ejbHandleClass : (ejbHandleClass = loadClass("obvetor.ejb.client.EjbHandle"))));
                    out.write_value(arg1, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    out.write_value(arg2, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);
                    // Narrowing against javax.ejb.EJBObject fills ejbObjectClass, the one Class
                    // field the home methods do not use.
                    EJBObject __result = (EJBObject)PortableRemoteObject.narrow(in.read_Object(), (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))));
                    return __result;
                } catch (org.omg.CORBA.portable.ApplicationException ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
                    String id = in.read_string();
                    throw new UnexpectedException(id);
                } catch (org.omg.CORBA.portable.RemarshalException ex) {
                    return locateEJBObject(arg0, arg1, arg2);
                } finally {
                    _releaseReply(in);
                }
            } catch (org.omg.CORBA.SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } else {
            org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("locateEJBObject__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue", (ejbLocatorClass != null ? ejbLocatorClass : (ejbLocatorClass = loadClass("obvetor.ejb.client.EjbLocator"))));
            if (so == null)
               return locateEJBObject(arg0, arg1, arg2);
            try {
                Object copy[] = Util.copyObjects(new Object[] { arg0, arg1, arg2 }, _orb());
                EjbHandle _arg0 = (EjbHandle) copy[0];
                String _arg1 = (String) copy[1];
                String _arg2 = (String) copy[2];
                EJBObject __result = ((EjbLocator)so.servant).locateEJBObject(_arg0, _arg1, _arg2);
                return (EJBObject) Util.copyObject(__result, _orb());
            } catch (Throwable ex) {
                Throwable ex2 = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex2);
            } finally {
                _servant_postinvoke(so);
            }
        }
	}

    /**
     * Four-argument EJBObject lookup; its local branch copies four arguments and casts each copy
     * back to its declared type by position.
     */
    @Override
    public EJBObject locateEJBObject(EjbHandle arg0, String arg1, String arg2, String arg3) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("locateEJBObject__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue", true);
                    out.write_value(arg0, (ejbHandleClass != null ? ejbHandleClass : (ejbHandleClass = loadClass("obvetor.ejb.client.EjbHandle"))));
                    out.write_value(arg1, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    out.write_value(arg2, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    out.write_value(arg3, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);
                    EJBObject __result = (EJBObject)PortableRemoteObject.narrow(in.read_Object(), (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))));
                    return __result;
                } catch (org.omg.CORBA.portable.ApplicationException ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
                    String id = in.read_string();
                    throw new UnexpectedException(id);
                } catch (org.omg.CORBA.portable.RemarshalException ex) {
                    return locateEJBObject(arg0, arg1, arg2, arg3);
                } finally {
                    _releaseReply(in);
                }
            } catch (org.omg.CORBA.SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } else {
            org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("locateEJBObject__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue", (ejbLocatorClass != null ? ejbLocatorClass : (ejbLocatorClass = loadClass("obvetor.ejb.client.EjbLocator"))));
            if (so == null)
               return locateEJBObject(arg0, arg1, arg2, arg3);
            try {
                Object copy[] = Util.copyObjects(new Object[] { arg0, arg1, arg2, arg3 }, _orb());
                EjbHandle _arg0 = (EjbHandle) copy[0];
                String _arg1 = (String) copy[1];
                String _arg2 = (String) copy[2];
                String _arg3 = (String) copy[3];
                // The servant receives only the copies made just above, not the caller's original
                // arguments.
                EJBObject __result = ((EjbLocator)so.servant).locateEJBObject(_arg0, _arg1, _arg2, _arg3);
                return (EJBObject) Util.copyObject(__result, _orb());
            } catch (Throwable ex) {
                Throwable ex2 = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex2);
            } finally {
                // Releases the servant obtained at the start of this branch on return and on
                // exception alike.
                _servant_postinvoke(so);
            }
        }
	}
	
}
