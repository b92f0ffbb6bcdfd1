package obvetor.ejb;

import java.rmi.RemoteException;

/**
 * This is the parent object for an EJB Object implementation for EjbObjectSessions.
 */
public class EjbSessionObject extends EjbObjectBase {


	protected EjbSessionContext _ds_context = null;

	/**
	 * deploy code calls us here.  We set the home object for the
	 * object we support.
	 */
	protected EjbSessionObject(HomeObject home) throws RemoteException {
		super(home);
	}

	public EjbSessionContext _ds_get_SessionContext() {
		return _ds_context;
	}

}
