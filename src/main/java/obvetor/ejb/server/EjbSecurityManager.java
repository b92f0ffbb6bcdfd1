package obvetor.ejb.server;

import java.security.Permission;

/**
 * Security manager of the EJB server. It permits everything: the server starts the naming
 * process, reads its files and makes class loaders for the EJB jars.
 */
public class EjbSecurityManager extends SecurityManager {
    public void checkPermission(Permission perm) {
    }

    public void checkPermission(Permission perm, Object context) {
    }
}
