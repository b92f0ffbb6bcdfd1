/*
 * Holds located bean objects in an insertion-ordered Vector and exposes them both as a Collection
 * and as a one-pass Enumeration. The Enumeration side moves the shared index field, which nothing
 * in this class resets. Each iterator() call gets its own cursor over the same Vector, so
 * iterating and enumerating do not move each other's position. Duplicates are kept by add and
 * addBean but skipped by addAll, and equals and hashCode both depend on element order.
 */
package obvetor.ejb.client;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class EjbFinderSet implements Collection, Enumeration, Serializable
{
        /**
         * Backing store that every operation reads live, so iterators and enumeration see changes
         * made through the set.
         */
        Vector members = new Vector();

        /**
         * Cursor for hasMoreElements and nextElement; clear and the removal methods do not adjust
         * it.
         */
        int index = 0;

        /**
         * Index-based iterator with no concurrent-modification check; it reads the outer members
         * Vector directly.
         */
        class EjbFinderSetIterator implements Iterator
        {
                int iterIndex = 0;

                public boolean hasNext()
                {
                        return iterIndex < members.size();
                }

                public Object next()
                {
                        if (iterIndex >= members.size())
                                throw new NoSuchElementException();
                        else
                                return members.elementAt(iterIndex++);
                }

                /**
                 * Removes the element last returned by next and steps the cursor back so the
                 * element that shifts into its slot is not skipped; before any next call it does
                 * nothing.
                 */
                public void remove()
                {
                        if (iterIndex > 0)
                                members.remove(--iterIndex);
                }
        }

        public void addBean(Object ejbobj) 
        { 
                members.addElement(ejbobj); 
        }

        public boolean add(Object o)
        {
                members.addElement(o);
                return true;
        }

        /**
         * Adds each element of coll not already present per contains, so [a,b] followed by
         * addAll([b,c,c]) gives [a,b,c]; returns true even when nothing was added.
         */
        public boolean addAll(Collection coll)
        {
                for (Iterator it = coll.iterator(); it.hasNext(); )
                {
                        Object o = it.next();
                        if (!contains(o)) add(o); 
                }
                return true;
        }

        public void clear()
        {
                members.removeAllElements();
        }

        /**
         * Linear scan calling o.equals on each member, so o must be non-null.
         */
        public boolean contains(Object o)
        {
                for (int i = 0; i < members.size(); i++)
                {
                        if (o.equals(members.elementAt(i)))
                                return true;
                }
                return false;
        }

        public boolean containsAll(Collection coll)
        {
                for (Iterator it = coll.iterator(); it.hasNext(); )
                {
                        if (!contains(it.next()))
                                return false;
                }
                return true;
        }

        /**
         * Element-wise and order-sensitive: [a,b] and [b,a] are unequal even with the same
         * members.
         */
        public boolean equals(Object o) 
        { 
                if (!(o instanceof EjbFinderSet)) return false;
                EjbFinderSet rhs = (EjbFinderSet)o;
                if (members.size() != rhs.members.size()) return false;
                for (int i = 0; i < members.size(); i++)
                {
                        if (!members.elementAt(i).equals(rhs.members.elementAt(i)))
                                return false;
                }
                return true;
        }

        public boolean hasMoreElements() { return  index < members.size(); }

        /**
         * Joins each member's hash code behind a colon and hashes the string, so members with
         * hashes 3 and 7 give ":3:7"; equal members in the same order give the same value,
         * matching equals.
         */
        public int hashCode() 
        {
                StringBuffer b = new StringBuffer(); 
                for (int i = 0; i < members.size(); i++)
                {
                        b.append(":");
                        b.append(members.elementAt(i).hashCode());
                }
                return b.toString().hashCode(); 
        } 

        public boolean isEmpty() {  return  members.size() == 0; }
        public Iterator iterator() 
        { 
                return new EjbFinderSetIterator(); 
        }
        /**
         * Returns null rather than throwing once the index reaches the size.
         */
        public Object nextElement() 
        { 
                if (index >= members.size()) return null; 
                else 
                        return members.elementAt(index++);
        }

        public boolean remove(Object o)
        {
                return members.remove(o);
        }

        /**
         * Removes one occurrence per element of coll through Vector.remove(Object) and returns
         * true regardless of changes.
         */
        public boolean removeAll(Collection coll)
        {
                for (Iterator it=coll.iterator(); it.hasNext(); )
                        remove(it.next());
                return true;
        }

        /**
         * i is not advanced after a removal because the following members shift down into slot i.
         */
        public boolean retainAll(Collection coll)
        {
                for (int i = 0; i < members.size(); )
                {
                        if (!coll.contains(members.elementAt(i)))
                                members.remove(i);
                        else
                                i++;
                }
                return true;
        }

        public int size() { return  members.size(); }

        public Object[] toArray(Object[] oarr)
        {
                // The filter type is the runtime class of oarr[0], so the first slot must be
                // non-null; a zero-length array filters by its component type. Only members
                // assignable to that class are copied.
                Class c = oarr.length == 0 ? oarr.getClass().getComponentType() : oarr[0].getClass();
                int ctr = 0;
                for (int i = 0; i < members.size(); i++)
                {
                        if (c.isAssignableFrom(members.elementAt(i).getClass()))
                                ctr++;
                }
                // Example: members ["a", 1, "b"] with a one-slot String[] give c = String and ctr
                // = 2, so a new plain Object[2] holding "a" and "b" is returned; a zero-length
                // String[] would instead yield a String[2].
                if (ctr > oarr.length)
                        oarr = oarr.length == 0 ? (Object[]) Array.newInstance(c, ctr) : new Object[ctr];
                else if (ctr < oarr.length)
                {
                        for (int i = ctr; i < oarr.length; i++)
                                oarr[i] = null;
                }
                ctr = 0;
                // The ctr < oarr.length bound keeps writes inside the array.
                for (int i = 0; i < members.size() && ctr < oarr.length; i++)
                {
                        Object o = members.elementAt(i);
                        if (c.isAssignableFrom(o.getClass()))
                        {
                                oarr[ctr++] = o;
                        }
                }
                return oarr;
        }

        public Object[] toArray()
        {
                Object[] arr = new Object[members.size()];
                for (int i = 0; i < members.size(); i++)
                        arr[i] = members.elementAt(i);
                return arr;
        }
}
