/*
 * Loads classes for one web application context and caches each by name. Classes under java.,
 * javax., sun. and obvetor. are delegated first; any other class is read as bytes from the context
 * and then from this loader's own search path: the shared class directory, archives in it,
 * archives in the context's WEB-INF/lib, and the filtered startup class path built once by
 * initialize. Class bytes can also be supplied directly, and then the name is read from the bytes
 * so a cached class can be reused. All cache updates happen under one lock.
 */
package obvetor.server.servlets;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ContextLoader extends ClassLoader {
    /**
     * Maps class names to loaded classes, including those taken from the system or parent loader;
     * it is also read without the lock as a fast path, since Hashtable methods are synchronized.
     */
    Hashtable classCache = new Hashtable();
    Object lock = new Object();
    Context ctx;
    Vector ctxWebLib = null;
    /**
     * Filled once by initialize; it must be set before any class data is searched, since every
     * search walks it.
     */
    static String[] origClassPath;

    /**
     * For example, with a class path of a.jar and classes and ignoreList {"A.JAR"}, only classes
     * remains; an archive holding an EJB deployment descriptor is dropped as well.
     */
    static void initialize(String[] ignoreList) {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            boolean ignore = false;
            if (ignoreList != null) {
                for (int i = 0; i < ignoreList.length; i++)
                    if (s.equalsIgnoreCase(ignoreList[i])) { ignore = true; break; }
            }
            if (ignore) continue;
            // Only entries ending in ar are opened as archives; directories and other files are
            // kept without looking inside.
            if (!s.toLowerCase().endsWith("ar") || !isEjbJar(s))
                v.addElement(s);
        }
        origClassPath = new String[v.size()];
        for (int i = 0; i < v.size(); i++)
            origClassPath[i] = (String) v.elementAt(i);
    }
    
    static boolean isEjbJar(String path){
        ZipFile zf = null;
        try {
            zf = new ZipFile(path);
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) e.nextElement();
                String name = ze.getName();
                if (name.equalsIgnoreCase("meta-inf/ejb-jar.xml") || name.equalsIgnoreCase("meta-inf\\ejb-jar.xml"))
                    return true;
            }
            return false;
        } catch (Exception ex) {
        } finally {
            if (zf != null) try { zf.close(); } catch (Exception ex) {}
        }
        // Reached only after an exception, so an archive that cannot be opened or read stays on
        // the path.
        return false;
    }

    /**
     * One pass over the search path for a single lookup, in this order: Context.classDir itself,
     * archives inside it, archives in ctxDir/WEB-INF/lib, then origClassPath entries; it is
     * rebuilt on each call, so newly added archives are seen.
     */
    private class ClassPathTokens {
        File[] jars = null;
        int jindex = 0;
        int cindex = 0;
        File classDirFile = null;
        ClassPathTokens() {
            classDirFile = Context.classDir;
            Vector jarFiles = new Vector();
            if (classDirFile != null) addJars(jarFiles, classDirFile);
            if (ctx.ctxDir != null) {
                File webLib = new File(ctx.ctxDir, "WEB-INF/lib");
                addJars(jarFiles, webLib);
            }
            if (jarFiles.size() > 0) jars = (File[]) jarFiles.toArray(new File[jarFiles.size()]);
            else jars = null;
        }
        void addJars(Vector v, File dir) {
            // A missing folder, a file or a folder that cannot be listed adds nothing.
            if (dir == null || !dir.isDirectory()) return;
            File[] fs = dir.listFiles();
            if (fs == null) return;
            for (int i = 0; i < fs.length; i++) {
                String name = fs[i].getName().toLowerCase();
                if (name.endsWith(".jar") || name.endsWith(".zip"))
                    v.addElement(fs[i]);
            }
        }

        boolean hasMoreTokens() {
            return cindex < origClassPath.length;
        }

        public File nextFile() {
            // The class directory is returned once, then cleared so the next call moves on to the
            // archives.
            if (classDirFile != null) {
                File result = classDirFile;
                classDirFile = null;
                return result;
            }
            if (jars != null) {
                while (jindex < jars.length) {
                    File f = jars[jindex++];
                    String name = f.getName().toLowerCase();
                    if (name.endsWith(".jar") || name.endsWith(".zip"))
                        return f;
                }
            }
            // Null marks the end of the path.
            if (cindex >= origClassPath.length) return null;
            return new File(origClassPath[cindex++]);
        }
    }

    public ContextLoader(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Defines a class from raw bytes, returning an already cached class of the same name instead;
     * resolveIt applies only to a newly defined class.
     */
    public Class loadClass(byte[] classData, boolean resolveIt) {
        Class clazz = null;

        String className = classNameOf(classData);

        Class mappedClass = null;
        
        synchronized (lock)
        {
            // A null name, when the bytes cannot be parsed, skips this check; the name taken from
            // the defined class is checked below instead.
            if (className != null)
                mappedClass = (Class) classCache.get(className);
            if (mappedClass == null)
            {
                clazz = defineClass(null, classData, 0, classData.length);
                className = clazz.getName();
                mappedClass = (Class) classCache.get(className);
                if (mappedClass == null)
		    classCache.put(className, clazz);
            }
        }

        if (mappedClass != null)
        {
            return mappedClass;
        }
        
        if (resolveIt) resolveClass(clazz);

        return clazz;
    }
    
    /**
     * Reads the class-file header (magic, minor and major version, constant pool count), then
     * walks the pool from index 1, keeping Utf8 strings (tag 1) and each Class entry's name index
     * (tag 7) and skipping other entries by their fixed sizes; long and double constants take two
     * slots, hence the extra i++. After the access flags it reads this_class, so "a/b/C" becomes
     * "a.b.C". An unknown tag or any read error yields null.
     */
    private static String classNameOf(byte[] b) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            in.readInt();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int count = in.readUnsignedShort();
            int[] classIndex = new int[count];
            String[] utf = new String[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: utf[i] = in.readUTF(); break;
                    case 7: classIndex[i] = in.readUnsignedShort(); break;
                    case 8: case 16: case 19: case 20: in.skipBytes(2); break;
                    case 15: in.skipBytes(3); break;
                    case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.skipBytes(4); break;
                    case 5: case 6: in.skipBytes(8); i++; break;
                    default: return null;
                }
            }
            in.readUnsignedShort();
            String name = utf[classIndex[in.readUnsignedShort()]];
            return name == null ? null : name.replace('/', '.');
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Resolves every cached class, including ones obtained from the system or parent loader.
     */
    public void resolveAllClasses() {
        Enumeration enu = classCache.elements();
        while (enu.hasMoreElements())
            resolveClass((Class) enu.nextElement());
    }

    byte[] loadClassData(String className) {
        File f;
        ClassPathTokens tok = new ClassPathTokens();
        // For example, a.b.C is looked for as a/b/C.class in directories and archive entries.
        String classFile = className.replace('.', '/')+".class";
        while ((f = tok.nextFile()) != null) {
            try {
                if (f.isDirectory()) {
                    File classFile2 = new File(f, classFile);
                    // A directory without the file moves on to the next path element.
                    if (!classFile2.exists()) continue;
                    byte b[] = new byte[(int) classFile2.length()];
                    FileInputStream fis = new FileInputStream(classFile2);
                    fis.read(b);
                    fis.close();
                    return b;
                }
                // Any other file is opened as an archive; an IOException, for instance from a file
                // that is not one, is caught below and the search moves on.
                ZipFile zipFile = new ZipFile(f);
                InputStream fin = null;
                ZipInputStream zin = null;
                try {
                ZipEntry entry = zipFile.getEntry(classFile);
                // getEntry only tests that the entry exists; leaving with continue still runs the
                // finally block, which closes all three handles.
                if (entry == null) continue;
                // The bytes are read by streaming the archive again up to the matching entry.
                fin = new BufferedInputStream(new FileInputStream(f));
                zin = new ZipInputStream(fin);

                int size = (int) entry.getSize();

                ZipEntry zipEntry;
                while ((zipEntry = zin.getNextEntry()) != null) {
                    try {
                        if (zipEntry.getName().equals(classFile))
                            break;
                    } catch (Exception ex) { }
                }

                if (zipEntry != null) {
                    byte[] buf;
                    // Size is -1 when the archive does not record it, so the entry is copied byte
                    // by byte until the end of the stream.
                    if (size == -1) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while (true) {
                            int ch = zin.read();
                            if (ch == -1)
                                break;
                            baos.write(ch);
                        }
                        buf = baos.toByteArray();
                    } else {
                        buf = new byte[size];
                        int bytesRead, totalBytesRead = 0;
                        while (size > 0) {
                            bytesRead = zin.read(buf, totalBytesRead, size);
                            size -= bytesRead;
                            totalBytesRead += bytesRead;
                        }
                    }
                    return buf;
                }
                } finally {
                    if (zin != null) try {
                        zin.close();
                    } catch (Throwable ex) {}
                    if (fin != null) try {
                        fin.close();
                    } catch (Throwable ex) {}
                    try {
                        zipFile.close();
                    } catch (Throwable ex) {}
                }
            } catch (IOException ex) { }
        }
        // Null when no path element holds the class.
        return null;
    }

    /**
     * java., javax. and sun. go to the system loader, and obvetor. goes to the parent. Any other
     * class is looked up in the application first (ctx, then this loader's path), with the system
     * loader only as a last resort.
     */
    public Class loadClass(String className, boolean resolveIt) throws ClassNotFoundException {
        Class c;
        boolean checkSystem = false;
	// Unlocked fast path; the lookup is repeated under the lock so two threads cannot define the
	// same class twice.
	c = (Class) classCache.get(className);
        if (c == null) {
            synchronized (lock) {
            c = (Class) classCache.get(className);
            if (c == null) {
                try {
                    // Platform classes come from the system loader and server classes from the
                    // parent, which here is the system class loader set by ClassLoader's default
                    // constructor.
                    if (className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("sun.")) {
                        c = findSystemClass(className);
                        // Marks that the system or parent loader was already tried, so it is not
                        // asked again below.
                        checkSystem = true;
                    }
                    else if (className.startsWith("obvetor.")) {
                        c = getParent().loadClass(className);
                        checkSystem = true;
                    }
                } catch (Throwable ex) { c = null; }
                if (c != null) {
                    classCache.put(className, c);
                    return c;
                }
                // The context's own class data is tried before this loader's search path.
                byte[] classData = ctx.loadClassData(className);
                if (classData == null) classData = loadClassData(className);
                if (classData == null) {
                    if (!checkSystem) {
                        c = findSystemClass(className);
                        if (c != null) {
                            classCache.put(className, c);
                            return c;
                        }
                    }
                    // Thrown without a message.
                    throw new ClassNotFoundException();
                }
                // Defined under the requested name; the cache entry lets later calls skip the
                // search.
                c = defineClass(className, classData, 0, classData.length);
                classCache.put(className, c);
            }
            }
        }
        
        // Resolution also runs for cached classes whenever the caller asks for it.
        if (resolveIt) resolveClass(c);
        return c;
    }

}
