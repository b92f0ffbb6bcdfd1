package obvetor.ejb.deploy;

/**
 * A resource that commits or rolls back on its own, without a prepare phase.
 */
public interface OnePhaseCommit {
    void startTransaction() throws CommitException;
    void commitTransaction() throws CommitException;
    void rollBackTransaction() throws CommitException;

    /**
     * Tell the implementing class to attach any resource references
     * to the current thread.
     */
    void associate();
    /**
     * Tell the implementing class to detach any resource references
     * from the current thread.
     */
    void disassociate();
}
