package obvetor.jms.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * Local JMS dynamic naming factory
 *
 * This factory is used to initialize the java hashmap with the
 * necessary JMS parameters.  It is called by the Java JNDI
 * initialization calls.
 */
public class JmsContextFactory implements InitialContextFactory {
  public JmsContextFactory() {}
  /**
   * Every call connects to the servers again and downloads the table; nothing is shared between
   * contexts.
   */
  public Context getInitialContext(Hashtable environment) { return new JmsContext(environment); }
}
