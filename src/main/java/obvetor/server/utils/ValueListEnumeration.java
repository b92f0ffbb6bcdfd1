package obvetor.server.utils;

import java.util.Enumeration;

/**
 * Implements an internal enumeration and direct access to data
 * stored in a ValueList class.  The values which are held in
 * the data store as Object are returned in the form of String
 * or as a string array, so both simple text values and string
 * arrays are returned conveniently.
 * @see ValueList
 */

public class ValueListEnumeration extends ClassLoader implements Enumeration {

    /**
     * Array of key values in the working table.
     */
    String[] items;

    /**
     * Array of values corresponding to the key at that position.
     */
    Object[] values;

    /**
     * Number of items in the enumeration.
     */
    int count;

    /**
     * Position in the enumeration.
     */
    int index = 0;

    /**
     * Prepare an enumeration for a set of data.
     */
    public ValueListEnumeration(String[] key, Object[] val, int cnt) {
        // Shares the list's arrays. cnt is fixed, so later inserts are not visited.
        count = cnt;
        items = key;
        values = val;
    }

    /**
     * Check if the enumeration can provide more data.
     */
    public boolean hasMoreElements() {
        return (index < count);
    }

    /**
     * Return the key name and increment.  Prefer getKey() and advance().
     */
    public Object nextElement() {
        // Moves past the key it returns, while getKey() and getValue() read at the cursor. Mixing
        // the two styles reads the next entry's data.
        return (index < count)?items[index++]:null;
    }

    /**
     * Get the current key at the point in the enumeration reached.
     * @return key at current cursor reached.
     */
    public String getKey() {
        // Call only while hasMoreElements() is true. At the end it reads slot count, which is null
        // or outside the array.
        return items[index];
    }

    /**
     * Return true if the current key data is a singular value.
     */
    public boolean isSingleValue() {
        return values[index] instanceof String;
    }

    // Return the singular value
    public String getValue() {
        Object v = values[index];
        if (v instanceof String) return (String) v;
        return ((String []) v)[0];
    }
            
    // Get an array of all values
    public String[] getValues() {
        Object v = values[index];
        if (v instanceof String) {
            String[] s = new String[1];
            s[0] = (String) v;
            return s;
        }
        return (String []) values[index];
    }

    /**
     * Step forward in the enumeration.
     */
    public boolean advance() {
        // Returns true when stepping onto the end position too, so test hasMoreElements() before
        // reading.
        if (index < count) {
            index++;
            return true;
        }
        return false;
    }
}
