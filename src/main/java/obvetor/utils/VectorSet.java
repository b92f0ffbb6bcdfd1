/*
 * Wraps a Vector as a Set without copying it; iteration and size read the live Vector, and
 * duplicates in it are kept and counted.
 */
package obvetor.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Vector;

public class VectorSet extends AbstractSet
{
    Vector vector;
    public VectorSet(Vector vector)
    {
        this.vector = vector;
    }
    public Iterator iterator()
    {
        return vector.iterator();
    }
    public int size()
    {
        return vector.size();
    }
}
