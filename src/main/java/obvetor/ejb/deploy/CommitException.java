/*
 * A checked exception thrown by OnePhaseCommit operations, with or without a message.
 */
package obvetor.ejb.deploy;

public class CommitException extends Exception {
    public CommitException() {}
    public CommitException(String s) { super(s); }
}
