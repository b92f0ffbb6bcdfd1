/*
 * JNDI initial context factory returning an EjbClientContext over env, passing true where
 * IIOPFactory passes false.
 */
package obvetor.ejb.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class JRMPFactory implements InitialContextFactory { 
        public Context getInitialContext(Hashtable env) { 
                return new EjbClientContext(env, true); 
        } 
}
