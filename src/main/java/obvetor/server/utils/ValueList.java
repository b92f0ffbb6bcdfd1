package obvetor.server.utils;

/**
 * A class to store key value pairs, where values may
 * be either String or String[].  This class is used
 * primarily to store server configuration parameters,
 * where some keys need multiple values. <p>
 * The values of each key are stored internally as an
 * Object array.  The value of Object can be String or
 * String[].  A string value is returned for a single
 * value and an array of strings is returned for an
 * array.<p>
 *
 * Note that none of the methods here are synchronized.
 */
public class ValueList {

    int size;                    // Size of data
    int capacity;                // Space allocated
    String[] keylist;            // Key values
    Object[] values;             // String or String[] values
    int increment;               // Growth step for the buffers

    /**
     * Initialize keys and values.
     */
    void initialize() {
        keylist = new String[capacity];
        values = new Object[capacity];
        size = 0;
        // increment is fixed at half the starting capacity, so growth is linear: 20, 30, 40. A
        // capacity of 1 gives increment 0, and insert then grows by 1.
        increment = capacity/2;
    }

    /**
     * Construct and initialize a ValueList instance
     * with a specific approximate capacity.
     *
     * @param n  Estimated capacity required
     */
    public ValueList(int n) {
        // Only a non-negative n allocates the buffers.
        capacity = n;
        if (capacity >= 0)
            initialize();
    }

    /**
     * Construct and initialize a ValueList instance
     * with a capacity = 20.
     */
    public ValueList() {
        capacity = 20;
        initialize();
    }

    /**
     * Returns the index position of the key which
     * matches the key value passed.  Matching is
     * case-insensitive.
     *
     * @param key       Key to find
     * @return index, or -1 if not found
     */
    public int getIndex(String key) {
        // Linear search ignoring case. key must not be null. set() and add() search first, so
        // through them each key appears once.
        for (int i = 0; i < size; i++) if (key.equalsIgnoreCase(keylist[i]))
            return i;

        return -1;
    }

    /**
     * Insert a new key/value at position
     * [size], growing the buffers if
     * neccessary.
     * @param key   String name
     * @param value String value
     */
    void insert(String key, String value) {
        // Grows by one step, which is enough because insert adds a single entry.
        if (size >= capacity) {
            int newCap = capacity + (increment > 0 ? increment : 1);
            String[] newkeys = new String[newCap];
            Object[] newvalues = new Object[newCap];
            System.arraycopy(keylist, 0, newkeys, 0, capacity);
            System.arraycopy(values, 0, newvalues, 0, capacity);
            capacity = newCap;
            keylist = newkeys;
            values = newvalues;
        }

        keylist[size] = key;
        values[size] = value;
        size++;
    }

    /**
     * Add a new key/single value pair.  If key
     * already exists its value is replaced with
     * the new string supplied.
     * @param key   String name
     * @param value String value
     */
    public void set(String key, String value) {
        int n = getIndex(key);
        if (n >= 0) {
            // Replaces an existing array as well, leaving a single String.
            values[n] = value;
        } else {
            insert(key, value);
        }
    }

    /**
     * Add a new key/single value pair.  If key
     * already exists the value is appended to
     * the current array, replacing a singleton.
     * @param key   String name
     * @param value String value
     */
    public void add(String key, String value) {
        int n = getIndex(key);
        if (n < 0) {
            insert(key, value);
        } else {
            // The first value is stored as a plain String, and the second turns it into a
            // two-element array. Each later add copies into a new array one longer, so arrays
            // handed out earlier are not updated.
            Object current = values[n];
            String[] s;
            if (current instanceof String) {
                s = new String[2];
                s[0] = (String) current;
                s[1] = value;
            } else {
                String[] orig = (String[]) current;
                s = new String[orig.length+1];
                System.arraycopy(orig, 0, s, 0, orig.length);
                s[orig.length] = value;
            }
            values[n] = s;
            values[n] = s;
        }
    }

    /**
     * Return the first value associated with a key.  This method always
     * returns the first item of a String[] if they exist.
     * @param key   String name
     * @return the value or first value of the array
     */
    public String get(String key) {

        int n = getIndex(key);
        if (n < 0) return null;

        Object stored = values[n];
        if (stored instanceof String) return (String) stored;

        // Arrays are only built by add() with two or more elements, so [0] exists.
        return ((String[]) stored)[0];
    }

    /**
     * Tests whether a key exists.
     * @param key   String name
     * @return boolean representing success
     */
    public boolean hasKey(String key) {
        return getIndex(key) >= 0;
    }

    /**
     * Return an array of all values associated with a key.
     * A stored array is returned as is, a singleton is wrapped
     * in a new array.
     * @param key   String name
     * @return the value array or any singleton
     */
    public String[] getAll(String key) {
        int n = getIndex(key);
        if (n < 0) return null;

        Object stored = values[n];
        String[] s;
        if (stored instanceof String) {
            s = new String[1];
            s[0] = (String) stored;
        } else {
            // The stored array itself is returned, so writes by the caller change the list. A
            // singleton gets a fresh array.
            s = (String[]) stored;
        }

        return s;
    }

    /**
     * Remove a key and all of its values.
     * @param key   String name
     */
    public void remove(String key) {
        int n = getIndex(key);
        if (n < 0) return;

        // Later entries shift left. The freed last slot is nulled so it holds no reference.
        size--;
        for (int i = n; i < size; i++) {
            keylist[i] = keylist[i+1];
            values[i] = values[i+1];
        }
        keylist[size] = null;
        values[size] = null;
    }

    /**
     * Drop everything.
     */
    public void clear() {
        // Capacity and buffers are kept for reuse.
        for (int i = 0; i < size; i++) {
            keylist[i] = null;
            values[i] = null;
        }
        size = 0;
    }

    /**
     * Returns a link to the raw key list.
     * @return the raw key list - do not modify!
     */
    public String[] getKeyList() {
        // The array length is the capacity. Slots from getSize() onward are null.
        return keylist;
    }

    /**
     * Returns current table size
     * @return size of the list
     */
    public int getSize() {
        return size;
    }

    /**
     * Return an object based on the individual key index.
     * @param i an index into the data space for a key
     * @return Object (either a String or a String[])
     */
    public Object getObject(int i) {
        return values[i];
    }

    /**
     *  Check if a key at a position in the list has a single value.
     * @param i Position to check
     * @return  True if a single value is present in the List.
     */
    public boolean singleValue(int i) {
        return values[i] instanceof String;
    }

    /**
     * Fetch a raw String value from a position in the list.
     * @param i Position to fetch
     * @return The String value, ignoring multiple values.
     */
    public String getSingleValue(int i) {
        return (String) values[i];
    }

    /**
     * Fetch a raw String[] value from a position in the list.
     * @param i Position to fetch
     * @return The String[] being stored, or null
     */
    public String[] getMultiValue(int i) {
        // A slot holding a single String throws ClassCastException, so check singleValue() first.
        return (String[]) values[i];
    }

    /**
     * Return an individual or multiple value, using a buffer
     * if necessary.
     *
     * @param i     Index position to look
     * @param tmp   Temporary buffer used during processing
     * @return      The value(s) of this key
     */
    public String[] getValue(int i, String[] tmp) {
        // tmp needs at least one element and is overwritten for a single value.
        if (values[i] instanceof String) {
            tmp[0] = (String) values[i];
            return tmp;
        }
        return (String[]) values[i];
    }

    /**
     * Returns an enumeration over our data
     * @return the enumeration
     */
    public ValueListEnumeration keys() {
        // The enumeration shares these arrays and fixes the count now. Entries inserted later are
        // not seen, and after growth it keeps the old buffers.
        return new ValueListEnumeration(keylist, values, size);
    }

    /**
     * Copy the current contents into another list.
     * @param save the list receiving the copy
     */
    public void save(ValueList save) {
        save.size = this.size;
        save.capacity = this.capacity;
        // The slot arrays are copied, but String[] values are shared. add() never writes into
        // them, since it always builds a new array.
        save.keylist = new String[this.capacity];
        save.values = new Object[this.capacity];
        for (int i = 0; i < this.size; i++) {
            save.keylist[i] = this.keylist[i];
            save.values[i] = this.values[i];
        }
        save.increment = this.increment;
    }

    /**
     * Take over the contents of another list, sharing its buffers.
     * @param reset the list to take the contents from
     */
    public void resetTo(ValueList reset) {
        // Both lists now write into the same buffers, so changes through one can show in the other
        // until one of them grows.
        this.size = reset.size;
        this.capacity = reset.capacity;
        this.keylist = reset.keylist;
        this.values = reset.values;
        this.increment = reset.increment;
    }
}
