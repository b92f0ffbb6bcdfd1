package obvetor.ejb;

import obvetor.ejb.deploy.DeferredClose;
import obvetor.ejb.deploy.TransactionManager;

import java.util.Hashtable;
import java.util.Iterator;

import javax.transaction.UserTransaction;

/**
 * this is a somewhat hackish TLS system to store per-thread
 * data (e.g. authentication and transaction state).
 */
public class EjbTls {


	// indicates EJB server is running.  Until then all static accessors
	// return immediately without doing anything.
	static boolean ejbServerRunning = false;

	/**
	 * startup the EJB server.
	 */
	public static void initializeEjbResources() {
		ejbServerRunning = true;
	}


	static Hashtable tlsMap = new Hashtable();
	Hashtable namingMap = null;
	String auth = null;
	String ctx = null;
	EjbObjectContext ejbContext = null;
	TransactionManager transactionManager = null;
	UserTransaction currentUserTransaction = null;
	EjbSessionObject sessionBean = null;

	public EjbTls() {
		synchronized (tlsMap) {
			Iterator it = tlsMap.keySet().iterator();
			while (it.hasNext()) {
				if (!((Thread) it.next()).isAlive()) {
					it.remove();
				}
			}
			tlsMap.put(Thread.currentThread(), this);
		}
	}

	/**
	 * get the TLS variables for this thread.
	 */
	public static EjbTls getTls() {
		if (!ejbServerRunning) {
			return null;
		}
		EjbTls possibleTls = (EjbTls) tlsMap.get(Thread.currentThread());
		if (possibleTls == null) {
			possibleTls = new EjbTls();

		}
		return possibleTls;
	}


	/**
	 * get naming map -- list of properties for JNDI lookup (hashtable).
	 */
	public static Hashtable getNamingMap() {
		if (!ejbServerRunning) {
			return null;
		}
		return getTls().namingMap;
	}

	/**
	 * set the naming map.
	 */
	public static void setNamingMap(Hashtable namingMap2) {
		if (!ejbServerRunning) {
			return;
		}
		getTls().namingMap = namingMap2;
	}

	/**
	 * get the transaction manager
	 */
	public static TransactionManager getTransactionManager() {
		if (!ejbServerRunning) {
			return null;
		}
		return getTls().transactionManager;
	}

	/**
	 * set the transaction manager
	 */
	public static void setTransactionManager(TransactionManager txMgr) {
		if (!ejbServerRunning) {
			return;
		}
		getTls().transactionManager = txMgr;
	}

	/**
	 * get the current user transaction
	 */
	public static UserTransaction getCurrentUserTransaction() {
		if (!ejbServerRunning) {
			return null;
		}
		return getTls().currentUserTransaction;
	}

	/**
	 * set the current user transaction
	 */
	public static void setCurrentUserTransaction(UserTransaction currentUserTransaction2) {
		if (!ejbServerRunning) {
			return;
		}
		getTls().currentUserTransaction = currentUserTransaction2;
	}

	/**
	 * set current context
	 */
	public static void setObjectContext(EjbObjectContext ejbObjectContext) {
		if (!ejbServerRunning) {
			return;
		}
		getTls().ejbContext = ejbObjectContext;
	}


	/** request a close to be postponed until the current transaction ends */
	public static boolean deferClose(DeferredClose dClose, Object toClose) {
		if (!ejbServerRunning) {
			return false;
		}
		EjbObjectContext ctxt = getTls().ejbContext;
		if (ctxt == null) {
			return false;
		}
		return ctxt.deferClose(dClose, toClose);
	}

	public static void setAuthString(String auth2) {
		if (!ejbServerRunning) {
			return;
		}
		getTls().auth = auth2;
	}

	public static void setCtxString(String ctxt) {
		if (!ejbServerRunning) {
			return;
		}
		getTls().ctx = ctxt;
	}

	public static String getAuthString() {
		if (!ejbServerRunning) {
			return null;
		}
		return getTls().auth;
	}

	public static String getCtxString() {
		if (!ejbServerRunning) {
			return null;
		}
		return getTls().ctx;
	}

	public static EjbSessionObject getCurrentSessionBean() {
		if (!ejbServerRunning) {
			return null;
		}
		return getTls().sessionBean;
	}

	public static void setCurrentSessionBean(EjbSessionObject sessionBean2) {
		if (!ejbServerRunning) {
			return;
		}
		getTls().sessionBean = sessionBean2;
	}


}
