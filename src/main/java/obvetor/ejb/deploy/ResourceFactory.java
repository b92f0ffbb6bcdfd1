package obvetor.ejb.deploy;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Creates a resource on request; IOException means it could not be obtained.
 */
public interface ResourceFactory {
    /**
     * Get a resource for use.
     * @param action Action string
     * @param config Additional configuration for the resource
     * @param defClass Resource class
     * @param tm TransactionManager
     */
    Object getResource(String action, Hashtable config, Class defClass, TransactionManager tm) throws IOException;
}
