package obvetor.ejb.deploy;

/**
 * Callback for closing a resource later; the type of o depends on the caller.
 */
public interface DeferredClose {
    /** Close the given resource */
    void closeResource(Object o);
}
