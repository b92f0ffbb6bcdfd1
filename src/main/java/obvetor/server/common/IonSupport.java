/*
 * Runs the server side of the ION protocol and also acts as the class loader for ION server
 * classes. A static initializer builds the first instance from the registry file and the server
 * properties. The constructor turns each configured name into an IonEntry, indexed by URL and by
 * interface name. onConnect reads a client's request and picks an entry, vets it with checkEntry,
 * and lazily defines its registry classes with initializeEntry. It then sends the class data back
 * and relays method calls to a fresh server object until the client stops, while getInstance
 * rebuilds the shared instance whenever the registry file's modification time changes.
 */
package obvetor.server.common;

import obvetor.deploy.AuthCheck;
import obvetor.dsap.IonBase;
import obvetor.dsap.IonItem;
import obvetor.dsap.IonServer;
import obvetor.dsap.Server;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

/********************************************************************************
 * IonSupport coordinates an Internet Object Network server and its clients.
 * It is also the class loader used for the ION server classes.
 *
 * <p>Registered interfaces are read from <code>IonRegistry.dat</code> in the
 * directory given by the <code>ionDir</code> property.  Each server is
 * configured in the server properties:
 *
 * <pre>
 *   ionLogExceptions=                  # Sets IonBase.logExceptions
 *   ion.name=                          # A name for this ION definition
 *   ion.&lt;name&gt;.url=                  # Optional: URL the client asks for
 *   ion.&lt;name&gt;.interface=            # Interface in Registry file
 *   ion.&lt;name&gt;.callback=             # Optional: callback interface
 *   ion.&lt;name&gt;.callbackNullable=     # Allow client without callback
 *   ion.&lt;name&gt;.className=            # ION server class
 *   ion.&lt;name&gt;.logExceptions=        # Default = No
 *   ion.&lt;name&gt;.authClass=            # Class to perform authorization,
 *                                      #   default obvetor.deploy.FileAuthenticator
 *   ion.&lt;name&gt;.authParam.&lt;key&gt;=     # Authorization parameters
 * </pre>
 *
 * @see obvetor.dsap.IonBase
 * @see obvetor.deploy.AuthCheck
 * @see obvetor.dsap.IonServer
 ********************************************************************************
 */
public class IonSupport extends ClassLoader implements Server
{
    /**
     * Classes already obtained by loadClass, keyed by class name; read without locking on the fast
     * path and rechecked under lock before anything is defined.
     */
    Hashtable classCache = new Hashtable();
    /**
     * Serializes the slow path of loadClass, so a name missing from classCache is looked up and
     * defined by one thread at a time.
     */
    Object lock = new Object();

    /**
     * Registry directory from the ionDir property; while it is null getInstance returns null.
     */
    static String ionDir;
    static File db;
    /**
     * Shared instance handed out by getInstance; it is replaced by a new instance, not updated,
     * when the registry changes.
     */
    static IonSupport instance;
    /**
     * Modification time of the registry file, set after a complete read; getInstance compares it
     * with the file's current time.
     */
    long filetime;
    /**
     * Registry items keyed by IonItem name; interface and callback names from the properties are
     * looked up here.
     */
    Hashtable items;
    /**
     * Entries keyed by their url property; a later ion.name with the same URL replaces the earlier
     * one in this map.
     */
    Hashtable urlMap;
    /**
     * Entries keyed by interface name, used when the client sends no URL.
     */
    Hashtable interfaceMap;

    /**
     * Example: after the registry file is rewritten, its lastModified differs from filetime, so
     * the next caller gets a new instance with fresh maps and a fresh class loader; a missing file
     * does not trigger a rebuild.
     */
    public static IonSupport getInstance() {
        if (ionDir == null)
            return null;
        if (instance == null || (db.exists() && instance.filetime != db.lastModified()))
            instance = new IonSupport();
        return instance;
    }

    /**
     * Forces a rebuild regardless of the file time, discarding the cached entries and the classes
     * they defined.
     */
    public static void dropInstance() {
        instance = new IonSupport();
    }

    /**
     * Parses property flags case-insensitively: "Yes", "TRUE", "1", "y" and "t" give true; null,
     * empty or anything else, such as "on", gives false.
     */
    boolean getBoolean(String sValue) {
        boolean bValue = false;
        if (sValue != null && !sValue.equals("")) {
            sValue = sValue.toLowerCase();
            if (sValue.equals("yes") || sValue.equals("true") || sValue.equals("1") || sValue.equals("y") || sValue.equals("t")) {
                bValue = true;
            }
        }
        return bValue;
    }

    public IonSupport() {
        items = new Hashtable();
        urlMap = new Hashtable();
        interfaceMap = new Hashtable();
        // Without a registry file the maps stay empty, so every connection finds no entry and gets
        // "Requested ION is not configured".
        if (!db.exists()) {
            return;
        }
        try {
            DataInputStream s = new DataInputStream(
                new BufferedInputStream(new FileInputStream(db)) );
            try {
                // The file holds an int count followed by that many IonItem records, each read
                // from the stream by the item itself.
                int count = s.readInt();
                for (int i = 0; i < count; i++) {
                    IonItem item = new IonItem();
                    item.read(s);
                    items.put(item.getName(), item);
                }
            } finally {
                s.close();
            }
            filetime = db.lastModified();
        } catch (IOException e) {
            System.out.println("Error reading " + db.getAbsolutePath());
            System.out.println("ION Registry is invalid, ION will not be enabled");
            return;
        }

        // Additional Setup

        String sTemp;
        String sPrefix;
        Parameters cp = ServerConfig.getInstance().getParameters();
        // Global switch on the static IonBase.logExceptions, changed only when the property is
        // present.
        sTemp = cp.lookup("ionLogExceptions");
        if (sTemp != null) {
            IonBase.logExceptions = getBoolean(sTemp);
        }

        // servers

        String[] sNames = cp.lookupAll("ion.name");
        if (sNames != null) {
            for (int nx = 0; nx < sNames.length; nx++) {
                // Example: ion.name=files gives the prefix "ion.files.", so the server class comes
                // from ion.files.className.
                sPrefix = "ion." + sNames[nx] + ".";
                IonEntry entry = new IonEntry();
                entry.tagName = sNames[nx];
                entry.url = cp.lookup(sPrefix + "url");
                entry.interfaceName = cp.lookup(sPrefix + "interface");
                try {
                    // Loaded through this class loader, so classes outside the java., javax., sun.
                    // and obvetor. prefixes are defined here from the class path; a failure skips
                    // the name before it reaches either map.
                    entry.serverClass = loadClass(cp.lookup(sPrefix + "className"));
                } catch (Exception e) {
                    System.out.println("Error loading class \"" + cp.lookup(sPrefix + "className") + "\"");
                    continue;
                }
                entry.callbackName = cp.lookup(sPrefix + "callback");
                entry.callbackNullable = getBoolean(cp.lookup(sPrefix + "callbackNullable"));
                sTemp = cp.lookup(sPrefix + "logExceptions");
                entry.logExceptions = getBoolean(sTemp);

                // Registered by URL before the interface and authorization checks; a failed
                // authorization setup removes it again below.
                if (entry.url != null && !entry.url.equals("")) {
                    urlMap.put(entry.url, entry);
                }
                if (entry.interfaceName != null && !entry.interfaceName.equals("")) {
                    try {
                        Class clientClass = loadClass(entry.interfaceName);
                        // A server class that does not implement the interface is only reported;
                        // the entry is still registered.
                        if (!clientClass.isAssignableFrom(entry.serverClass)) {
                            System.out.println("ION configuration error: Class \"" + entry.serverClass.getName() + "\" does not implement \"" + entry.interfaceName + "\"");
                        }
                    } catch (Exception e) {
                        System.out.println("Error loading class \"" + entry.interfaceName + "\"");
                        continue;
                    }
                    interfaceMap.put(entry.interfaceName, entry);
                }

                // Authorization setup

                if (fileAuthenticatorClass == null) {
                    // Looked up once and kept in a static field shared by all instances.
                    fileAuthenticatorClass = classForName("obvetor.deploy.FileAuthenticator");
                }
                Class classAuthCheck = fileAuthenticatorClass;
                String sClassName = cp.lookup(sPrefix + "authClass");
                boolean authReady = false;
                try {
                    if (sClassName != null && !sClassName.equals("")) {
                        // A custom authClass is loaded with Class.forName, not through this
                        // loader.
                        classAuthCheck = Class.forName(sClassName);
                    }
                    entry.authCheck = (AuthCheck) classAuthCheck.newInstance();

                    String sContext;
                    // Collects every property under the authParam prefix with the prefix stripped;
                    // for ion.files.authParam.realm=main the map gets realm mapped to main.
                    String[] sKeyList = cp.getProps().getKeyList();
                    int keyCount = cp.getProps().getSize();
                    Hashtable contextMap = new Hashtable();
                    sContext = sPrefix + "authParam.";
                    for (int i = 0; i < keyCount; i++) {
                        if (sKeyList[i].startsWith(sContext)) {
                            contextMap.put(sKeyList[i].substring(sContext.length()), cp.lookup(sKeyList[i]));
                        }
                    }
                    entry.authCheck.initialize(contextMap);
                    authReady = true;
                }
                catch (ClassCastException e) {
                    System.out.println("ION Configuration Error: Class \"" + sClassName + "\" does not implement obvetor.deploy.AuthCheck");
                }
                catch (InstantiationException e) {
                    System.out.println("ION Configuration Error: Class \"" + sClassName + "\" could not be instantiated (must have public null-arg constructor)");
                }
                catch (IllegalAccessException e) {
                    System.out.println("ION Configuration Error: Class \"" + sClassName + "\" could not be instantiated (class and its constructor must be \"public\")");
                }
                catch (ClassNotFoundException e) {
                    System.out.println("ION Configuration Error: Class \"" + sClassName + "\" not found");
                }
                // Without a working AuthCheck the entry is taken out of both maps; the identity
                // checks remove a key only while this entry is the one stored under it.
                if (!authReady) {
                    if (entry.url != null && urlMap.get(entry.url) == entry) {
                        urlMap.remove(entry.url);
                    }
                    if (entry.interfaceName != null && interfaceMap.get(entry.interfaceName) == entry) {
                        interfaceMap.remove(entry.interfaceName);
                    }
                }
            }
        }
    }

    /********************************************************************************
     * Accepts every user; authorization is done per entry in checkEntry().
     ********************************************************************************
     */

    public boolean authCheck(String user, String password) {
        return true;
    }

    /**
     * Length-prefixed block: an int length followed by the bytes, so a 3-byte array goes out as 7
     * bytes.
     */
    void writeBytes(ObjectOutputStream s, byte[] b) throws IOException {
        int len = b.length;
        s.writeInt(len);
        s.write(b, 0, len);
    }


    /**
     * FileAuthenticator class, used when an entry sets no authClass; filled in by the constructor
     * on first need.
     */
    static Class fileAuthenticatorClass;

    /**
     * Each failure writes the status byte '0' and a UTF message, flushes and returns false, and
     * onConnect then ends the connection. Empty interface or callback names skip their match. An
     * empty callback still fails when the entry names a callback and callbackNullable is false;
     * for example, an entry with callback Foo, a client sending "" and callbackNullable=no gets
     * "Callback interface must be provided".
     */
    boolean checkEntry(IonEntry entry, String iface, String callback, String username, String password,
                       ObjectOutputStream oStream)
        throws IOException {
        if (entry == null) {
            oStream.writeByte((int) '0');
            oStream.writeUTF("Requested ION is not configured");
            oStream.flush();
            return false;
        }

        if (!iface.equals("")) {
            if (entry.interfaceName == null || !entry.interfaceName.equals(iface)) {
                oStream.writeByte((int) '0');
                oStream.writeUTF("Interface mistmatch: \"" + iface + "\" vs \"" + entry.interfaceName + "\"");
                oStream.flush();
                return false;
            }
        }

        if (!callback.equals("")) {
            if (entry.callbackName == null || !entry.callbackName.equals(callback)) {
                oStream.writeByte((int) '0');
                oStream.writeUTF("Callback interface mismatch: \"" + callback + "\" vs \"" + entry.callbackName + "\"");
                oStream.flush();
                return false;
            }
        }
        if (callback.equals("")) {
            if (entry.callbackName != null && !entry.callbackName.equals("")) {
                if (!entry.callbackNullable) {
                    oStream.writeByte((int) '0');
                    oStream.writeUTF("Callback interface must be provided");
                    oStream.flush();
                    return false;
                }
            }
        }
        if (entry.authCheck != null) {
            // Authorization is asked with the entry's ion.name as tag; an entry with no AuthCheck
            // passes.
            if (!entry.authCheck.authorize(entry.tagName, username, password, null)) {
                oStream.writeByte((int) '0');
                oStream.writeUTF("Authorization failed");
                oStream.flush();
                return false;
            }
        }
        return true;
    }

    // Classes defined from registry data, keyed by that data: entries sharing an interface share its classes
    Hashtable defined = new Hashtable();

    /**
     * Define and resolve the class in data, once for all entries and connections.
     */
    synchronized Class defineOnce(byte[] data) {
        // Byte arrays hash and compare by identity, so a hit needs the very same array object; an
        // equal copy would reach defineClass again.
        Class clas = (Class) defined.get(data);
        if (clas == null) {
            // A null name lets defineClass take the class name from the bytes themselves.
            clas = defineClass(null, data, 0, data.length);
            resolveClass(clas);
            defined.put(data, clas);
        }
        return clas;
    }

    /**
     * Fills in the entry's registry items, classes and wrapper on first use; the entry is shared,
     * so later connections reuse them. Failures are reported to the client in the same '0' plus
     * message form as checkEntry.
     */
    boolean initializeEntry(IonEntry entry, ObjectOutputStream oStream)
        throws IOException {
        if (entry.item == null) {
            // items is keyed by IonItem name, so the interface property must equal a registered
            // item's name.
            entry.item = (IonItem) items.get(entry.interfaceName);
            if (entry.item == null) {
                oStream.writeByte((int) '0');
                oStream.writeUTF("ION Interface \"" + entry.interfaceName  + "\" is not registered");
                oStream.flush();
                return false;
            }
        }
        if (entry.callbackName != null && entry.callbackItem == null && !entry.callbackName.equals("")) {
            entry.callbackItem = (IonItem) items.get(entry.callbackName);
            if (entry.callbackItem == null) {
                oStream.writeByte((int)'0');
                oStream.writeUTF("ION Callback Interface \"" + entry.callbackName + "\" is not registered");
                oStream.flush();
                return false;
            }
        }
        try {
            if (entry.interfaceServerClass == null) {
                entry.interfaceServerClass = defineOnce(entry.item.getServerData());
            }
            if (entry.callbackClientClass == null && entry.callbackItem != null) {
                // The callback's server-side data is defined first and its class is not stored;
                // the client-side class is the one onConnect later constructs.
                defineOnce(entry.callbackItem.getServerData());
                entry.callbackClientClass = defineOnce(entry.callbackItem.getClientData());
            }
            if (entry.interfaceWrapper == null) {
                // One wrapper per entry, shared by all of its connections; each call passes it the
                // connection's own streams and server object.
                entry.interfaceWrapper = (IonBase) entry.interfaceServerClass.newInstance();
            }
        }
        catch (Exception e) {
            oStream.writeByte((int) '0');
            oStream.writeUTF("Error loading registered interface: \"" + e.toString() + "\"");
            oStream.flush();
            return false;
        }
        return true;
    }

    /********************************************************************************
     * Handles one ION connection.  The client sends the URL, interface name,
     * callback name, user name and password; the matching entry is checked and
     * its class data is sent back, then method calls are served until the
     * client stops sending 'C' requests.
     ********************************************************************************
     */

    public void onConnect(String remoteHost, ServletInputStream istream, ServletOutputStream ostream)
        throws IOException {
        // Setup streams
        ObjectOutputStream oStream = new ObjectOutputStream(new BufferedOutputStream(ostream));
        // Flushes this side's stream header before the ObjectInputStream constructor blocks
        // reading the client's, so the client can read ours meanwhile.
        oStream.flush();
        ObjectInputStream iStream = new ObjectInputStream(new BufferedInputStream(istream));

        // Test input to find server component
        String sUrl, sInterface, sCallback, sUsername, sPassword;
        // Request header: five UTF strings in this order, with an empty string meaning not given.
        sUrl = iStream.readUTF();
        sInterface = iStream.readUTF();
        sCallback = iStream.readUTF();
        sUsername = iStream.readUTF();
        sPassword = iStream.readUTF();

        // search for requested server
        IonEntry entry = null;
        // A URL wins over the interface name; an unknown URL leaves entry null and checkEntry
        // reports it.
        if (!sUrl.equals("")) {
            entry = (IonEntry)urlMap.get(sUrl);
        } else {
            if (!sInterface.equals("")) {
                entry = (IonEntry)interfaceMap.get(sInterface);
                if (entry != null) {
                    if (!sCallback.equals("")) {
                        if (entry.callbackName == null || !entry.callbackName.equals(sCallback)) {
                            // Look for another entry with the same interface and the requested callback
                            Enumeration e = urlMap.elements();
                            // Only entries with a URL are searched; if none matches, the first
                            // entry stays and checkEntry rejects the callback mismatch.
                            while (e.hasMoreElements()) {
                                IonEntry e1 = (IonEntry)e.nextElement();
                                if (sInterface.equals(e1.interfaceName) &&
                                    e1.callbackName != null &&
                                    e1.callbackName.equals(sCallback)) {
                                    entry = e1;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!checkEntry(entry, sInterface, sCallback, sUsername, sPassword, oStream)) {
            return;
        }
        if (!initializeEntry(entry, oStream)) {
            return;
        }

        // Send the class data to the client.

        if (entry.callbackItem != null) {
            // Status '2' means a callback array follows the interface's server and client arrays;
            // '1' means only those two follow.
            oStream.writeByte((int) '2');
        } else {
            oStream.writeByte((int)'1');
        }
        writeBytes(oStream, entry.item.getServerData());
        writeBytes(oStream, entry.item.getClientData());
        if (entry.callbackItem != null) {
            writeBytes(oStream, entry.callbackItem.getServerData());
        }

        // Execute calls

        oStream.flush();
        IonServer server = null;

        try {
            // A fresh server object per connection; only IonServer implementations get onConnect,
            // setCallback and onClose.
            Object server1 = entry.serverClass.newInstance();
            if (server1 instanceof IonServer) {
                server = (IonServer) server1;
                server.onConnect();
            }

            if (server != null) {
                if (entry.callbackClientClass != null) {
                    Object[] arg = { iStream, oStream, entry.interfaceWrapper, server1  };
                    // The callback object is built with this connection's input and output
                    // streams, the entry's wrapper and the server object, matching
                    // callbackConstructorType.
                    server.setCallback(entry.callbackClientClass.getConstructor(callbackConstructorType).newInstance(arg));
                } else {
                    server.setCallback(null);
                }
            }
            // Each call is 'C' followed by a method name, with the rest handled by the wrapper;
            // any other byte ends the loop, and end of stream ends it through EOFException.
            while (iStream.readByte() == (byte)'C') {
                String methodName = iStream.readUTF();
                entry.interfaceWrapper.methodCall(iStream, oStream, server1, methodName);
            }
        } catch (Throwable e) {
            // EOFException and LinkageError end the connection without output; other throwables
            // are printed, and onClose runs either way.
            if (!(e instanceof EOFException || e instanceof LinkageError)) {
                System.out.println("Unexpected error in ION protocol: ");
                e.printStackTrace();
            }
        }
        if (server != null) {
            server.onClose();
        }
    }

    /**
     * Searches each class path element in order: a directory is probed for the .class file,
     * anything else is opened as a zip. Returns null if no element holds the class; an IOException
     * on one element moves on to the next.
     */
    private byte[] loadClassData(String name) {
        StringTokenizer st = null;
        InputStream is;
        String pathName;
        String classFileName;

        st = new StringTokenizer(System.getProperty("java.class.path"),
                                 System.getProperty("path.separator" ));

        // Example: a.b.C becomes a/b/C.class, the form used for both file paths and zip entry
        // names.
        classFileName = name.replace('.', '/') + ".class";
        while (st.hasMoreElements()) {
            pathName = ((String)st.nextElement()).replace('\\', '/');
            try {
                File f = new File(pathName);
                if (f.isDirectory()) {
                    File g = new File(f, classFileName);
                    if (g.exists()) {
                        byte[] buf = new byte[(int) g.length()];
                        FileInputStream f_in = new FileInputStream(g);
                        f_in.read(buf);
                        f_in.close();
                        return buf;
                    }
                } else {
                    // ZipFile finds the entry and its size, then the archive is read again as a
                    // stream, entry by entry, up to that name to get the bytes.
                    ZipFile zipFile = new ZipFile(f);
                    ZipEntry zipEntry = zipFile.getEntry(classFileName);
                    if (zipEntry == null) {
                        zipFile.close();
                        continue;
                    }
                    is = new BufferedInputStream(new FileInputStream(f));
                    ZipInputStream zis = new ZipInputStream(is);

                    // getSize returns -1 when the size is unknown; the bytes are then copied one
                    // at a time until the entry ends.
                    int size = (int) zipEntry.getSize();
                    while ((zipEntry = zis.getNextEntry()) != null) {
                        try {
                            if (zipEntry.getName().equals(classFileName)) {
                                break;
                            }
                        } catch (Exception ex) {
                            zipEntry = null;
                        }
                    }
                    if (zipEntry == null) {
                        continue;
                    }

                    byte[] buffer;
                    if(size == -1) {
                        ByteArrayOutputStream temp = new ByteArrayOutputStream();

                        int oneByte;
                        while ((oneByte = zis.read()) != -1) {
                            temp.write(oneByte);
                        }
                        buffer = temp.toByteArray();
                    } else {
                        buffer = new byte[size];
                        int offset = 0;
                        int n = 0;
                        // read may return fewer bytes than asked, so this loops until size bytes
                        // have arrived.
                        while (size > 0) {
                            n = zis.read(buffer, offset, size);
                            offset = offset + n;
                            size = size - n;
                        }
                    }
                    try {
                        zis.close();
                    }
                    catch(Throwable t) {
                    }

                    try {
                        is.close();
                    }
                    catch(Throwable t) {
                    }

                    try {
                        zipFile.close();
                    }
                    catch(Throwable t) {
                    }

                    return buffer;
                }
            } catch (IOException ioe) {
            }
        }
        return null;
    }

    /**
     *  Load a class given its fully qualified name.
     *  @param name Name of the class to load.
     *  @param resolve Indicates whether or not to resolve the class after loading it.
     */

    public Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException {
        boolean loaded = false;
        Class clas = null;

        clas = (Class) classCache.get(name);
        if (clas != null) {
            if (resolve) {
                resolveClass(clas);
            }
            return clas;
        }

        synchronized (lock) {
            clas = (Class) classCache.get(name);
            if (clas != null) {
                if (resolve) {
                    resolveClass(clas);
                }
                return clas;
            }
            try {
                if (name.startsWith("java.") ||
                    name.startsWith("javax.") ||
                    name.startsWith("sun.")) {
                    // Let system class loader use the builtin method to load the class.
                    clas = findSystemClass(name);
                    loaded = true;
                } else if (name.startsWith("obvetor.")) {
                    // obvetor classes come from the parent class loader.
                    clas = this.getParent().loadClass(name);
                    loaded = true;
                }
            } catch (Throwable ex) {
                // A failed delegation is ignored and the name falls through to the class path
                // search below.
                clas = null;
            }

            if (clas != null) {
                classCache.put(name, clas);
                return clas;
            }

            // Load the class.
            byte[] buf = loadClassData(name);

            // With no class bytes, a name that was not delegated is tried once more with the
            // system loader, which throws ClassNotFoundException itself if it fails too.
            if (buf == null) {
                if (!loaded) {
                    clas = findSystemClass(name);
                    if (clas != null) {
                        classCache.put(name, clas);
                        return clas;
                    }
                }
                throw new ClassNotFoundException();
            }

            // Defined and cached under the lock, so a later caller finds the class in classCache
            // instead of defining it again.
            clas = defineClass(name, buf, 0, buf.length);
            classCache.put(name, clas);
        }

        if (resolve) {
            resolveClass(clas);
        }
        return clas;
    }

    static {
        // Runs when the class loads; with ionDir unset the registry path is IonRegistry.dat
        // relative to the working directory.
        ionDir = ServerConfig.getInstance().getParameters().lookup("ionDir");
        db = new File(ionDir, "IonRegistry.dat");
        instance = new IonSupport();
    }

    /**
     * One ion.name configuration plus the registry items, classes, wrapper and AuthCheck cached
     * for it by the constructor and initializeEntry.
     */
    private class IonEntry {
        String url;
        String tagName;
        String interfaceName;
        String callbackName;
        Class serverClass;
        IonItem item;
        IonItem callbackItem;
        Class interfaceServerClass;
        IonBase interfaceWrapper;
        Class callbackClientClass;
        boolean callbackNullable;
        boolean logExceptions;
        AuthCheck authCheck;

        IonEntry() {
            url = null;
            tagName = null;
            interfaceName = null;
            callbackName = null;
            serverClass = null;
            item = null;
            callbackItem = null;
            interfaceServerClass = null;
            interfaceWrapper = null;
            callbackClientClass = null;
            callbackNullable = false;
            authCheck = null;
        }
    }

    static Class objectInputStreamClass;
    static Class objectOutputStreamClass;
    static Class ionBaseClass;
    static Class objectClass;

    /**
     * Parameter types of the callback class constructor used in onConnect; static initializers run
     * in text order, so this array is built after the static block that creates the first
     * instance.
     */
    static Class[] callbackConstructorType =
    {
        (objectInputStreamClass == null ? (objectInputStreamClass = classForName("java.io.ObjectInputStream")) : objectInputStreamClass),
        (objectOutputStreamClass == null ? (objectOutputStreamClass = classForName("java.io.ObjectOutputStream")) : objectOutputStreamClass),
        (ionBaseClass == null ? (ionBaseClass = classForName("obvetor.dsap.IonBase")) : ionBaseClass),
        (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)
    };

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so the call can be used
     * in static field initializers.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cne) {
            throw new NoClassDefFoundError(cne.getMessage());
        }
    }
}
