package obvetor.ejb;

import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.xml.rpc.handler.MessageContext;

/**
 * This is the session context for EJB SessionBeans.  It is related
 * to the EJB SessionBean EJBObject
 */
public class EjbSessionContext extends EjbObjectContext implements SessionContext {


	public EjbSessionContext(HomeObject home, EjbObjectBase trackObj, SessionSynchronization sync, boolean beanManagedTx) {
		super(home, trackObj, sync, beanManagedTx);
	}

	/**
	 * beans are not web service endpoints
	 */
	public MessageContext getMessageContext() throws IllegalStateException {
		throw new IllegalStateException("Bean is not a web service endpoint");
	}


}
