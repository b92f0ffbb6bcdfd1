/*
 * Implements a flat, in-memory JNDI Context for server code. Each instance keeps its own map of
 * names, seeded with two entries: the shared jdbcContext, whose table is the static jdbcMap filled
 * by addJdbcObject, and an EJB client context built once and shared by all instances. Lookups try
 * the exact key, then an optional static Lookup hook, then route the java:comp/env/jdbc/ and
 * java:comp/env/ejb/ prefixes to those two contexts. Bind, rebind, unbind and rename work only on
 * this map's keys; no name is split into components, and only the empty name can be listed.
 */
package obvetor.server.jndi;

import obvetor.ejb.client.EjbClientContext;
import obvetor.server.utils.ServerConfig;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class ServerContext implements Context {
    /**
     * Built lazily on the first getNameParser call and then shared by every instance.
     */
    static LocalNameParser parser = null;
    /**
     * Per-instance environment: a clone of the constructor argument, or an empty table created on
     * the first getEnvironment call.
     */
    Hashtable env = null;
    /**
     * Name-to-object bindings; for jdbcContext this is the jdbcMap table itself, so its binds and
     * addJdbcObject write the same entries.
     */
    Hashtable map = null;

    /**
     * Must stay declared before jdbcContext: static fields initialize in order, and jdbcContext's
     * constructor reads jdbcMap.
     */
    public static Hashtable jdbcMap = new Hashtable();
    /**
     * Volatile so the double-checked creation in the no-argument constructor publishes a fully
     * built context to other threads.
     */
    public static volatile Context ejbContext = null;
    public static ServerContext jdbcContext = new ServerContext(1);

    static final String subContextError = "Sub-Context operations are not supported";
    
    /**
     * Optional hook set through setContextLookup; being static, it applies to every ServerContext,
     * jdbcContext included.
     */
    static Lookup contextLookup = null;
    
    public static void addJdbcObject(String name, Object obj) {
        ServerContext.jdbcMap.put(name, obj);
    }

    /**
     * Type 1 shares jdbcMap; any other value leaves map null, and no jdbc or ejb entries are
     * added.
     */
    ServerContext(int contextType) {
        switch (contextType) {
        case 1:
            map = jdbcMap;
            break;
        default:
            break;
        }
    }
    
    /**
     * Runs the no-argument constructor first, so the EJB client context is set up before the
     * environment is copied.
     */
    public ServerContext(Hashtable env) {
        this();
        if (env != null)
            this.env = (Hashtable) env.clone();
    }

    public ServerContext() {
        map = new Hashtable();
        map.put("java:comp/env/jdbc", jdbcContext);
        // Checked again inside the lock so only the first constructor call builds the EJB client
        // context, and later ones reuse it.
        if (ejbContext == null)
            synchronized (ServerContext.class) {
                if (ejbContext == null) {
                    // initialize EJB
                    int i = 1;
                    String ns;
                    Hashtable h = new Hashtable();
                    // Reads ejb.nameServer1, 2, ... until one is missing or empty. Example:
                    // nameServer1=a, nameServer2=b, nameServer3 absent gives
                    // obvetor.ejb.nameServer1=a and obvetor.ejb.nameServer2=b. If nameServer1
                    // itself is absent, "localhost:2050" is stored as nameServer1 and the loop
                    // goes on with 2.
                    while (true) {
                        ns = ServerConfig.getServerParameters()
                                .lookup("ejb.nameServer" + i);
                        if (ns == null || ns.equals("")) {
                            if (i != 1) {
                                // Any protocol value other than IIOP, compared without case,
                                // selects JRMP; with no ejb.protocol set, the default "jrmp"
                                // applies.
                                boolean jrmp = !((ServerConfig.getServerParameters().lookupString(
                                        "ejb.protocol", "jrmp")).equalsIgnoreCase("IIOP"));
                                ejbContext = new EjbClientContext(h, jrmp);
                                break;
                            }
                            ns = "localhost:2050";
                        }
                        h.put("obvetor.ejb.nameServer" + i, ns);
                        i++;
                    }

                }
            }
        // Bound under the exact key, so lookup("java:comp/env/ejb") returns the EJB client context
        // itself.
        map.put("java:comp/env/ejb", ejbContext);
    }

    public final Object lookup(Name name) throws NamingException {
        // Name forms are flattened with toString and handled by the String overloads.
        return lookup(name.toString());
    }

    /**
     * An exact key match wins, then contextLookup (the caller's own environment). Otherwise
     * "java:comp/env/jdbc/mydb" becomes jdbcContext.lookup("mydb"), and the ejb prefix likewise
     * goes to ejbContext.
     */
    public Object lookup(String name) throws NamingException {
        Object obj = map.get(name);
        // the caller's own environment comes before the server-wide names
        if (obj == null && contextLookup != null)
            obj = contextLookup.lookup(name);
        // When the prefixed lookup misses, jdbcContext throws NameNotFoundException itself; it
        // also tries contextLookup first, since that hook is static.
        if (obj == null) {
            if (name.startsWith("java:comp/env/jdbc/"))
                return jdbcContext
                        .lookup(name.substring("java:comp/env/jdbc/".length()));
            else if (name.startsWith("java:comp/env/ejb/"))
                return ejbContext.lookup(name
                        .substring("java:comp/env/ejb/".length()));
        }
        if (obj == null)
            throw new NameNotFoundException();
        return obj;
    }

    public final void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public final void bind(String name, Object obj) throws NamingException {
        if (name == null || obj == null)
            throw new NamingException("Null name/object");
        // Duplicates are refused; rebind is the way to replace an entry.
        if (map.get(name) != null)
            throw new NamingException("Name \"" + name + "\" is already bound");
        map.put(name, obj);
    }

    public final void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    public final void rebind(String name, Object obj) throws NamingException {
        if (name == null || obj == null)
            throw new NamingException("Null name/object");
        // Only replaces an existing binding; an unknown name fails instead of being added.
        if (map.get(name) == null)
            throw new NameNotFoundException(name);
        this.map.put(name, obj);
    }

    public final void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    public final void unbind(String name) throws NamingException {
        if (name == null)
            throw new NamingException("Null name");
        Object obj = map.get(name);
        if (obj == null)
            throw new NameNotFoundException(name);
        map.remove(name);
    }

    public final void rename(Name old, Name n) throws NamingException {
        rename(old.toString(), n.toString());
    }

    public final void rename(String old, String n) throws NamingException {
        // Empty names are rejected here as well, unlike in bind.
        if (old == null || n == null || old.equals("") || n.equals(""))
            throw new NamingException("Null name");
        Object obj = map.get(old);
        if (obj == null)
            throw new NameNotFoundException(old);
        // If n is already bound, that binding is overwritten by the moved object.
        map.remove(old);
        map.put(n, obj);
    }

    public final NamingEnumeration list(Name name) throws NamingException {
        return list(name.toString());
    }

    public final NamingEnumeration list(String name) throws NamingException {
        // Only the context itself can be listed; keys come from map, and each entry is resolved
        // through lookup as it is read.
        if (name == null || name.equals(""))
            return new LocalNamingEnumeration(map.keys(), false);
        throw new NamingException("Name must be empty");
    }

    public final NamingEnumeration listBindings(Name name)
            throws NamingException {
        return listBindings(name.toString());
    }

    public final NamingEnumeration listBindings(String name)
            throws NamingException {
        if (name == null || name.equals(""))
            return new LocalNamingEnumeration(map.keys(), true);
        throw new NamingException("Name must be empty");
    }

    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    public void destroySubcontext(String name) throws NamingException {
        // Same as unbind: any bound name is removed, not only a subcontext.
        unbind(name);
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    public Context createSubcontext(String name) throws NamingException {
        if (name == null || name.equals(""))
            throw new NamingException("Null name");
        if (map.get(name) != null)
            throw new NamingException("Name \"" + name + "\" is already bound");
        // The new context gets its own map, again seeded with the jdbc and ejb entries, and is
        // bound under the given name in this one.
        Context c = new ServerContext();
        map.put(name, c);
        return c;
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookup(name.toString());
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public NameParser getNameParser(Name name) throws NamingException {
        // The name argument is ignored; every call returns the same flat parser.
        if (parser == null)
            parser = new LocalNameParser();
        return parser;
    }

    public NameParser getNameParser(String name) throws NamingException {
        if (parser == null)
            parser = new LocalNameParser();
        return parser;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // Prefix is cloned so the caller's Name stays unchanged; for example, prefix "a" and name
        // "b" give "a/b".
        Name result = (Name) prefix.clone();
        result.addAll(name);
        return result;
    }

    public String composeName(String name, String prefix)
            throws NamingException {
        Name result = composeName(new CompositeName(name), new CompositeName(
                prefix));
        return result.toString();
    }

    public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
        // Returns the previous value for propName, or null; getEnvironment creates the table on
        // demand.
        return getEnvironment().put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return getEnvironment().remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        if (env == null) env = new Hashtable();
        return env;
    }

    /**
     * Installs the static hook tried after an exact-key miss; passing null turns it off.
     */
    public static void setContextLookup(Lookup lookup) {
        contextLookup = lookup;    
    }
    
    /**
     * Always the empty string, for subcontexts too.
     */
    public String getNameInNamespace() throws NamingException {
        return "";
    }

    public void close() throws NamingException {}

    /**
     * Parses names with flat syntax, so a whole string such as "a/b" becomes a single component.
     */
    class LocalNameParser implements NameParser {
        Properties nameParserProps = new Properties();

        public LocalNameParser() {
            nameParserProps.put("jndi.syntax.direction", "flat");
        }

        public Name parse(String name) throws NamingException {
            return (new CompoundName(name, nameParserProps));
        }
    }

    /**
     * Walks a key enumeration of map; with bindings true it yields Binding objects, otherwise
     * NameClassPair with the bound object's class name.
     */
    class LocalNamingEnumeration implements NamingEnumeration {
        Enumeration e;

        boolean bindings;

        public LocalNamingEnumeration(Enumeration e, boolean bindings) {
            this.e = e;
            this.bindings = bindings;
        }

        public Object next() throws NamingException {
            String name = (String) e.nextElement();
            // Goes through lookup, so each key resolves to its own map entry by exact match.
            Object obj = lookup(name);
            if (bindings)
                return new Binding(name, obj);
            return new NameClassPair(name, obj.getClass().getName());
        }

        public boolean hasMore() throws NamingException {
            return e.hasMoreElements();
        }

        public void close() {
            // Closing just drains the remaining keys; nothing is held open.
            while (e.hasMoreElements())
                e.nextElement();
        }

        public boolean hasMoreElements() {
            return e.hasMoreElements();
        }

        public Object nextElement() {
            // Enumeration callers get null instead of a NamingException when a lookup fails.
            try {
                return next();
            } catch (Exception ex) {
                return null;
            }
        }

    }

}
