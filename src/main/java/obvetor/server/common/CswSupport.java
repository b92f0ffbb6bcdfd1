package obvetor.server.common;

import obvetor.deploy.AuthCheck;
import obvetor.dsap.CswBase;
import obvetor.dsap.CswItem;
import obvetor.dsap.CswServer;
import obvetor.dsap.Server;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

/**
 * class implementing the obvetor.dsap.Server interface that manages CSW
 * connections
 */
public class CswSupport extends ClassLoader implements Server {
    static String cswDir = ServerConfig.getInstance().getParameters().lookup("cswDir");
    static File db = new File(cswDir, "CswRegistry.dat");
    /** the one-instance instance */
    static CswSupport instance = new CswSupport();
    /** date stamp "CswRegistry.dat" */
    long filetime = 0;

    /** contains CswItem instances indexed by name */
    Hashtable items = new Hashtable();

    private class CswEntry {
        /** URL used to access the interface */
        String url = null;
        /** configured CSW name */
        String tagName = null;
        /** registered interface name, must match the requested interface */
        String interfaceName = null;
        /** registered callback name, must match the requested callback */
        String callbackName = null;
        /** class that implements the functionality */
        Class serverClass = null;
        /** the main CSW we want to wrap */
        CswItem item = null;
        /** the callback CSW to support the service */
        CswItem callbackItem = null;
        /** server Class of CswItem */
        Class interfaceServerClass = null;
        /** generated class implementing interface (CswBase) */
        CswBase interfaceWrapper = null;
        /** client Class of the callback CswItem */
        Class callbackClientClass = null;
        /**
         * true if a client may connect without providing the callback
         * interface
         */
        boolean callbackNullable = false;
        /** the exception logging flag for the interface */
        boolean logExceptions;
        /** information on how to do custom authentication */
        AuthCheck authCheck = null;
    };

    /**
     * the url map, keyed by URL
     */
    Hashtable urlMap = new Hashtable();

    /**
     * the interface map, keyed by interface name
     */
    Hashtable interfaceMap = new Hashtable();

    /**
     * the argument types for the CSW callback constructor
     */
    static Class callbackConstructorType[] = { CswSupport.objectInputStreamClass == null ? (CswSupport.objectInputStreamClass = classForName("java.io.ObjectInputStream"))
            : CswSupport.objectInputStreamClass,
            CswSupport.objectOutputStreamClass == null ? (CswSupport.objectOutputStreamClass = classForName("java.io.ObjectOutputStream"))
                    : CswSupport.objectOutputStreamClass,
            CswSupport.cswBaseClass == null ? (CswSupport.cswBaseClass = classForName("obvetor.dsap.CswBase")) : CswSupport.cswBaseClass,
            CswSupport.objectClass == null ? (CswSupport.objectClass = classForName("java.lang.Object")) : CswSupport.objectClass

    };
    static Class objectInputStreamClass;
    static Class objectOutputStreamClass;
    static Class cswBaseClass;
    static Class objectClass;
    static Class fileAuthenticatorClass;

    /**
     * get the one-instance of the class that serves this file
     */
    public static CswSupport getInstance() {
        if (cswDir == null)
            return null;

        // reload if the registry file was changed
        if (db.exists() && instance.filetime != db.lastModified())
            instance = new CswSupport();

        return instance;
    }

    /**
     * get a boolean value from a string
     */
    boolean getBoolean(String q) {
        if (q == null || q.equals(""))
            return false;
        q = q.toLowerCase();
        return (q.equals("yes") || q.equals("true") || q.equals("1") || q.equals("y") || q.equals("t"));
    }

    /**
     * construct the CswSupport instance
     */
    public CswSupport() {
        // get the CswRegistry
        if (!db.exists())
            return;

        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(db)));
            int ITEMCOUNT = dis.readInt();
            for (int i = 0; i < ITEMCOUNT; i++) {
                CswItem item = new CswItem();
                item.read(dis);
                items.put(item.getName(), item);
            }
            dis.close();
            filetime = db.lastModified();
        } catch (IOException e) {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e2) {
                }
            }
            System.out.println("Error reading " + db.getAbsolutePath());
            System.out.println("CSW Registry is invalid, CSW will not be enabled");
            return;
        }

        Parameters parameters = ServerConfig.getInstance().getParameters();

        String logExceptions = parameters.lookup("cswLogExceptions");
        if (logExceptions != null)
            CswBase.logExceptions = getBoolean(logExceptions);

        // get a list of all active CSW interfaces
        String[] mapItems = parameters.lookupAll("csw.name");
        if (mapItems == null)
            return;

        // create the entries for the tables
        for (int i = 0; i < mapItems.length; i++) {
            String key = "csw." + mapItems[i] + ".";

            CswEntry entry = new CswEntry();
            entry.tagName = mapItems[i];
            entry.url = parameters.lookup(key + "url");
            entry.interfaceName = parameters.lookup(key + "interface");
            try {
                entry.serverClass = Class.forName(parameters.lookup(key + "className"));
            } catch (Exception e) {
                System.out.println("Error loading class \"" + parameters.lookup(key + "className") + "\"");
                continue;
            }
            entry.callbackName = parameters.lookup(key + "callback");

            entry.callbackNullable = getBoolean(parameters.lookup(key + "callbackNullable"));
            entry.logExceptions = getBoolean(parameters.lookup(key + "logExceptions"));

            // fill in the maps
            if (entry.url != null && !entry.url.equals(""))
                urlMap.put(entry.url, entry);
            if (entry.interfaceName != null && !entry.interfaceName.equals(""))
                interfaceMap.put(entry.interfaceName, entry);

            // look up the class for authentication
            Class authClass = fileAuthenticatorClass == null ? (fileAuthenticatorClass = classForName("obvetor.deploy.FileAuthenticator"))
                    : fileAuthenticatorClass;
            String authClassname = parameters.lookup(key + "authClass");
            try {
                if (authClassname != null && !authClassname.equals(""))
                    authClass = Class.forName(authClassname);
                entry.authCheck = (AuthCheck) authClass.newInstance();

                // collect the authParam.* parameters for the authenticator
                String plist[] = parameters.getProps().getKeyList();
                int plistLength = parameters.getProps().getSize();
                Hashtable params = new Hashtable();
                String authKey = key + "authParam.";
                for (int i1 = 0; i1 < plistLength; i1++) {
                    if (plist[i1].startsWith(authKey))
                        params.put(plist[i1].substring(authKey.length()), parameters.lookup(plist[i1]));
                }
                entry.authCheck.initialize(params);
            } catch (ClassCastException e) {
                System.out.println("CSW Configuration Error: Class \"" + authClassname + "\" does not implement obvetor.deploy.AuthCheck");
            } catch (InstantiationException e) {
                System.out.println("CSW Configuration Error: Class \"" + authClassname + "\" could not be instantiated (must have public null-arg constructor)");
            } catch (IllegalAccessException e) {
                System.out.println("CSW Configuration Error: Class \"" + authClassname
                        + "\" could not be instantiated (class and its constructor must be \"public\")");
            } catch (ClassNotFoundException e) {
                System.out.println("CSW Configuration Error: Class \"" + authClassname + "\" not found");
            }
            if (entry.authCheck == null) {
                if (entry.url != null && !entry.url.equals(""))
                    urlMap.remove(entry.url);
                if (entry.interfaceName != null && !entry.interfaceName.equals(""))
                    interfaceMap.remove(entry.interfaceName);
            }
        }

    }

    /* Implementation of Server interface methods */

    /**
     * authorize a connecting client; always allows the connection
     */
    public boolean authCheck(String hostName, String user) {
        return true;
    }

    void writeBytes(ObjectOutputStream dos, byte bytes[]) throws IOException {
        int bytesLength = bytes.length;
        dos.writeInt(bytesLength);
        dos.write(bytes, 0, bytesLength);
    }

    /**
     * check the configured entry against the requested interface, callback
     * and credentials
     */
    boolean checkEntry(CswEntry entry, String interfaceName, String callbackName, String username, String password, ObjectOutputStream out)
            throws IOException {
        if (entry == null) {
            out.writeByte('0');
            out.writeUTF("Requested CSW is not configured");
            out.flush();
            return false;
        }
        if (!interfaceName.equals("") && (entry.interfaceName == null || !entry.interfaceName.equals(interfaceName))) {
            out.writeByte('0');
            out.writeUTF("Interface mistmatch: \"" + interfaceName + "\" vs \"" + entry.interfaceName + "\"");
            out.flush();
            return false;
        }
        if (!callbackName.equals("") && (entry.callbackName == null || !entry.callbackName.equals(callbackName))) {
            out.writeByte('0');
            out.writeUTF("Callback interface mismatch: \"" + callbackName + "\" vs \"" + entry.callbackName + "\"");
            out.flush();
            return false;
        }

        if (callbackName.equals("") && entry.callbackName != null && !entry.callbackName.equals("")) {
            if (!entry.callbackNullable) {
                out.writeByte('0');
                out.writeUTF("Callback interface must be provided");
                out.flush();
                return false;
            }
        }

        if (entry.authCheck != null) {
            if (!entry.authCheck.authorize(entry.tagName, username, password, null)) {
                out.writeByte('0');
                out.writeUTF("Authorization failed");
                out.flush();
                return false;
            }
        }
        return true;
    }

    /** classes defined from registry data, keyed by that data: entries sharing an interface share its classes */
    Hashtable defined = new Hashtable();

    /**
     * define and resolve the class in data, once for all entries and connections
     */
    synchronized Class defineOnce(byte data[]) {
        Class c = (Class) defined.get(data);
        if (c == null) {
            c = defineClass(null, data, 0, data.length);
            resolveClass(c);
            defined.put(data, c);
        }
        return c;
    }

    /**
     * initialize the servicing for the entry
     */
    boolean initializeEntry(CswEntry entry, ObjectOutputStream out) throws IOException {
        if (entry.item == null) {
            entry.item = (CswItem) items.get(entry.interfaceName);
            if (entry.item == null) {
                out.writeByte('0');
                out.writeUTF("CSW Interface \"" + entry.interfaceName + "\" is not registered");
                out.flush();
                return false;
            }
        }
        if (entry.callbackName != null && entry.callbackItem == null && !entry.callbackName.equals("")) {
            entry.callbackItem = (CswItem) items.get(entry.callbackName);
            if (entry.callbackItem == null) {
                out.writeByte('0');
                out.writeUTF("CSW Callback Interface \"" + entry.callbackName + "\" is not registered");
                out.flush();
                return false;
            }
        }

        try {
            if (entry.interfaceServerClass == null)
                entry.interfaceServerClass = defineOnce(entry.item.getServerData());

            if (entry.callbackClientClass == null && entry.callbackItem != null) {
                defineOnce(entry.callbackItem.getServerData());
                entry.callbackClientClass = defineOnce(entry.callbackItem.getClientData());
            }

            if (entry.interfaceWrapper == null) {
                entry.interfaceWrapper = (CswBase) entry.interfaceServerClass.newInstance();
            }
            return true;
        } catch (Exception e) {
            out.writeByte('0'); // fail
            out.writeUTF("Error loading registered interface: \"" + e.toString() + "\"");
            out.flush();
            return false;
        }
    }

    /**
     * called when a connection is accepted; the path argument is not used.
     */
    public void onConnect(String path, ServletInputStream in, ServletOutputStream out) throws IOException {

        ObjectOutputStream dos = new ObjectOutputStream(new BufferedOutputStream(out));
        dos.flush();
        ObjectInputStream dis = new ObjectInputStream(new BufferedInputStream(in));

        String url = dis.readUTF();
        String interfaceName = dis.readUTF();
        String callbackName = dis.readUTF();
        String username = dis.readUTF();
        String password = dis.readUTF();

        CswEntry entry = null;

        if (!url.equals("")) {
            entry = (CswEntry) urlMap.get(url);
        } else if (!interfaceName.equals("")) {
            entry = (CswEntry) interfaceMap.get(interfaceName);

            // look for an entry whose callback matches the requested one
            if (entry != null && !callbackName.equals("") && (entry.callbackName == null || !entry.callbackName.equals(callbackName))) {
                Enumeration i = urlMap.elements();
                while (i.hasMoreElements()) {
                    CswEntry testEntry = (CswEntry) i.nextElement();
                    if (interfaceName.equals(testEntry.interfaceName) && testEntry.callbackName != null && testEntry.callbackName.equals(callbackName)) {
                        entry = testEntry;
                        break;
                    }
                }
            }
        }

        if (!checkEntry(entry, interfaceName, callbackName, username, password, dos))
            return;
        if (!initializeEntry(entry, dos))
            return;

        // success

        if (entry.callbackItem != null)
            dos.writeByte('2');
        else
            dos.writeByte('1');

        writeBytes(dos, entry.item.getServerData());
        writeBytes(dos, entry.item.getClientData());

        if (entry.callbackItem != null)
            writeBytes(dos, entry.callbackItem.getServerData());
        dos.flush();

        // we're connected

        CswServer cswServer = null;

        try {
            // create an instance for this connection
            Object implClass = entry.serverClass.newInstance();

            // if this is a CswServer, call onConnect()
            if (implClass instanceof CswServer) {
                cswServer = (CswServer) implClass;
                cswServer.onConnect();
            }

            // perform any callback initializations
            if (cswServer != null) {
                // setup the callback object if required
                if (entry.callbackClientClass != null) {
                    Object args[] = { dis, dos, entry.interfaceWrapper, implClass };
                    cswServer.setCallback(entry.callbackClientClass.getConstructor(callbackConstructorType).newInstance(args));
                } else
                    cswServer.setCallback(null);
            }

            // dispatch method calls of CSW implementation
            while (dis.readByte() == 'C') {
                String method = dis.readUTF();
                entry.interfaceWrapper.methodCall(dis, dos, implClass, method);
            }
        } catch (Throwable e) {
            // method implementation threw an exception, or the streams were closed;
            // all exceptions are caught here so onClose() is still called

            if (!(e instanceof EOFException) && !(e instanceof LinkageError)) {
                System.out.println("Unexpected error in CSW protocol: ");
                e.printStackTrace();
            }
        }

        if (cswServer != null)
            cswServer.onClose();
    }

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
