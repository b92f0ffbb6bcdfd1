/*
 * JNDI initial context factory returning an EjbClientContext over env, passing false where
 * JRMPFactory passes true.
 */
package obvetor.ejb.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class IIOPFactory implements InitialContextFactory {
        public Context getInitialContext(Hashtable env) {
                return new EjbClientContext(env, false);
        }
}
