/*
 * Client-side proxy for an EjbServerIIOP object reached over RMI-IIOP, exposing the four remote
 * interfaces it implements. Each method asks Util.isLocal which of two paths to take. Remote:
 * marshal the arguments into a request, call _invoke, unmarshal the reply, and release the reply
 * stream in a finally block. Local: obtain the servant with _servant_preinvoke, call it directly
 * while passing arguments, results and exceptions through the ORB copy helpers, then always call
 * _servant_postinvoke. Class objects used for marshalling are loaded lazily into static fields
 * that every method and every stub instance share.
 */
package obvetor.ejb.server;

import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejb.client.EjbLocator;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Typed stub whose methods all follow the same remote-or-local dispatch; the interfaces listed
 * must match the repository IDs in _type_ids.
 */
public class _EjbServerIIOP_Stub
        extends Stub
        implements EjbJndiRemote, EjbLocator, LocalServerRef, EjbNaming {

    /**
     * Repository IDs reported to the ORB: first the server type itself, then one entry for each
     * implemented interface, in the same order as the implements clause.
     */
    private static final String[] _type_ids = {
        "RMI:obvetor.ejb.server.EjbServerIIOP:0000000000000000",
        "RMI:obvetor.ejb.client.EjbJndiRemote:0000000000000000",
        "RMI:obvetor.ejb.client.EjbLocator:0000000000000000",
        "RMI:obvetor.ejb.server.LocalServerRef:0000000000000000",
        "RMI:obvetor.ejb.server.EjbNaming:0000000000000000"
    };

    /**
     * Returns the shared static array itself rather than a copy, so callers must not modify it, or
     * every stub instance would see the change.
     */
    public String[] _ids() {
        return _type_ids;
    }

    /**
     * Resolves a class by name and turns the checked ClassNotFoundException into
     * NoClassDefFoundError, an Error. Callers can then use it inside expressions in methods that
     * declare only RemoteException.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Looks up a string by a string. The local path neither copies the argument nor the result
     * because String instances are immutable, so sharing them with the servant exposes no state.
     */
    public String getEjbClass(String param0) throws RemoteException {
        // Util.isLocal asks the stub's delegate whether the target servant lives in this ORB; only
        // then is the direct-call branch below used.
        if (!Util.isLocal(this)) {
            try {

                // Starts as null so it is definitely assigned; it is returned only after the reply
                // has been read without an exception.
                String $result = null;

                // Declared outside the inner try so the finally block can release whatever reply
                // stream was obtained, whether from _invoke or from an ApplicationException.
                InputStream in = null;
                try {
                    // The true flag requests a reply; the operation name must equal the one the
                    // server-side tie dispatches on.
                    OutputStream out = (OutputStream) _request("getEjbClass", true);
                    // Writes the String as a value type. The conditional caches the Class on first
                    // use; if two threads race, both store the same Class object.
                    out.write_value(param0, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);

                    // Reads the reply with the same String class used for writing; the read order
                    // must mirror what the server writes.
                    $result = (String) in.read_value(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    // An ApplicationException means the reply carries a user exception whose
                    // repository ID comes first. The signature declares only RemoteException, so
                    // any ID is reported as UnexpectedException carrying that ID.
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    // RemarshalException means the ORB wants the request sent again, for example
                    // after a location forward. Recursing restarts the whole call, including the
                    // isLocal check, with the same argument.
                    return getEjbClass(param0);

                } finally {
                    // Runs on every exit from the inner try, including the retry and the thrown
                    // UnexpectedException, so the reply stream is always handed back to the ORB.
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                // CORBA system exceptions are converted by Util so callers only see the declared
                // RemoteException family.
                throw Util.mapSystemException($se);
            }
        } else {
            // _servant_preinvoke returns null when the servant cannot be used directly, for
            // example when it is not an instance of EjbServerIIOP or is no longer local. The class
            // argument is cached like the marshalling classes.
            ServantObject so = _servant_preinvoke("getEjbClass", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            // Falling back by recursion re-runs Util.isLocal, so the call then normally takes the
            // remote branch.
            if (so == null) {
                return getEjbClass(param0);
            }
            try {
                String result = ((EjbServerIIOP) so.servant).getEjbClass(param0);

                return result;

            } catch (Throwable $ex) {
                // The exception is copied through the ORB so the caller never holds the servant's
                // instance. Util.wrapException then turns it into the client-side form the
                // signature allows.
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                // Must pair with the earlier _servant_preinvoke on every path, including when the
                // servant throws.
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Cached Class for java.lang.String, null until the first method that marshals a string loads
     * it.
     */
    private static Class stringClass;
    /**
     * Cached Class for EjbServerIIOP, passed to _servant_preinvoke by every local-path call.
     */
    private static Class ejbServerIIOPClass;

    /**
     * Returns an untyped result. The remote path reads it with Util.readAny, so the reply carries
     * a CORBA any whose type is known only at run time.
     */
    public Object getEjbHome(String param0, String param1, String param2) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                Object $result = null;

                // Typed as the base CORBA InputStream because Util.readAny accepts that type; the
                // narrower stream type is still assigned into it.
                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("getEjbHome", true);
                    // The three strings are written in parameter order; reordering these writes
                    // would misalign what the server reads.
                    out.write_value(param0, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param2, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);

                    // Util.readAny decodes whichever type the any carries, including object
                    // references or value types.
                    $result = Util.readAny(in);

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    return getEjbHome(param0, param1, param2);

                } finally {
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            // The name passed here must match the one used in _request so the ORB applies the same
            // operation policy on both paths.
            ServantObject so = _servant_preinvoke("getEjbHome", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                return getEjbHome(param0, param1, param2);
            }
            try {
                Object result = ((EjbServerIIOP) so.servant).getEjbHome(param0, param1, param2);

                // The result passes through Util.copyObject so the caller gets the same
                // pass-by-value behaviour it would have over the wire.
                return (Object) Util.copyObject(result, _orb());

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }
    /**
     * Cached Class for javax.ejb.EJBHome, used to narrow returned object references.
     */
    private static Class ejbHomeClass;

    /**
     * Same three-string request as getEjbHome, but the reply is an object reference that is
     * narrowed to EJBHome instead of read as an any.
     */
    public EJBHome getEjbHomeByClassName(String param0, String param1, String param2) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                EJBHome $result = null;

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("getEjbHomeByClassName", true);
                    out.write_value(param0, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param2, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);

                    // read_Object yields a plain CORBA reference. PortableRemoteObject.narrow
                    // checks that it supports EJBHome and returns a usable stub; if it cannot, a
                    // ClassCastException is thrown.
                    $result = (EJBHome) PortableRemoteObject.narrow(
                            in.read_Object(), ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome")));

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    return getEjbHomeByClassName(param0, param1, param2);

                } finally {
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            ServantObject so = _servant_preinvoke("getEjbHomeByClassName", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                return getEjbHomeByClassName(param0, param1, param2);
            }
            try {
                EJBHome result = ((EjbServerIIOP) so.servant).getEjbHomeByClassName(param0, param1, param2);

                // A direct result is run through copyObject; for a remote object this yields a
                // reference form rather than the servant's own local object.
                return (EJBHome) Util.copyObject(result, _orb());

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Bean-style getter with no arguments. Under the Java-to-IDL mapping it is sent as the
     * attribute accessor _get_ejbList, not as getEjbList.
     */
    public Vector getEjbList() throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                Vector $result = null;

                InputStream in = null;
                try {
                    in = (InputStream) _invoke(_request("_get_ejbList", true));

                    // The reply is read as a Vector value type; its elements are unmarshalled with
                    // it.
                    $result = (Vector) in.read_value(vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector")));

                } catch (ApplicationException $ex) {
                    in = (InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    return getEjbList();

                } finally {
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            // Uses the attribute accessor name too, so the local and remote paths name the
            // operation identically.
            ServantObject so = _servant_preinvoke("_get_ejbList", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                return getEjbList();
            }
            try {
                Vector result = ((EjbServerIIOP) so.servant).getEjbList();

                // The Vector is copied so the caller cannot change the servant's own list through
                // the returned reference.
                return (Vector) Util.copyObject(result, _orb());

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }
    /**
     * Cached Class for java.util.Vector, shared by getEjbList and registerHomes.
     */
    private static Class vectorClass;

    /**
     * Three-argument overload. Because IDL has no overloading, the operation name is mangled with
     * the parameter types: each String appears as CORBA_WStringValue, so this overload and the
     * four-argument one get distinct names.
     */
    public EJBHome locateEJBHome(EjbHandle param0, String param1, String param2) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                EJBHome $result = null;

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("locateEJBHome__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue", true);
                    // The handle is marshalled as a value of type EjbHandle, so its state travels
                    // by value and is rebuilt on the server.
                    out.write_value(param0, ejbHandleClass != null ? ejbHandleClass : (ejbHandleClass = loadClass("obvetor.ejb.client.EjbHandle")));
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param2, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);

                    $result = (EJBHome) PortableRemoteObject.narrow(
                            in.read_Object(), ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome")));

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    return locateEJBHome(param0, param1, param2);

                } finally {
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            // Preinvoke uses the same mangled name as the remote request for this overload.
            ServantObject so = _servant_preinvoke("locateEJBHome__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                return locateEJBHome(param0, param1, param2);
            }
            try {
                // Util.copyObjects copies all arguments in one pass, preserving sharing between
                // them. If two arguments referred to one object, the servant sees one copy rather
                // than two.
                Object[] args = Util.copyObjects(new Object[]{param0, param1, param2}, _orb());
                // The copies replace the parameters so the servant works only on its own instances
                // and cannot mutate the caller's EjbHandle.
                param0 = (EjbHandle) args[0];
                param1 = (String) args[1];
                param2 = (String) args[2];
                EJBHome result = ((EjbServerIIOP) so.servant).locateEJBHome(param0, param1, param2);

                return (EJBHome) Util.copyObject(result, _orb());

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }
    /**
     * Cached Class for EjbHandle, used when writing the handle argument of the locate methods.
     */
    private static Class ejbHandleClass;

    /**
     * Four-argument overload; its mangled name carries one more CORBA_WStringValue than the
     * three-argument form, which keeps the two apart on the server.
     */
    public EJBHome locateEJBHome(EjbHandle param0, String param1, String param2, String param3) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                EJBHome $result = null;

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    // This name must match exactly what the server dispatches for the
                    // four-argument form, or the call reaches the wrong overload or fails.
                    OutputStream out = (OutputStream) _request("locateEJBHome__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue", true);
                    out.write_value(param0, ejbHandleClass != null ? ejbHandleClass : (ejbHandleClass = loadClass("obvetor.ejb.client.EjbHandle")));
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param2, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param3, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);

                    $result = (EJBHome) PortableRemoteObject.narrow(
                            in.read_Object(), ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome")));

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    return locateEJBHome(param0, param1, param2, param3);

                } finally {
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            ServantObject so = _servant_preinvoke("locateEJBHome__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                return locateEJBHome(param0, param1, param2, param3);
            }
            try {
                // All four arguments are copied together so that any sharing between them is kept,
                // as in the three-argument overload.
                Object[] args = Util.copyObjects(new Object[]{param0, param1, param2, param3}, _orb());
                param0 = (EjbHandle) args[0];
                param1 = (String) args[1];
                param2 = (String) args[2];
                param3 = (String) args[3];
                EJBHome result = ((EjbServerIIOP) so.servant).locateEJBHome(param0, param1, param2, param3);

                return (EJBHome) Util.copyObject(result, _orb());

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Same shape as the three-argument locateEJBHome, but the reference returned is narrowed to
     * EJBObject instead of EJBHome.
     */
    public EJBObject locateEJBObject(EjbHandle param0, String param1, String param2) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                EJBObject $result = null;

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("locateEJBObject__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue", true);
                    out.write_value(param0, ejbHandleClass != null ? ejbHandleClass : (ejbHandleClass = loadClass("obvetor.ejb.client.EjbHandle")));
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param2, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);

                    // The narrow target is EJBObject; a reference that does not support it makes
                    // narrow throw ClassCastException.
                    $result = (EJBObject) PortableRemoteObject.narrow(
                            in.read_Object(), ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject")));

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    return locateEJBObject(param0, param1, param2);

                } finally {
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            ServantObject so = _servant_preinvoke("locateEJBObject__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                return locateEJBObject(param0, param1, param2);
            }
            try {
                Object[] args = Util.copyObjects(new Object[]{param0, param1, param2}, _orb());
                param0 = (EjbHandle) args[0];
                param1 = (String) args[1];
                param2 = (String) args[2];
                EJBObject result = ((EjbServerIIOP) so.servant).locateEJBObject(param0, param1, param2);

                return (EJBObject) Util.copyObject(result, _orb());

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }
    /**
     * Cached Class for javax.ejb.EJBObject, used only by the two locateEJBObject overloads.
     */
    private static Class ejbObjectClass;

    /**
     * Four-argument overload of locateEJBObject, told apart from the three-argument form only by
     * its mangled operation name.
     */
    public EJBObject locateEJBObject(EjbHandle param0, String param1, String param2, String param3) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                EJBObject $result = null;

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("locateEJBObject__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue", true);
                    out.write_value(param0, ejbHandleClass != null ? ejbHandleClass : (ejbHandleClass = loadClass("obvetor.ejb.client.EjbHandle")));
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param2, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param3, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(out);

                    $result = (EJBObject) PortableRemoteObject.narrow(
                            in.read_Object(), ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject")));

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    return locateEJBObject(param0, param1, param2, param3);

                } finally {
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            ServantObject so = _servant_preinvoke("locateEJBObject__obvetor_ejb_client_EjbHandle__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                return locateEJBObject(param0, param1, param2, param3);
            }
            try {
                // The handle and strings are copied in one call so the servant cannot reach the
                // caller's objects.
                Object[] args = Util.copyObjects(new Object[]{param0, param1, param2, param3}, _orb());
                param0 = (EjbHandle) args[0];
                param1 = (String) args[1];
                param2 = (String) args[2];
                param3 = (String) args[3];
                EJBObject result = ((EjbServerIIOP) so.servant).locateEJBObject(param0, param1, param2, param3);

                return (EJBObject) Util.copyObject(result, _orb());

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Liveness call with no arguments and a primitive result, so neither path needs value-type
     * streams or copying.
     */
    public boolean ping() throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                boolean $result = false;

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    in = _invoke(_request("ping", true));

                    // A boolean is read directly from the base stream; no cast to the CORBA 2.3
                    // stream type is required for primitives.
                    $result = in.read_boolean();

                } catch (ApplicationException $ex) {
                    in = $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    // On remarshal the ping is simply sent again; the retry is unbounded, as it is
                    // in every method.
                    return ping();

                } finally {
                    _releaseReply(in);
                }

                return $result;

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            ServantObject so = _servant_preinvoke("ping", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                return ping();
            }
            try {
                // A primitive boolean needs no copy, so the servant's answer is returned as is.
                boolean result = ((EjbServerIIOP) so.servant).ping();

                return result;

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Void operation. The reply carries no body, so the stream from _invoke is not kept and in
     * stays null unless an ApplicationException supplies one.
     */
    public void registerHome(String param0, String param1) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("registerHome", true);
                    out.write_value(param0, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    // Waiting for the reply still matters here, since only the reply can bring
                    // back an ApplicationException or SystemException.
                    _invoke(out);

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    // After the retry returns, control falls through to the end of the method,
                    // with no second send.
                    registerHome(param0, param1);

                } finally {
                    _releaseReply(in);
                }

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            ServantObject so = _servant_preinvoke("registerHome", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                // The explicit return after the fallback keeps execution out of the servant block,
                // where a null ServantObject would be dereferenced.
                registerHome(param0, param1);
                return;
            }
            try {
                ((EjbServerIIOP) so.servant).registerHome(param0, param1);

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Sends a string plus a Vector. The Vector is marshalled as a value type, so the server
     * receives its own copy of the list.
     */
    public void registerHomes(String param0, Vector param1) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("registerHomes", true);
                    out.write_value(param0, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // Written with the Vector class so the marshalled form matches what the server
                    // reads as the second parameter.
                    out.write_value(param1, vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector")));

                    _invoke(out);

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    registerHomes(param0, param1);

                } finally {
                    _releaseReply(in);
                }

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            ServantObject so = _servant_preinvoke("registerHomes", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                registerHomes(param0, param1);
                return;
            }
            try {
                // In the local path the Vector is copied along with the string, so changes the
                // servant makes to the list do not reach the caller's Vector.
                Object[] args = Util.copyObjects(new Object[]{param0, param1}, _orb());
                param0 = (String) args[0];
                param1 = (Vector) args[1];
                ((EjbServerIIOP) so.servant).registerHomes(param0, param1);

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Void call taking two strings, with the same request, retry and exception rules as
     * registerHome.
     */
    public void serverFailed(String param0, String param1) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("serverFailed", true);
                    out.write_value(param0, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // The two strings must be written in declaration order for the server to read
                    // them correctly.
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    _invoke(out);

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    serverFailed(param0, param1);

                } finally {
                    _releaseReply(in);
                }

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            ServantObject so = _servant_preinvoke("serverFailed", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            // When no usable local servant is found, the call is retried from the top, which
            // re-checks whether the target is local.
            if (so == null) {
                serverFailed(param0, param1);
                return;
            }
            try {
                ((EjbServerIIOP) so.servant).serverFailed(param0, param1);

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Single-argument void call; the only difference from the other void methods is the one string
     * written to the request.
     */
    public void unregisterAll(String param0) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("unregisterAll", true);
                    out.write_value(param0, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    _invoke(out);

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    unregisterAll(param0);

                } finally {
                    _releaseReply(in);
                }

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            // The local path passes the string unchanged; being immutable, it needs no copy.
            ServantObject so = _servant_preinvoke("unregisterAll", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                unregisterAll(param0);
                return;
            }
            try {
                ((EjbServerIIOP) so.servant).unregisterAll(param0);

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Two-string void call mirroring registerHome; the operation name is the only thing on the
     * wire that tells the two apart.
     */
    public void unregisterHome(String param0, String param1) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {

                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = (OutputStream) _request("unregisterHome", true);
                    out.write_value(param0, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    out.write_value(param1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

                    _invoke(out);

                } catch (ApplicationException $ex) {
                    in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String $id = in.read_string();

                    throw new UnexpectedException($id);

                } catch (RemarshalException $rm) {
                    unregisterHome(param0, param1);

                } finally {
                    _releaseReply(in);
                }

            } catch (SystemException $se) {
                throw Util.mapSystemException($se);
            }
        } else {
            // The finally block below releases the servant even if unregisterHome throws, keeping
            // every preinvoke paired with a postinvoke.
            ServantObject so = _servant_preinvoke("unregisterHome", (ejbServerIIOPClass != null ? ejbServerIIOPClass : (ejbServerIIOPClass = loadClass("obvetor.ejb.server.EjbServerIIOP"))));
            if (so == null) {
                unregisterHome(param0, param1);
                return;
            }
            try {
                ((EjbServerIIOP) so.servant).unregisterHome(param0, param1);

            } catch (Throwable $ex) {
                Throwable $exCopy = (Throwable) Util.copyObject($ex, _orb());
                throw Util.wrapException($exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

}
