/*
 * Single-method name resolver that ServerContext consults before its prefix routing.
 */
package obvetor.server.jndi;

public interface Lookup {
    Object lookup(String name);
}
