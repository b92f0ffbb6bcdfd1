/*
 * Client-side RMI-IIOP stub for the EjbJndiRemote interface, where each of the four remote methods
 * either calls a servant in the same ORB or sends an IIOP request. When Util.isLocal reports a
 * co-located object, the call is bracketed by _servant_preinvoke and _servant_postinvoke, and
 * results and exceptions go through Util.copyObject. Otherwise the String arguments are written in
 * parameter order, the request is invoked and the typed reply is read back. The three static Class
 * fields are lazy caches shared by all methods and filled through loadClass.
 */
package obvetor.ejb.client;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

@SuppressWarnings("unchecked")
public class _EjbJndiRemote_Stub extends Stub implements EjbJndiRemote {
	/**
	 * Repository id reported by _ids, which tells the ORB which remote interface this stub stands
	 * for.
	 */
	private static final String[] _type_ids = { "RMI:obvetor.ejb.client.EjbJndiRemote:0000000000000000" };

	@Override
	public String[] _ids() {
		return _type_ids;
	}

	public String getEjbClass(String value) throws RemoteException {
		if (Util.isLocal(this)) {
			// _servant_preinvoke returns null when the local servant cannot be used, and the
			// method then restarts from the top, where Util.isLocal is asked again.
			Object servant = _servant_preinvoke("getEjbClass", ejbJndiRemoteClass != null ? ejbJndiRemoteClass
					: (ejbJndiRemoteClass = loadClass("obvetor.ejb.client.EjbJndiRemote")));
			if (servant == null)
				return getEjbClass(value);
			try {
				String result = ((EjbJndiRemote) ((ServantObject) servant).servant).getEjbClass(value);
				return result;
			} catch (Throwable thrown) {
				// A servant exception is copied through the ORB and then turned by
				// Util.wrapException into what the caller sees, because the interface declares
				// only RemoteException.
				throw Util.wrapException((Throwable) Util.copyObject(thrown, _orb()));
			} finally {
				// Postinvoke must pair with every successful preinvoke, so it sits in finally and
				// runs on both return and failure.
				_servant_postinvoke((ServantObject) servant);
			}
		}
		try {
			InputStream _in = null;
			try {
				// The true flag asks for a reply, which this method needs for its String result.
				OutputStream _out = (OutputStream) _request("getEjbClass", true);

				// The argument is marshalled as a value with String as its expected class, and the
				// reply is read back with the same class.
				_out.write_value(value, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

				_in = (InputStream) _invoke(_out);

				String result = (String) _in.read_value(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
				return result;
			} catch (ApplicationException aex) {
				_in = (InputStream) aex.getInputStream();
				// An application-exception reply starts with the exception's repository id. The
				// interface declares no user exceptions, so any such reply becomes an
				// UnexpectedException carrying that id.
				String message = _in.read_string();
				throw new UnexpectedException(message);
			} catch (RemarshalException rex) {
				// RemarshalException means the ORB wants the request sent again, so the whole
				// method is called anew with the same argument.
				String result = getEjbClass(value);
				return result;
			} finally {
				_releaseReply(_in);
			}
		} catch (SystemException sex) {
			// CORBA system exceptions are mapped to their RemoteException counterparts so callers
			// only deal with RMI exceptions.
			throw Util.mapSystemException(sex);
		}
	}

	public Object getEjbHome(String value1, String value2, String value3) throws RemoteException {
		if (Util.isLocal(this)) {
			Object servant = _servant_preinvoke("getEjbHome", ejbJndiRemoteClass != null ? ejbJndiRemoteClass
					: (ejbJndiRemoteClass = loadClass("obvetor.ejb.client.EjbJndiRemote")));
			if (servant == null)
				return getEjbHome(value1, value2, value3);
			try {
				// The home returned by a local servant is passed through Util.copyObject, which
				// keeps the call-by-value behaviour of the remote path.
				Object home = Util.copyObject(((EjbJndiRemote) ((ServantObject) servant).servant).getEjbHome(value1, value2, value3), _orb());
				return home;
			} catch (Throwable thrown) {
				throw Util.wrapException((Throwable) Util.copyObject(thrown, _orb()));
			} finally {
				_servant_postinvoke((ServantObject) servant);
			}
		}
		try {
			InputStream _in = null;
			try {
				OutputStream _out = (OutputStream) _request("getEjbHome", true);

				_out.write_value(value1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

				_out.write_value(value2, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

				_out.write_value(value3, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));

				_in = (InputStream) _invoke(_out);

				// The declared return type is Object, so the reply is read as an any that carries
				// its own type information.
				Object home = Util.readAny(_in);
				return home;
			} catch (ApplicationException aex) {
				_in = (InputStream) aex.getInputStream();
				String message = _in.read_string();
				throw new UnexpectedException(message);
			} catch (RemarshalException rex) {
				Object home = getEjbHome(value1, value2, value3);
				return home;
			} finally {
				_releaseReply(_in);
			}
		} catch (SystemException sex) {
			throw Util.mapSystemException(sex);
		}
	}

	public Vector getEjbList() throws RemoteException {
		if (Util.isLocal(this)) {
			Object servant = _servant_preinvoke("_get_ejbList", ejbJndiRemoteClass != null ? ejbJndiRemoteClass
					: (ejbJndiRemoteClass = loadClass("obvetor.ejb.client.EjbJndiRemote")));
			if (servant == null)
				return getEjbList();
			try {
				Vector list = (Vector) Util.copyObject(((EjbJndiRemote) ((ServantObject) servant).servant).getEjbList(), _orb());
				return list;
			} catch (Throwable thrown) {
				throw Util.wrapException((Throwable) Util.copyObject(thrown, _orb()));
			} finally {
				_servant_postinvoke((ServantObject) servant);
			}
		}
		try {
			InputStream _in = null;
			try {
				_in = (InputStream) _invoke(_request("_get_ejbList", true));

				Vector list = (Vector) _in.read_value(vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector")));
				return list;
			} catch (ApplicationException aex) {
				_in = (InputStream) aex.getInputStream();
				String message = _in.read_string();
				throw new UnexpectedException(message);
			} catch (RemarshalException rex) {
				Vector list = getEjbList();
				return list;
			} finally {
				_releaseReply(_in);
			}
		} catch (SystemException sex) {
			throw Util.mapSystemException(sex);
		}
	}

	/**
	 * Class caches filled on first use by the ternaries above, so each class is normally loaded
	 * once per JVM instead of on every call.
	 */
	static Class stringClass;

	static Class ejbJndiRemoteClass;

	static Class vectorClass;

	public void serverFailed(String value1, String value2) throws RemoteException {
		if (Util.isLocal(this)) {
			Object servant = _servant_preinvoke("serverFailed", ejbJndiRemoteClass != null ? ejbJndiRemoteClass
					: (ejbJndiRemoteClass = loadClass("obvetor.ejb.client.EjbJndiRemote")));
			if (servant == null) {
				serverFailed(value1, value2);
				return;
			}
			try {
				((EjbJndiRemote) ((ServantObject) servant).servant).serverFailed(value1, value2);
				return;
			} catch (Throwable thrown) {
				throw Util.wrapException((Throwable) Util.copyObject(thrown, _orb()));
			} finally {
				_servant_postinvoke((ServantObject) servant);
			}
		}
		try {
			InputStream _in = null;
			try {
				OutputStream _out = (OutputStream) _request("serverFailed", true);

				_out.write_value(value1, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
				_out.write_value(value2, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
				// This is a void operation, so the reply is not read and _in is still null when
				// finally releases it.
				_invoke(_out);
			} catch (ApplicationException aex) {
				_in = (InputStream) aex.getInputStream();
				String message = _in.read_string();
				throw new UnexpectedException(message);
			} catch (RemarshalException rex) {
				serverFailed(value1, value2);
			} finally {
				_releaseReply(_in);
			}
		} catch (SystemException sex) {
			throw Util.mapSystemException(sex);
		}
	}

	/**
	 * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, an
	 * unchecked error that the stub methods need not declare.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException notFound) {
			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}
}
