package obvetor.ejb.utils;

import java.util.Enumeration;

/**
 * This class maps arbitrary objects to generated strings, so that a
 * reference to an object can be passed around as a string and looked up
 * again later. Entries that have not been used within the timeout are
 * dropped by a background thread once a timeout has been set.
 */

public class XmtEncode implements Runnable
{
    static java.util.Random rand = new java.security.SecureRandom();

    int num;
    int objnum;
    static int encoderNum = rand.nextInt(1000);

    long timeout;
    long interval;
    Thread sweeper;

    java.util.Hashtable table = new java.util.Hashtable();
    
    class XmtEncodedItem { Object obj; long lastuse;
        XmtEncodedItem(Object o, long l) { obj = o; lastuse = l; }
    }

    /**
     * The class lock guards the shared counter so each encoder takes a distinct number.
     */
    public XmtEncode()
    { synchronized (this.getClass()) { num = encoderNum++; objnum = rand.nextInt(10000); } }

    /**
     * Start up the timeout thread with the given timeout and interval times,
     * in units of seconds.
     */
    public void setTimeout(int timeout, int interval)
    {
        // Seconds become milliseconds; the long literal keeps the product out of int range, so
        // 3600 becomes 3600000.
        this.timeout = timeout * 1000L;
        this.interval = interval * 1000L;
        if (sweeper != null) sweeper.interrupt();
        sweeper = new Thread(this);
        sweeper.setDaemon(true);
        sweeper.start();
    }

    /**
     * Periodically check to make sure that no objects have expired.
     */
    public void run()
    {
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ie) {
                // An interrupt ends the sweep thread, after which entries never expire.
                return;
            }
            // Entries last used before now minus the timeout are dropped; with a 60000 ms timeout
            // at time 1000000, anything last used before 940000 goes.
            long clearBefore = System.currentTimeMillis() - timeout;
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                if (((XmtEncodedItem)table.get(key)).lastuse < clearBefore)
                    table.remove(key);
            }
        }
    }

    /**
     * Get a random character from a-z, A-Z or 0-9.
     */
    char randChar()
    {
        // There are 62 characters: 26 lowercase, 26 uppercase and 10 digits. For example, 30 gives
        // 'E' and 55 gives '3'.
        int n = rand.nextInt(62);
        if (n < 26) return (char)('a' + n);
        if (n < 52) return (char)('A' + n - 26);
        return (char)('0' + n - 52);
    }
 
    /**
     * Return a string which encompasses a reference to a given
     * object, and remember the object under that string.
     */
    public String encodeObject(Object os)
    {
        if (os == null) return null;
        StringBuffer name_buffer = new StringBuffer();
        name_buffer.append(randChar());
        name_buffer.append(num);
        name_buffer.append(randChar());
        name_buffer.append(objnum++);
        // The parts run together with no separator, for example "a5Q123" followed by the clock's
        // last six digits and a random tail.
        name_buffer.append(System.currentTimeMillis() % 1000000L);
        name_buffer.append(Long.toString(rand.nextLong() & Long.MAX_VALUE, 36));
        String name = name_buffer.toString();
        table.put(name, new XmtEncodedItem(os, System.currentTimeMillis()));
        return name;
    }
    
    /** Get the object associated with a given string */
    public Object getObject(String name)
    {
        if (name == null) return null;
        XmtEncodedItem ns;
        ns = (XmtEncodedItem)table.get(name);
        if (ns == null) return null;
        // Each lookup refreshes the use time, so an entry lives as long as it is read within every
        // timeout period.
        ns.lastuse = System.currentTimeMillis();
        return ns.obj;
    }

}
