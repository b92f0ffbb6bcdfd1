/*
 * Class loader that keeps defined classes in cache and not-yet-defined class bytes in byteCache,
 * both keyed by class name. loadServerBytes reads a class file out of a zip entry into byteCache,
 * loadServerClasses defines every pending entry, and resolveCacheClasses links everything in
 * cache. loadClass looks in cache first, then defines from byteCache, then falls back to the
 * system class path. initialize builds one shared instance on its first call and returns the
 * JniConnect that instance obtained at construction.
 */
package obvetor.server.common;

import obvetor.server.utils.JniConnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ServerBase extends ClassLoader {
    static ServerBase instance = null;
    Hashtable cache = new Hashtable();  // loaded classes by name
    JniConnect baseInterface;
    PublicKey key;

    // Class bytes waiting to be defined, keyed by class name
    Hashtable byteCache = null;

    ServerBase(String zip, boolean lowport) throws ClassNotFoundException {
        boolean jmsMode = false;
        try {
            // Probes whether javax.jms.Message is on the system class path; jmsMode records the
            // outcome.
            findSystemClass("javax.jms.Message");
            jmsMode = true;
        } catch (Exception E) {
        }


        try {
            // The loader that loaded this class supplies BaseInterface, whose public no-argument
            // initialize method is invoked reflectively to produce the JniConnect; any failure,
            // including a result that is not a JniConnect, is reported as ClassNotFoundException
            // for BaseInterface.
            Class clazz = getClass().getClassLoader().loadClass("obvetor.server.common.BaseInterface");
            Method method = clazz.getMethod("initialize", new Class[]{});
            baseInterface = (JniConnect) method.invoke(clazz, new Object[]{});
        } catch (Exception E) {
            ClassNotFoundException CNF = new ClassNotFoundException("obvetor.server.common.BaseInterface");
            throw CNF;
        }
    }

    // Reads a class file from the zip and stores its bytes in byteCache under the class name
    void loadServerBytes(String name, ZipFile zf, ZipEntry entry, int authSeq, byte[] b) throws IOException {
        InputStream is = zf.getInputStream(entry);
        int size = (int) entry.getSize();
        byte[] brc = null;
        try {
        // The entry size may be unknown; then read byte by byte
        if (size == -1) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int c;
            while ((c = is.read()) != -1)
                bos.write(c);
            brc = bos.toByteArray();
        } else {
            brc = new byte[size];
            int off = 0;
            // A single read may return fewer bytes than asked, so the loop continues until size
            // bytes have been filled.
            for (int c, remain = size; remain > 0; remain -= c) {
                c = is.read(brc, off, remain);
                off += c;
            }
        }
        } finally {
            is.close();
        }

        // For example a/b/C.class is stored under a.b.C.
        String clsName = name.substring(0, name.length() - 6).replace('/', '.'); // strip the .class extension
        byteCache.put(clsName, brc);
    }


    void loadServerClasses() throws ClassFormatError {
        Class clz;
        String clsName;
        for (Enumeration e = byteCache.keys(); e.hasMoreElements(); ) {
            clsName = (String) e.nextElement();
            if (cache.get(clsName) != null)  // already exists
                continue;

            byte brc[] = (byte[]) byteCache.get(clsName);
            try {
                // A null name makes defineClass take the name from the bytes, so the class is
                // cached under clz.getName(), which may differ from the byteCache key; entries are
                // left in byteCache.
                clz = defineClass(null, brc, 0, brc.length);

            } catch (LinkageError linkrc) {
                // A LinkageError, such as a duplicate definition, is rethrown unless cache already
                // holds this key.
                if (cache.get(clsName) != null) // already cached
                    continue;
                throw linkrc;
            }

            if (clz == null) {
                ClassFormatError cre = new ClassFormatError();
                throw cre;
            }
            String loadedName = clz.getName();
            Class check = (Class) cache.get(loadedName);
            if (check == null)
                cache.put(loadedName, clz);
        }
    }

    void resolveCacheClasses() {
        Class cls = null;
        for (Enumeration e = cache.elements(); e.hasMoreElements(); ) {
            cls = (Class) e.nextElement();
            resolveClass(cls);
        }
    }

    JniConnect getServerInterface() {
        return baseInterface;
    }

    public static Object initialize(String zipName, boolean lowport) throws ClassNotFoundException {
        if (instance == null) {
            instance = new ServerBase(zipName, lowport);
        }
        // Later calls ignore their arguments and return the interface of the first instance.
        return instance.getServerInterface();
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // First, check our class cache:
        Class c = (Class) cache.get(name);

        if (c == null) {
            // First, if we have a cached copy of the bytes, use it
            if (byteCache != null) {
                byte[] b;
                if ((b = (byte[]) byteCache.get(name)) != null) {
                    // Only when the defined class has the requested name are its bytes dropped and
                    // the class returned; otherwise it stays cached under its own name and the
                    // lookup continues on the system class path.
                    Class clz = defineClass(null, b, 0, b.length);
                    String loadedName = clz.getName();
                    if (cache.get(loadedName) == null)
                        cache.put(loadedName, clz);
                    if (loadedName.equals(name)) {

                        byteCache.remove(name);
                        return clz;
                    }
                }
            }

            // OK, so get it from the system class path:
            c = findSystemClass(name);

            // And cache it:
            cache.put(name, c);
        }

        if (c != null) {
            if (resolve)
                resolveClass(c);

            return c;
        } else {
            throw new ClassNotFoundException(name);
        }
    }

}
