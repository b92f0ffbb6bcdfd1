package obvetor.ejbtools;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class keeps track of the different ways methods within an
 * assembly are specified, and keeps track of them.
 *
 * <p>A method identifier is a vector of strings, which can vary from a
 * full signature to only a specification of the method name. Therefore
 * the following are valid methods that may be matched.
 *
 * <ol>
 *    <li> <tt>class-name *</tt>: Any method at all within the assembly
 *    <li> <tt>null method-name</tt>: A method with the specified name
 *    <li> <tt>class-name method-name</tt>: A method within an
 *         interface with that name.
 *    <li> <tt><em>className methodName paramType1
 *         paramType2...</em></tt>: A method with the given name
 *         within the given interface, whose parameter types are those
 *         given.
 *  </ol>
 *
 * Here is how the methods are matched, in case two attributes match
 * the same method.
 *
 * <ol>
 *    <li> Matches exact parameter types and interface name
 *    <li> Matches method name and interface name
 *    <li> Matches method name
 *    <li> Matches anything
 * </ol>
 */

public class AssemblyLocator
{
    static Hashtable attrTable = new Hashtable();
    /**
     * style1 holds wildcard attributes, style2 is flat triples of class, method and list, and
     * style3 is flat pairs of signature and list.
     */
    Vector style1 = new Vector(), style2 = new Vector(), style3 = new Vector();
    
    // Methods for storing the different collections of methods
    public void addAttribute(Vector v, String attr)
    { getAttributeList(v).addElement(attr); }

    public Vector getAttributeList(Vector using)
    {
        // A two-element key is either the wildcard or class and method; any other size is taken as
        // a full signature.
        if (using.size() == 2) {
            if ("*".equals(using.elementAt(1))) return style1;
            Vector vc = findExactStyle2((String)using.elementAt(0),
                                        (String)using.elementAt(1));
            // Equal keys return the same list, so attributes added under them accumulate.
            if (vc == null) {
                vc = new Vector();
                style2.addElement(using.elementAt(0));
                style2.addElement(using.elementAt(1));
                style2.addElement(vc);
            }
            return vc;
        } else {
            Vector vc = findMethodStyle3(using);
            if (vc == null) {
                vc = new Vector();
                style3.addElement(using);
                style3.addElement(vc);
            }
            return vc;
        }
    }

    private Vector findExactStyle2(String cname, String mname)
    {
        for (int i = 0; i < style2.size(); i += 3) {
            String className = (String)style2.elementAt(i);
            if (className == null ? cname != null : !className.equals(cname)) continue;
            if (mname.equals(style2.elementAt(i+1)))
                return (Vector)style2.elementAt(i+2);
        }
        return null;
    }

    Vector findMethodStyle2(String cname, String mname)
    {
        Vector vc = findExactStyle2(cname, mname);
        if (vc != null) return vc;
        // go through each stored class and method name
        for (int i = 0; i < style2.size(); i += 3) {
            String className = (String)style2.elementAt(i);
            // A null stored class name matches any class, and names compare case-sensitively here,
            // unlike the signature match.
            if (className != null && !className.equals(cname)) continue;
            // The method name must not be null.
            if ((mname).equals(style2.elementAt(i+1)))
                return (Vector)style2.elementAt(i+2);
        }
        return null;
    }

    Vector findMethodStyle3(Vector using)
    {
        // go through each stored signature
        for (int i = 0; i < style3.size(); i += 2)
            if (matchStyle3((Vector)style3.elementAt(i), using))
                return (Vector)style3.elementAt(i+1);
        return null;
    }

    Vector findMethodStyle3(String cname, Method m)
    {
        // go through each stored signature
        for (int i = 0; i < style3.size(); i += 2)
            if (matchStyle3((Vector)style3.elementAt(i), cname, m))
                return (Vector)style3.elementAt(i+1);
        return null;
    }

    /** Returns a vector of attributes which match the given method */
    public Vector getAttribute(String cname, Method m)
    {
        Vector ar;
        // Lookup tries the full signature first, then class and method name, then the wildcard.
        if ((ar = findMethodStyle3(cname, m)) != null) return ar;
        if ((ar = findMethodStyle2(cname, m.getName())) != null) return ar;
        // An empty wildcard list yields null rather than an empty vector.
        if (style1.size() > 0) return style1;
        return null;
    }
    
    /** Check to see that the given method matches */
    boolean matchStyle3(Vector use, Vector using)
    {

        // make sure sizes are equal
        if (use.size() != using.size()) return false;
        
        // make sure class names are equal
        String className = (String)use.elementAt(0);
        String usingClassName = (String)using.elementAt(0);
        if ((className == null) && (usingClassName != null)) return false;
        if ((className != null) && (usingClassName == null)) return false;
        if ((className != null) && !className.equalsIgnoreCase(usingClassName)) return false;
        
        // check the remaining parameters in the list
        for (int i = 1; i < use.size(); i++)
            if (!use.elementAt(i).equals(using.elementAt(i))) return false;
        
        // it matched!
        return true;
        
    }

    /** Check to see if the given Method has the values given, style 3 */
    boolean matchStyle3(Vector use, String cname, Method m)
    {
        // make sure class name is ok
        String className = (String)use.elementAt(0);
        // A null class name on either side matches any class here, while the Vector overload
        // requires both to be null.
        if ((className != null) && (cname != null) && !className.equalsIgnoreCase(cname)) return false;
        // make sure method name is ok
        if (!m.getName().equals((String)use.elementAt(1))) return false;
        // compare the data type of each parameter against the values
        Class[] cl = m.getParameterTypes();
        // A stored signature is class, method, then one type per parameter, so a two-parameter
        // method needs size 4.
        if (use.size() != cl.length + 2) return false;
        for (int i = 0; i < cl.length; i++)
            if (!EjbGenerator.usableClassName(cl[i]).equals((String)use.elementAt(i+2))) return false;
        return true;
    }

    /** Get or create a new attribute list of the given name */
    public static AssemblyLocator getAssemblyLocator(String frame, String prop)
    {
        // A static two-level table maps frame, then prop, to a locator, creating both levels on
        // first access, even for lookups.
        Hashtable ht = (Hashtable)attrTable.get(frame);
        if (ht == null) { ht = new Hashtable(); attrTable.put(frame, ht); }
        AssemblyLocator locator = (AssemblyLocator)ht.get(prop);
        if (locator == null) { locator = new AssemblyLocator(); ht.put(prop, locator); }
        return locator;
    }
    
    public static void addAttribute(String frame, String prop, Vector keys, String attr)
    { getAssemblyLocator(frame, prop).addAttribute(keys, attr); }

    public static Vector getAttributes(String frame, String prop, String package_name, Method m)
    { return getAssemblyLocator(frame, prop).getAttribute(package_name, m); }
    
    /**
     * Unlike the Method overload, this creates and keeps an empty list when the key is unknown.
     */
    public static Vector getAttributes(String frame, String prop, Vector keys)
    { return getAssemblyLocator(frame, prop).getAttributeList(keys); }

}
