/*
 * JNDI initial-context factory returning a new ServerContext per call, holding a clone of the
 * given environment.
 */
package obvetor.server.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class ServerContextFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable env) {
        return new ServerContext(env);
    }
}
