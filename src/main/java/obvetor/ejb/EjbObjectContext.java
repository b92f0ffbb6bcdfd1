package obvetor.ejb;

import obvetor.ejb.deploy.DeferredClose;
import obvetor.ejb.deploy.TransactionManager;
import obvetor.server.utils.DefaultPrincipal;

import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionSynchronization;
import javax.ejb.TimerService;
import javax.transaction.TransactionRequiredException;
import javax.transaction.UserTransaction;

/**
 * This is the base context for EJB objects.
 */
public class EjbObjectContext implements EJBContext {

	// static for this implementation
	static Properties emptyEnv = new Properties();

	HomeObject home;
	protected EjbObjectBase obj;
	// set once remove() has been called; checked in getEJBObject
	boolean removed = false;
	SessionSynchronization sync;

	// txmgr is this context's own transaction manager, created on demand.
	// currentTxmgr is the transaction manager in use for the current call
	// (own or inherited from the calling bean); null if the call runs
	// without a transaction.
	TransactionManager txmgr = null;
	TransactionManager currentTxmgr = null;
	boolean beanManagedTx;

	// this indicates that the user called setRollbackOnly(), even though the bean itself
	// may think it successfully committed.  It is true only for Container-Managed transactions
	boolean markedRollback = false;
	boolean newTransaction = false;

	Vector deferCloseList = new Vector();

	/**
	 * create an EjbObject context.  This instance is created per object/ bean instance.
	 */
	public EjbObjectContext(HomeObject home, EjbObjectBase trackObj, SessionSynchronization sync, boolean beanManagedTx) {
		this.home = home;
		obj = trackObj;
		this.sync = sync;
		this.beanManagedTx = beanManagedTx;
	}

	/**
	 * return this context's own transaction manager, creating it on first use.
	 * Creating it marks the transaction as new.
	 */
	TransactionManager getTxmgr() {
		if (txmgr != null) {
			return txmgr;
		}
		synchronized (this) {
			if (txmgr == null) {
				newTransaction = true;
				txmgr = new TransactionManager();
			}
		}
		return txmgr;
	}

	/**
	 * close the resources whose closing was deferred until the transaction ended
	 */
	private void closeDeferred() {
		if (deferCloseList != null) {
			synchronized (deferCloseList) {
				for (int i = 0; i < deferCloseList.size(); i += 2) {
					DeferredClose shouldClose = (DeferredClose) deferCloseList.elementAt(i);
					shouldClose.closeResource(deferCloseList.elementAt(i + 1));
				}
				deferCloseList.removeAllElements();
			}
		}
	}

	/**
	 * tell the bean how its transaction ended; a failure removes the instance
	 */
	private void afterCompletion(boolean committed) throws RemoteException {
		if (sync != null) {
			try {
				sync.afterCompletion(committed);
			} catch (Throwable t) {
				t.printStackTrace();
				obj._ds_remove(true);
				if (t instanceof RemoteException) {
					throw (RemoteException) t;
				}
				throw new RemoteException("Exception in afterCompletion", t);
			}
		}
	}

	// =======================================================
	//            INTERFACES FOR OBVETOR SERVER
	// =======================================================
	/**
	 * attach an instance, presumably before calling a method on that instance.
	 * set the attach's context variables to point to this context.
	 */
	public void attachInstance(EjbSessionObject attach, int tx_attr) throws RemoteException {
		// set up thread local store.
		EjbTls.setCurrentSessionBean(attach);
		EjbTls.setObjectContext(this);
		if (beanManagedTx) {
			EjbTls.setCurrentUserTransaction(getTxmgr());
		}
		String txtok = EjbTls.getCtxString();
		TransactionManager preExistingContxt = null;

		newTransaction = false;
		markedRollback = false;
		if (txtok != null) {
			// for container managed, need to set transaction object to pre-existing one.
			Object existing = EjbObjectBase._ds_lookupBean(txtok);
			if (existing != null) {
				if (existing instanceof EjbSessionObject) {
					EjbSessionContext ctxt = ((EjbSessionObject) existing)._ds_get_SessionContext();
					if (ctxt != null) {
						preExistingContxt = ctxt.txmgr;
					}
				}
			}
		}
		switch (tx_attr) {
			// run without a transaction
			case 1: {
				currentTxmgr = null;
				EjbTls.setTransactionManager(null);
				break;
			}

			// use the pre-existing transaction, or start one if none is present
			case 2: {
				if (preExistingContxt == null) {
					currentTxmgr = getTxmgr();
					newTransaction = true;
				} else {
					currentTxmgr = preExistingContxt;
				}
				EjbTls.setTransactionManager(currentTxmgr);
				break;
			}

			// use the pre-existing transaction, if any
			case 3: {
				currentTxmgr = preExistingContxt;
				EjbTls.setTransactionManager(currentTxmgr);
				break;
			}

			// always use this context's own transaction
			case 4: {
				currentTxmgr = getTxmgr();
				newTransaction = true;
				EjbTls.setTransactionManager(currentTxmgr);
				break;
			}

			// a pre-existing transaction is required
			case 5: {
				if (preExistingContxt == null) {
					throw new TransactionRequiredException("This method can only be called linked, with a valid transaction");
				}
				currentTxmgr = preExistingContxt;
				EjbTls.setTransactionManager(currentTxmgr);
				break;
			}

			// a pre-existing transaction is not allowed
			case 6: {
				if (preExistingContxt == null) {
					currentTxmgr = null;
					EjbTls.setTransactionManager(null);
					break;
				} else {
					throw new RemoteException("Method cannot be called with an existing transaction context");
				}
			}

			default:
				break;
		}

		if (currentTxmgr != null) {
			// container-managed: the container begins the transaction
			if (!beanManagedTx) {
				try {
					currentTxmgr.begin();
				} catch (Exception e) {
					e.printStackTrace();
					// a transaction inherited from the caller is already running
					if (newTransaction) {
						throw new RemoteException("Unable to begin transaction", e);
					}
				}

				if (sync != null) {
					try {
						sync.afterBegin();
					} catch (Throwable t) {
						t.printStackTrace();
						obj._ds_remove(true);
						if (t instanceof RemoteException) {
							throw (RemoteException) t;
						}
						throw new RemoteException("Exception in afterBegin", t);
					}
				}
			}
		}

	}

	/**
	 * detach an instance.  call the beforeCompletion before committing
	 * the object
	 */
	public void detachInstance() throws RemoteException {
		EjbTls.setCurrentSessionBean(null);
		EjbTls.setObjectContext(null);
		EjbTls.setTransactionManager(null);
		if (currentTxmgr == null) {
			return;
		}

		// only do the commit if the object originated the transaction
		if (newTransaction && !beanManagedTx) {
			// container managed: need to do before commit
			if (sync != null) {
				try {
					sync.beforeCompletion();
				} catch (Throwable t) {
					t.printStackTrace();
					obj._ds_remove(true);
					if (t instanceof RemoteException) {
						throw (RemoteException) t;
					}
					throw new RemoteException("Exception in beforeCompletion", t);
				}
			}

			try {
				if (markedRollback) {
					markedRollback = false;
					currentTxmgr.rollback();
					afterCompletion(false);
				} else {
					try {
						currentTxmgr.commit();
						afterCompletion(true);
					} catch (Exception e) {
						afterCompletion(false);
						throw new RemoteException("Transaction did not complete", e);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof RemoteException) {
					throw (RemoteException) e;
				}
				throw new RemoteException("Transaction did not complete", e);
			} finally {
				closeDeferred();
			}
			return;
		}

		// on stateless, ensure no uncommitted transactions (status 0: still active)
		if (home.isStateless && (currentTxmgr.status == 0)) {
			EJBException rte = new EJBException("Transaction left uncommitted by stateles session bean");
			rte.fillInStackTrace();
			rte.printStackTrace();
			try {
				currentTxmgr.rollback();
			} catch (Exception ignore) {

			}
			try {
				obj.remove();
			} catch (Exception ignore) {

			}
			throw rte;
		}
		currentTxmgr = null;

		closeDeferred();
	}

	// =======================================================
	//            INTERFACES FOR DEPLOY CODE
	// =======================================================

	/**
	 * return the home interface, which is the home object itself
	 */
	public EJBHome getEJBHome() {
		return (EJBHome) home;
	}

	/**
	 * beans have no local home interface
	 */
	public EJBLocalHome getEJBLocalHome() {
		throw new IllegalStateException("Bean has no local home interface");
	}

	/**
	 * no environment properties are provided
	 */
	public Properties getEnvironment() {
		return emptyEnv;
	}

	/**
	 * caller identity is not supported
	 */
	public Identity getCallerIdentity() {
		return null;
	}

	/**
	 * the caller principal, decoded from the thread's auth string
	 */
	public Principal getCallerPrincipal() {
		String t_r = (String) EjbObjectBase._ds_encoder.getObject(EjbTls.getAuthString());
		if (t_r == null) {
			return DefaultPrincipal.getInstance();
		}
		return new DefaultPrincipal(t_r);
	}

	/**
	 * allow us to query our library to see if this is OK
	 */
	public boolean isCallerInRole(Identity role) {
		return isCallerInRole(role.getName());
	}


	/**
	 * allow us to query our library to see if this is OK
	 */
	public boolean isCallerInRole(String roleName) {
		String user = (String) EjbObjectBase._ds_encoder.getObject(EjbTls.getAuthString());
		return EjbObjectBase._ds_authcheck.isUserInRole(home._ds_ejbName, user, roleName);
	}

	public UserTransaction getUserTransaction() throws IllegalStateException {
		if (!beanManagedTx) {
			throw new IllegalStateException("Container-managed Transaction Demarcation");
		}
		return getTxmgr();
	}

	/**
	 * sets transaction to be rolled back.  also marks the present on-going
	 * transaction, if any, as rollback only.
	 */
	public void setRollbackOnly() throws IllegalStateException {
		if (beanManagedTx) {
			throw new IllegalStateException("Bean-managed Transaction Demarcation");
		}
		if (currentTxmgr != null) {
			try {
				currentTxmgr.setRollbackOnly();
			} catch (Exception ignore) {

			}
		}

		markedRollback = true;
	}

	/**
	 * the timer service is not supported
	 */
	public TimerService getTimerService() throws IllegalStateException {
		throw new IllegalStateException("Timer service is not supported");
	}

	public boolean getRollbackOnly() throws IllegalStateException {
		if (beanManagedTx) {
			throw new IllegalStateException("Bean-managed Transaction Demarcation");
		}
		return markedRollback;
	}

	public EJBObject getEJBObject() throws IllegalStateException {
		// make sure not removed
		if (removed) {
			throw new IllegalStateException("Object has been deleted");
		}
		return (EJBObject) obj;
	}

	/**
	 * beans have no local interface
	 */
	public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
		throw new IllegalStateException("Bean has no local interface");
	}

	/**
	 * call this to remove the object.  Note that the EJBObject is still
	 * in memory, but the object is counted as being removed.  This is
	 * tested in getEJBObject.
	 */
	public void remove() {
		removed = true;
	}


	/**
	 * defer closing of a resource until the transaction has ended.
	 * Returns false if no transaction is in progress.
	 */
	public boolean deferClose(DeferredClose dClose, Object toClose) {
		if (currentTxmgr == null) {
			return false;
		}
		if (deferCloseList == null) {
			synchronized (this) {
				if (deferCloseList == null) {
					deferCloseList = new Vector();
				}
			}
		}
		synchronized (deferCloseList) {
			deferCloseList.addElement(dClose);
			deferCloseList.addElement(toClose);
		}
		return true;
	}

	/**
	 * handler for application exceptions; only prints them.
	 */
	public void _ds_appExceptionHandler(Throwable t) {
		t.printStackTrace();
	}

	/**
	 * handler for system exceptions; marks the transaction for rollback.
	 * Returns true if the transaction was not started by this context.
	 */
	public boolean _ds_exceptionHandler(Throwable t) {
		t.printStackTrace();

		if (beanManagedTx) {
			if ((txmgr != null) && txmgr.inTransaction()) {
				try {
					txmgr.setRollbackOnly();
				} catch (Throwable ignore) {
				}
			}
			return false;
		} else {
			if (currentTxmgr != null) {
				try {
					setRollbackOnly();
				} catch (Throwable ignore) {

				}
				// the transaction came from the caller
				if (!newTransaction) {
					return true;
				}
			}
			return false;
		}
	}


}
