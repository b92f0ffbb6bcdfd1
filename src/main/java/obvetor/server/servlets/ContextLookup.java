/*
 * Resolves names in the environment of the context serving the current request, giving null when
 * there is no request or context.
 */
package obvetor.server.servlets;

import obvetor.server.common.CommData;
import obvetor.server.jndi.Lookup;

public class ContextLookup implements Lookup {
    public Object lookup(String name) {
        Request r = CommData.getCurrentRequest();
        if (r != null && r.ctx != null)
            return r.ctx.envLookup(name);
        return null;
    }
}
