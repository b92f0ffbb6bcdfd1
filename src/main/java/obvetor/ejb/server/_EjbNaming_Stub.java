/*
 * RMI-IIOP client stub for the EjbNaming remote interface. Each method first asks Util.isLocal
 * whether the target lives in this ORB. If it does not, the method marshals its arguments into a
 * request, invokes it, reads any result, and loops to resend when the ORB signals a remarshal;
 * CORBA system exceptions become RemoteExceptions. If it does, the method calls the servant
 * directly between _servant_preinvoke and _servant_postinvoke, copying mutable arguments and
 * thrown exceptions so the caller sees call-by-value behaviour. The static Class fields cache the
 * classForName lookups that all the methods share.
 */
package obvetor.ejb.server;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _EjbNaming_Stub extends Stub implements EjbNaming {

    /**
     * _ids returns this array as the interfaces the stub claims to support, holding one repository
     * id.
     */
    private static final String[] _type_ids = {
        "RMI:obvetor.ejb.server.EjbNaming:0000000000000000"
    };


    public String[] _ids ()
    {
        return _type_ids;
    }

    public boolean ping ()
        throws RemoteException
    {
        // Remote path: the call has to travel through the ORB as a marshalled request.
        if (!Util.isLocal(this)) {
            try {
                // The loop repeats only when RemarshalException is caught; every other exit
                // returns or throws.
                while (true) {
                    InputStream in = null;
                    try {
                        // The argument true asks the ORB to wait for a reply, which carries the
                        // boolean result.
                        OutputStream out = (OutputStream)_request("ping", true);
                        in = (InputStream)_invoke(out);
                        boolean $result = in.read_boolean();
                        return $result;
                    }
                    catch (ApplicationException ex) {
                        in = (InputStream)ex.getInputStream();
                        // An application-exception reply begins with the exception's repository
                        // id. ping declares only RemoteException, so any such id is raised as
                        // UnexpectedException carrying that id.
                        String _id = in.read_string();
                        throw new UnexpectedException(_id);
                    }
                    catch (RemarshalException ex) {
                        // retry the request
                    }
                    finally {
                        // Runs on every exit from the try, including before a remarshal retry, so
                        // each reply stream is handed back to the ORB.
                        _releaseReply(in);
                    }
                }
            }
            catch (SystemException ex) {
                // Converts CORBA system exceptions, such as a communication failure, into the
                // matching RemoteException for RMI callers.
                throw Util.mapSystemException(ex);
            }
        }
        else {
            // Local path: the expected class lets the ORB check that the servant implements
            // EjbNaming. The class is looked up once and cached in ejbNamingClass.
            ServantObject so = _servant_preinvoke("ping", ejbNamingClass != null ? ejbNamingClass
				     : (ejbNamingClass = classForName("obvetor.ejb.server.EjbNaming")));
            // A null ServantObject means the servant cannot be used in-process right now. The call
            // is therefore restarted, which tests Util.isLocal again and may take the remote path.
            if (so == null)
                return ping();
            try {
                EjbNaming servant = (EjbNaming)so.servant;
                return servant.ping();
            }
            catch (Throwable ex) {
                // The exception is copied through the ORB before wrapping, so the caller does not
                // share the servant's exception object. wrapException then maps it to what a
                // remote caller would see.
                ex = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex);
            }
            finally {
                // Always paired with the preinvoke call, even when the servant throws.
                _servant_postinvoke(so);
            }
        }
    }

    public void registerHome (String name, String ref)
        throws RemoteException
    {
        if (!Util.isLocal(this)) {
            try {
                while (true) {
                    InputStream in = null;
                    try {
                        // Both strings are written as valuetypes declared as java.lang.String, and
                        // that class is cached in stringClass after its first use.
                        OutputStream _out = (OutputStream)_request("registerHome", true);
                        _out.write_value(name, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        _out.write_value(ref, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        _invoke(_out);
                        // No reply value is read, so in stays null because the stream returned by
                        // _invoke is not kept.
                        return;
                    }
                    catch (ApplicationException ex) {
                        in = (InputStream)ex.getInputStream();
                        String _id = in.read_string();
                        throw new UnexpectedException(_id);
                    }
                    catch (RemarshalException ex) {
                        // retry the request
                    }
                    finally {
                        _releaseReply(in);
                    }
                }
            }
            catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        }
        else {
            ServantObject so = _servant_preinvoke("registerHome", ejbNamingClass != null ? ejbNamingClass
				     : (ejbNamingClass = classForName("obvetor.ejb.server.EjbNaming")));
            // As in ping, a null servant object restarts the call.
            if (so == null) {
                registerHome(name, ref);
                return;
            }
            try {
                EjbNaming servant = (EjbNaming)so.servant;
                // Strings are immutable, so unlike in registerHomes the arguments go to the
                // servant without copying.
                servant.registerHome(name, ref);
            }
            catch (Throwable ex) {
                ex = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex);
            }
            finally {
                _servant_postinvoke(so);
            }
        }
    }

    public void registerHomes (String ejbName, Vector homes)
        throws RemoteException
    {
        if (!Util.isLocal(this)) {
            try {
                while (true) {
                    InputStream in = null;
                    try {
                        OutputStream _out = (OutputStream)_request("registerHomes", true);
                        _out.write_value(ejbName, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        // The Vector is written as a Java valuetype and its elements are
                        // serialized with it.
                        _out.write_value(homes, vectorClass != null ? vectorClass 
				     : (vectorClass = classForName("java.util.Vector")));
                        _invoke(_out);
                        return;
                    }
                    catch (ApplicationException ex) {
                        in = (InputStream)ex.getInputStream();
                        String _id = in.read_string();
                        throw new UnexpectedException(_id);
                    }
                    catch (RemarshalException ex) {
                        // retry the request
                    }
                    finally {
                        _releaseReply(in);
                    }
                }
            }
            catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        }
        else {
            ServantObject so = _servant_preinvoke("registerHomes", ejbNamingClass != null ? ejbNamingClass
				     : (ejbNamingClass = classForName("obvetor.ejb.server.EjbNaming")));
            if (so == null) {
                registerHomes(ejbName, homes);
                return;
            }
            try {
                // Vector is mutable, so both arguments are copied through the ORB first. The
                // servant works on its own copy and its changes never reach the caller's Vector,
                // just as in a remote call.
                Object[] arg_copies = Util.copyObjects(new Object[] {
                    ejbName,
                    homes
                }, _orb());
                ejbName = (java.lang.String) arg_copies[0];
                homes = (java.util.Vector) arg_copies[1];
                EjbNaming servant = (EjbNaming)so.servant;
                servant.registerHomes(ejbName, homes);
            }
            catch (Throwable ex) {
                ex = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex);
            }
            finally {
                _servant_postinvoke(so);
            }
        }
    }

    public void unregisterAll (String ejbName)
        throws RemoteException
    {
        // Same remote and local scheme as registerHome, with a single string argument.
        if (!Util.isLocal(this)) {
            try {
                while (true) {
                    InputStream in = null;
                    try {
                        OutputStream _out = (OutputStream)_request("unregisterAll", true);
                        _out.write_value(ejbName, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        _invoke(_out);
                        return;
                    }
                    catch (ApplicationException ex) {
                        in = (InputStream)ex.getInputStream();
                        String _id = in.read_string();
                        throw new UnexpectedException(_id);
                    }
                    catch (RemarshalException ex) {
                        // retry the request
                    }
                    finally {
                        _releaseReply(in);
                    }
                }
            }
            catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        }
        else {
            ServantObject so = _servant_preinvoke("unregisterAll", ejbNamingClass != null ? ejbNamingClass
				     : (ejbNamingClass = classForName("obvetor.ejb.server.EjbNaming")));
            if (so == null) {
                unregisterAll(ejbName);
                return;
            }
            try {
                EjbNaming servant = (EjbNaming)so.servant;
                servant.unregisterAll(ejbName);
            }
            catch (Throwable ex) {
                ex = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex);
            }
            finally {
                _servant_postinvoke(so);
            }
        }
    }

    public void unregisterHome (String ejbName, String home)
        throws RemoteException
    {
        // Same scheme as registerHome, with two string arguments sent and no result.
        if (!Util.isLocal(this)) {
            try {
                while (true) {
                    InputStream in = null;
                    try {
                        OutputStream _out = (OutputStream)_request("unregisterHome", true);
                        _out.write_value(ejbName, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        _out.write_value(home, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        _invoke(_out);
                        return;
                    }
                    catch (ApplicationException ex) {
                        in = (InputStream)ex.getInputStream();
                        String _id = in.read_string();
                        throw new UnexpectedException(_id);
                    }
                    catch (RemarshalException ex) {
                        // retry the request
                    }
                    finally {
                        _releaseReply(in);
                    }
                }
            }
            catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        }
        else {
            ServantObject so = _servant_preinvoke("unregisterHome", ejbNamingClass != null ? ejbNamingClass
				     : (ejbNamingClass = classForName("obvetor.ejb.server.EjbNaming")));
            if (so == null) {
                unregisterHome(ejbName, home);
                return;
            }
            try {
                EjbNaming servant = (EjbNaming)so.servant;
                servant.unregisterHome(ejbName, home);
            }
            catch (Throwable ex) {
                ex = (Throwable) Util.copyObject(ex, _orb());
                throw Util.wrapException(ex);
            }
            finally {
                _servant_postinvoke(so);
            }
        }
    }
    /**
     * Lazily filled caches for classForName. An unsynchronized race only repeats the lookup of the
     * same Class.
     */
    static Class stringClass;
    static Class ejbNamingClass;
    static Class vectorClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so the stub methods need no
     * checked-exception handling for it.
     */
    static Class classForName(String name) 
    {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
}
