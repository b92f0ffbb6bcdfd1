/*
 * RMI-IIOP client stub for LocalServerRef, whose one method fetches an EJB home by application
 * name, class name and id. On the remote path it writes the three strings as valuetypes, invokes
 * with a reply expected, narrows the returned reference to EJBHome, and retries on remarshal. On
 * the local path it calls the servant directly and copies both the result and any exception
 * through the ORB.
 */
package obvetor.ejb.server;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.ejb.EJBHome;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _LocalServerRef_Stub extends Stub implements LocalServerRef {

    private static final String[] _type_ids = {
        "RMI:obvetor.ejb.server.LocalServerRef:0000000000000000"
    };


    public String[] _ids ()
    {
        return _type_ids;
    }

    public EJBHome getEjbHomeByClassName (String applName, String className, String ejbId)
        throws RemoteException
    {
        if (!Util.isLocal(this)) {
            try {
                while (true) {
                    InputStream in = null;
                    try {
                        OutputStream _out = (OutputStream)_request("getEjbHomeByClassName", true);
                        _out.write_value(applName, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        _out.write_value(className, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        _out.write_value(ejbId, stringClass != null ? stringClass 
				     : (stringClass = classForName("java.lang.String")));
                        in = (InputStream)_invoke(_out);
                        // read_Object yields a plain CORBA reference, and narrow converts it into
                        // an EJBHome stub, checking the type against the cached javax.ejb.EJBHome
                        // class.
                        EJBHome $result = (EJBHome)PortableRemoteObject.narrow(in.read_Object(),
                                                                               ejbHomeClass != null ? ejbHomeClass 
					    : (ejbHomeClass = classForName("javax.ejb.EJBHome")));
                        return $result;
                    }
                    catch (ApplicationException ex) {
                        in = (InputStream)ex.getInputStream();
                        // The method declares only RemoteException, so any application exception
                        // id is reported as UnexpectedException.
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
            ServantObject so = _servant_preinvoke("getEjbHomeByClassName", localServerRefClass != null ? localServerRefClass
				     : (localServerRefClass = classForName("obvetor.ejb.server.LocalServerRef")));
            // No usable local servant, so the call restarts and re-tests Util.isLocal.
            if (so == null)
                return getEjbHomeByClassName(applName, className, ejbId);
            try {
                LocalServerRef servant = (LocalServerRef)so.servant;
                // The returned home is copied through the ORB so the caller gets the same
                // pass-by-value result a remote call gives. The string arguments are immutable and
                // passed as they are.
                return (EJBHome) Util.copyObject(
				    servant.getEjbHomeByClassName(applName, className, ejbId),
				    _orb());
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
    static Class stringClass;
    static Class ejbHomeClass;
    static Class localServerRefClass;

    /**
     * Shared loader for the cached Class fields; a missing class becomes NoClassDefFoundError.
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
