package obvetor.ejb.deploy;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcCommitHandler implements OnePhaseCommit {
    Connection conn;
    // between startTransaction and the commit or rollback
    boolean active = false;

    public boolean isActive() {
        return active;
    }

    /**
     * Puts the connection into auto-commit at once, so work outside a transaction commits per
     * statement.
     */
    public JdbcCommitHandler(Connection conn) {
        this.conn = conn;
        resetAutoCommit();
    }

    void resetAutoCommit() {
        try {
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public void associate() {
    }
    /**
     * Auto-commit is restored after a commit, whether or not it succeeds, and only after a
     * successful rollback. If the rollback throws, the connection stays in manual mode.
     */
    public void commitTransaction() throws CommitException {
        active = false;
        try {
            conn.commit();
        } catch (SQLException e) {
            throw new CommitException(e.toString());
        } finally {
            resetAutoCommit();
        }
    }
    public void disassociate() {
    }
    public void rollBackTransaction() throws CommitException {
        active = false;
        try {
            conn.rollback();
        } catch (SQLException e) {
            throw new CommitException(e.toString());
        }
        resetAutoCommit();
    }
    /**
     * A failure here is only printed, so the connection may keep committing per statement.
     */
    public void startTransaction() throws CommitException {
        active = true;
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
