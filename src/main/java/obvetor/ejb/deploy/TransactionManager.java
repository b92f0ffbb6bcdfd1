/*
 * Runs one transaction at a time over two lists of enlisted resources: OnePhaseCommit handlers and
 * XA resources. begin calls start, which starts each resource already enlisted; a resource
 * registered while the transaction is started is started at once. commit ends the XA work, then
 * uses a one-phase commit for a single resource, or prepare followed by commit for more. rollback
 * and failed prepares go through abort. Each outcome finishes in ended, which clears both lists,
 * the Xid and the flags and records the final status. The static helpers find the current thread's
 * manager through EjbTls and do nothing when there is none.
 */
package obvetor.ejb.deploy;

import obvetor.ejb.EjbTls;
import obvetor.ejb.EjbXid;

import java.util.Vector;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class TransactionManager implements UserTransaction {
    Vector onePhaseManagers; // JDBC etc.
    Vector twoPhaseManagers;
    EjbXid xid;
    /**
     * Holds a javax.transaction.Status code; setRollbackOnly, start and ended write it directly.
     */
    public int status;
    /**
     * True from start until the transaction ends; attached tells whether the resources are
     * currently associated with the running thread.
     */
    boolean started;
    boolean attached;

    public static TransactionManager getTransactionManager() {
        return EjbTls.getTransactionManager();
    }

    public TransactionManager() {
        onePhaseManagers = new Vector();
        twoPhaseManagers = new Vector();
        xid = null;
        status = Status.STATUS_NO_TRANSACTION;
        started = false;
        attached = false;
    }

    /**
     * If a transaction is already started, the new handler begins at once; a CommitException is
     * printed and the handler stays enlisted.
     */
    public void registerOnePhase(OnePhaseCommit manager) {
        onePhaseManagers.addElement(manager);
        if (started) {
            try {
                manager.startTransaction();
            } catch (CommitException e) {
                e.printStackTrace();
            }
        }
    }

    public void registerTwoPhase(XAResource manager) {
        twoPhaseManagers.addElement(manager);
        if (started) {
            try {
                // Joins the new branch under the transaction's shared Xid.
                manager.start(getXid(), XAResource.TMNOFLAGS);
            } catch (XAException xa) {
                xa.printStackTrace();
            }
        }
    }

    public void unregisterOnePhase(OnePhaseCommit manager) {
        // Vector.removeElement drops only the first equal entry, so a manager registered twice
        // stays enlisted once.
        onePhaseManagers.removeElement(manager);
    }

    public void unregisterTwoPhase(XAResource manager) {
        twoPhaseManagers.removeElement(manager);
    }

    static public void register(OnePhaseCommit manager) {
        // With no manager on this thread, the call enlists nothing and returns silently.
        TransactionManager tm = TransactionManager.getTransactionManager();
        if (tm != null)
            tm.registerOnePhase(manager);
    }

    static public void register(XAResource manager) {
        TransactionManager tm = TransactionManager.getTransactionManager();
        if (tm != null)
            tm.registerTwoPhase(manager);
    }

    static public void unregister(OnePhaseCommit manager) {
        TransactionManager tm = TransactionManager.getTransactionManager();
        if (tm != null)
            tm.unregisterOnePhase(manager);
    }

    static public void unregister(XAResource manager) {
        TransactionManager tm = TransactionManager.getTransactionManager();
        if (tm != null)
            tm.unregisterTwoPhase(manager);
    }

    /**
     * Created once per transaction and reused for every XA call in it. The synchronized second
     * check stops two threads from creating two Xids.
     */
    Xid getXid() {
        if (xid != null)
            return xid;
        synchronized (this) {
            if (xid == null)
                xid = new EjbXid();
        }
        return xid;
    }

    /**
     * Used when exactly one resource is enlisted. XA commit with onePhase true skips prepare.
     * Returns false when the commit fails.
     */
    boolean onePhaseCommit(int numOnePhase, int numTwoPhase) {
        OnePhaseCommit opm;
        boolean ok = true;
        for (int i = 0; i < numTwoPhase; i++) {
            XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
            try {
                xar.commit(getXid(), true);
            } catch (XAException e) {
                ok = false;
            }
        }
        for (int i = 0; i < numOnePhase; i++) {
            opm = (OnePhaseCommit) onePhaseManagers.elementAt(i);
            try {
                opm.commitTransaction();
            } catch (CommitException e) {
                ok = false;
            }
        }
        // Resets the flags and status but leaves the lists and the Xid; commit calls ended right
        // after, and ended clears them.
        started = false;
        attached = false;
        status = Status.STATUS_COMMITTED;
        return ok;

    }


    /**
     * Failures are printed and skipped, so the transaction becomes active even if some resource
     * did not start.
     */
    public void start() {
        int i;
        for (i = 0; i < onePhaseManagers.size(); i++) {
            OnePhaseCommit opm = (OnePhaseCommit) onePhaseManagers.elementAt(i);
            try {
                opm.startTransaction();
            } catch (CommitException e) {
                e.printStackTrace();
            }
        }
        for (i = 0; i < twoPhaseManagers.size(); i++) {
            XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
            try {
                xar.start(getXid(), XAResource.TMNOFLAGS);
            } catch (XAException xa) {
                xa.printStackTrace();
            }
        }
        started = true;
        attached = true;
        status = Status.STATUS_ACTIVE;
    }

    /**
     * Detach from the current thread, but do not commit.
     */
    public void detach() {
        // Does nothing before start, so calling detach outside a transaction is harmless.
        if (started == false)
            return;
        for (int i = 0; i < onePhaseManagers.size(); i++) {
            ((OnePhaseCommit) onePhaseManagers.elementAt(i)).disassociate();
        }
        for (int i = 0; i < twoPhaseManagers.size(); i++) {
            XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
            try {
                // TMSUSPEND keeps the branch open so that attach can resume it with TMRESUME; XA
                // errors are ignored.
                xar.end(getXid(), XAResource.TMSUSPEND);
            } catch (XAException xa) {
            }
        }

        attached = false;
    }

    /**
     * Re-attach to the current thread.
     */
    public void attach() {
        if (started == false)
            return;
        for (int i = 0; i < onePhaseManagers.size(); i++) {
            ((OnePhaseCommit) onePhaseManagers.elementAt(i)).associate();
        }
        for (int i = 0; i < twoPhaseManagers.size(); i++) {
            XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
            try {
                xar.start(getXid(), XAResource.TMRESUME);
            } catch (XAException xa) {
            }
        }

        attached = true;
    }

    /**
     * End the work of the two-phase resources and detach, but do not commit.
     */
    public void end() {
        for (int i = 0; i < twoPhaseManagers.size(); i++) {
            XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
            try {
                // TMSUCCESS marks the branch's work as done, ready for prepare or a one-phase
                // commit.
                xar.end(getXid(), XAResource.TMSUCCESS);
            } catch (XAException xa) {
            }
        }
        attached = false;
    }


    public void commit() throws RollbackException, HeuristicMixedException,
            HeuristicRollbackException, SecurityException,
            IllegalStateException, SystemException {
        int i;
        int numOnePhase;
        int numTwoPhase;
        boolean[] readOnly = null;
        // A rollback-only mark turns commit into a full rollback that ends with RollbackException.
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            abort(true);
            throw new RollbackException("Transaction marked rollback only");
        }
        if (!attached) {
            // Re-associating first makes sure each suspended XA branch is resumed before end()
            // sends TMSUCCESS.
            attach();
        }
        end();
        numOnePhase = onePhaseManagers.size();
        numTwoPhase = twoPhaseManagers.size();
        // With no resources the transaction simply ends.
        if (numOnePhase + numTwoPhase == 0) {
            ended(Status.STATUS_COMMITTED);
            return;
        }
        // Example: one JDBC handler and no XA resource gives 1, so onePhaseCommit runs; a lone XA
        // resource is committed with onePhase true.
        if (numOnePhase + numTwoPhase == 1)

        {
            if (!onePhaseCommit(numOnePhase, numTwoPhase)) {
                ended(Status.STATUS_ROLLEDBACK);
                throw new RollbackException("Commit failed");
            }
            ended(Status.STATUS_COMMITTED);
            return;
        }

        // readOnly[i] records an XA_RDONLY vote; such a branch has nothing to commit or roll back.
        // With no XA resources, the array stays null and the loops that read it never run.
        if (numTwoPhase > 0)
            readOnly = new boolean[numTwoPhase];
        for (i = 0; i < numTwoPhase; i++) {
            XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
            try {
                int err = xar.prepare(getXid());
                readOnly[i] = (err == XAResource.XA_RDONLY);
            } catch (XAException xa) {
                // Branches before the failed one that voted to commit are rolled back. Example:
                // with three XA resources and a failure at i=2, j covers 0 and 1. abort(false)
                // then rolls back only the one-phase handlers.
                for (int j = 0; j < i; j++) {
                    if (readOnly[j])
                        continue;
                    try {
                        ((XAResource) twoPhaseManagers.elementAt(j)).rollback(getXid());
                    } catch (XAException e) {
                    }
                }
                abort(false);
                throw new RollbackException(xa.toString());
            }

        }

        // XA branches commit before one-phase resources. A failure in either is reported once
        // every resource has been tried.
        boolean failed = false;
        for (i = 0; i < numTwoPhase; i++) {
            if (readOnly[i])
                continue;
            XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
            try {
                xar.commit(getXid(), false);
            } catch (XAException xa) {
                failed = true;
            }
        }
        for (i = 0; i < numOnePhase; i++) {
            OnePhaseCommit opm = (OnePhaseCommit) onePhaseManagers.elementAt(i);
            try {
                // Each handler is detached from the thread before it commits.
                opm.disassociate();
                opm.commitTransaction();
            } catch (CommitException e) {
                failed = true;
            }
        }

        // The failure came after every branch prepared, so some resources may have committed: the
        // status becomes STATUS_UNKNOWN rather than rolled back.
        if (failed) {
            ended(Status.STATUS_UNKNOWN);
            throw new HeuristicMixedException("Not all resources committed");
        }
        ended(Status.STATUS_COMMITTED);
    }

    /**
     * The resources were enlisted for the transaction that ended: the next one enlists its own.
     */
    void ended(int endStatus) {
        onePhaseManagers.removeAllElements();
        twoPhaseManagers.removeAllElements();
        started = false;
        attached = false;
        xid = null;
        // getStatus keeps reporting this outcome until the next begin.
        status = endStatus;
    }

    public void rollback() throws IllegalStateException, SecurityException,
            SystemException {
        abort(true);
    }

    /**
     * With rollback true, each XA branch is also ended with TMFAIL and rolled back. The
     * transaction ends rolled back.
     */
    void abort(boolean rollback) throws IllegalStateException, SecurityException, SystemException {
        int i;
        int numOnePhase;
        int numTwoPhase;
        numOnePhase = onePhaseManagers.size();
        numTwoPhase = twoPhaseManagers.size();
        // Even with nothing enlisted, the transaction is recorded as rolled back.
        if (numOnePhase + numTwoPhase == 0) {
            ended(Status.STATUS_ROLLEDBACK);
            return;
        }
        // Creates an Xid if none exists yet, even when there are no XA resources.
        Xid ex = getXid();
        if (rollback)
            for (i = 0; i < numTwoPhase; i++) {
                XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
                try {
                    xar.end(ex, XAResource.TMFAIL);
                    xar.rollback(ex);
                } catch (XAException xa) {
                }
            }
        for (i = 0; i < onePhaseManagers.size(); i++)

        {
            OnePhaseCommit opm = (OnePhaseCommit) onePhaseManagers.elementAt(i);
            // Errors are swallowed so that every handler is still tried.
            try {
                opm.disassociate();
                opm.rollBackTransaction();
            } catch (CommitException e) {
            }
        }
        ended(Status.STATUS_ROLLEDBACK);
    }

    public void begin() throws NotSupportedException, SystemException {
        // A running transaction blocks begin, so begin is allowed again after a commit.
        if (started || status == Status.STATUS_ACTIVE)
            throw new NotSupportedException("Previous transaction not committed or rolled back");
        start();
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        // Only marks the transaction; the rollback itself happens at commit or rollback.
        status = Status.STATUS_MARKED_ROLLBACK;
    }

    public int getStatus() throws SystemException {
        return status;
    }

    public boolean inTransaction() {
        // Reports the started flag, which can differ from status, for example while the
        // transaction is marked rollback-only.
        return started;
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
        // Applies only to the XA resources enlisted now; any enlisted later keep their own
        // timeout. XA errors are ignored.
        for (int i = 0; i < twoPhaseManagers.size(); i++) {
            XAResource xar = (XAResource) twoPhaseManagers.elementAt(i);
            try {
                xar.setTransactionTimeout(seconds);
            } catch (XAException ex) {
            }
        }
    }
}
