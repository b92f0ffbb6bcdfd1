package obvetor.server.common;

/**
 * Base of the servers' evaluation hooks. A subclass reports the end of an
 * evaluation run through onRunExpiration.
 */
public abstract class Validation {
    /**
     * The string the subclass was created with
     */
    protected String param;

    public Validation(String param) {
        this.param = param;
    }

    /**
     * Called when the evaluation run has expired
     */
    public abstract void onRunExpiration();
}
