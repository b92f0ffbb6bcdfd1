package obvetor.ejb;

import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;

/**
 * This is the session context for EJB SessionBeans.  It is related
 * to the EJB SessionBean EJBObject
 */
public class EjbSessionContext extends EjbObjectContext implements SessionContext {


	public EjbSessionContext(HomeObject home, EjbObjectBase trackObj, SessionSynchronization sync, boolean beanManagedTx) {
		super(home, trackObj, sync, beanManagedTx);
	}


}
