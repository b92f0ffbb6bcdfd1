/*
 * Server-side naming context that extends the client ContextInterface and Runnable, adding bean
 * binding and removal, server initialization and setParams configuration.
 */
package obvetor.ejb.server;

import obvetor.ejb.client.ContextInterface;
import obvetor.ejb.config.EjbConfig;

import java.util.Hashtable;
import java.util.Vector;

public interface ServerContext extends ContextInterface, Runnable {
    public String initEjbServer();
    public void addBean(String name, Object bean);
    public void removeBean(String name);
    public void setParams(Vector locs, Hashtable props, 
			  Vector args, EjbConfig ejbConfig);
}
