package obvetor.ejb.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class EjbContextFactory implements InitialContextFactory {
	public javax.naming.Context getInitialContext(Hashtable env) {
		String protocol = (String) env.get("obvetor.ejb.protocol");

		// JRMP is used only when "obvetor.ejb.protocol" equals JRMP ignoring case. Anything else,
		// including no value, selects IIOP.
		boolean isJrmp = protocol != null && protocol.equalsIgnoreCase("JRMP");

		return new EjbClientContext(env, isJrmp);
    }
}
