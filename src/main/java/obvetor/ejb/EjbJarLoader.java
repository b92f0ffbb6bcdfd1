/*
 * Loads classes from an EJB jar and records the beans its deployment descriptor declares. The
 * constructor reads each zip entry once. Class entries go into byteCache under their dotted name,
 * and META-INF/ejb-jar.xml is parsed into ejbNames and ejbHomeClasses. Classes are then defined
 * either one at a time by loadClass or all together by loadClasses, which moves them from
 * byteCache to classCache. A name not found locally is looked up in the linked loaders and then
 * among the system classes.
 */
package obvetor.ejb;

import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class EjbJarLoader extends ClassLoader {
  /**
   * Defined classes by name; once a name is here, loadClass returns it without looking at bytes or
   * linked loaders.
   */
  Hashtable classCache = new Hashtable();
  Vector ejbNames = new Vector();
  Hashtable ejbHomeClasses = new Hashtable();
  String jarFile;
  /**
   * Class bytes not yet defined, keyed by dotted name; it becomes null once drained, so every
   * reader checks for null first.
   */
  Hashtable byteCache;
  static final Class[] noArgs = new Class[0];
  static final Object[] noObjs = new Object[0];
  Vector linkedLoaders = null;
  long lastModified = 0;
  
  public EjbJarLoader(File file) throws IOException {
    this(file.getAbsolutePath());
    // Set only after the delegated constructor runs, so a loader built from a String keeps
    // lastModified at 0.
    lastModified = file.lastModified();
  }
  
  public EjbJarLoader(String jarFile) throws IOException {
    this.jarFile = jarFile;
    
    ZipFile zip;
    try {
      zip = new ZipFile(jarFile);
    } 
    catch (ZipException zx) {
      // A ZipException becomes a plain IOException naming the file, so callers handle only one
      // exception type.
      throw new IOException("Unable to read JAR file \""+jarFile+"\"");
    }
    Enumeration e = zip.entries();
    
    byteCache = new Hashtable();
    boolean bDD = false; // mark if deployment descriptor was found
    
    // Collect class bytes and read the deployment descriptor
    try {
    while (e.hasMoreElements()) {
      ZipEntry ze = (ZipEntry)e.nextElement();
      String zeName = ze.getName();
      if (zeName.endsWith(".class")) {
        loadClassBytes(zip, ze);
      }
      else if (zeName.equalsIgnoreCase("META-INF/ejb-jar.xml") 
             || zeName.equalsIgnoreCase("META-INF\\ejb-jar.xml")) {
        bDD = true;
        loadMetaInf(zip, ze);
      }
    }
    } finally {
      // The zip is closed even when reading a class or the descriptor throws.
      zip.close();
    }
    // The check runs after the loop, so a jar is rejected only once every entry has been seen
    // without a descriptor.
    if (!bDD) throw new IOException("Deployment descriptor (META-INF/ejb-jar.xml) not found in EJB jar file");
  }
  
  public long getLastModified() { return lastModified; }
  
  public String getJarfile() { return jarFile; }
  
  public synchronized void addLinkedLoader(EjbJarLoader link) {
    if (linkedLoaders == null) linkedLoaders = new Vector();
    // don't add if it's already there
    else {
      // Duplicates are detected with equals; the very first link skips this scan because the list
      // has just been created.
      for (int i = 0; i < linkedLoaders.size(); i++)
        if (link.equals(linkedLoaders.elementAt(i))) return;
    }
    linkedLoaders.addElement(link);
  }
  
  public String getFilename() { return jarFile; }
  
  public Vector getEjbNames() { return ejbNames; }
  
  public String getEjbHomeClass(String ejbName) {
    return (String)ejbHomeClasses.get(ejbName);
  }

  void loadMetaInf(ZipFile zip, ZipEntry ze) throws IOException {
    BufferedInputStream is = new BufferedInputStream(zip.getInputStream(ze));
    XmlParser parser = new XmlParser(is);
    XmlElement xe = parser.parse();
    is.close();
    
    if (parser.errorInFile())
      throw new IOException("META-INF/ejb-jar.xml line "+parser.getErrorLine()+": "+parser.getError());
    if (xe.eltype != 1
        || !xe.content.equalsIgnoreCase("ejb-jar")) {
      throw new IOException("META-INF/ejb-jar.xml must have a root tag named \"ejb-jar\"");
    }
    
    // Only direct children of the root named enterprise-beans are processed; all other sections
    // are ignored.
    xe = xe.sub;
    while (xe != null) {
      if (xe.content.equalsIgnoreCase("enterprise-beans")) {
        processBean(xe);
      }
      xe = xe.next;
    }
  }
  
  void processBean(XmlElement xe) throws IOException {
    xe = xe.sub;
    while (xe != null) {
      if (xe.content.equalsIgnoreCase("session") 
         || xe.content.equalsIgnoreCase("entity")) {
        String ejbName = null;
        String ejbHomeClass = null;
        XmlElement xex = xe.sub;
        // If ejb-name or home appears more than once, the last value wins.
        while (xex != null) {
          if (xex.content.equalsIgnoreCase("ejb-name")) {
            ejbName = xex.getIncludedContent();
          }
          else if (xex.content.equalsIgnoreCase("home")) {
            ejbHomeClass = xex.getIncludedContent();
          }
          xex = xex.next;
        }
        if (ejbName == null) throw new IOException("ejb-name not found in META-INF");
        if (ejbHomeClass == null) throw new IOException("home not found for ejb-name "+ejbName+" in META-INF");
        // A repeated ejb-name is appended to ejbNames again, while its home class simply
        // overwrites the earlier one.
        ejbNames.addElement(ejbName);
        ejbHomeClasses.put(ejbName, ejbHomeClass);
      }
      xe = xe.next;
    }
  }

  void loadClassBytes(ZipFile zip, ZipEntry ze) throws IOException {
    InputStream is = zip.getInputStream(ze);
    int len = (int)ze.getSize();
    byte[] bb = null;
    // getSize gives -1 when the size is unknown, so the stream is read byte by byte to its end.
    if (len == -1) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int b;
      while ((b = is.read()) != -1) {
        bos.write(b);
      }
      bb = bos.toByteArray();
    }
    else {
      bb = new byte[len];
      int count = 0;
      // A read may return fewer bytes than asked for, so the loop keeps filling; for example, 1000
      // bytes may arrive as 600 and then 400.
      while (len > 0) {
        int ii = is.read(bb, count, len);
        if (ii < 0) throw new IOException("Unexpected end of entry "+ze.getName());
        count += ii;
        len -= ii;
      }
    }
    is.close();
    
    String name = ze.getName();
    // Strips the 6-character .class suffix and turns slashes into dots, so com/x/Foo.class becomes
    // com.x.Foo.
    name = name.substring(0, name.length()-6).replace('/', '.');
    byteCache.put(name, bb);
  }
  
  void loadClasses() {
    Enumeration e = byteCache.elements();
    while (e.hasMoreElements()) {
      byte[] bb = (byte[])e.nextElement();
      // A null name lets the class take the name stored in its bytes; the first class defined
      // under a name stays in classCache.
      Class clazz = defineClass(null, bb, 0, bb.length);
      if (clazz == null) {
        throw new ClassFormatError();
      }
      String name = clazz.getName();
      Class oldClazz = (Class)classCache.get(name);
      if (oldClazz == null) classCache.put(name, clazz);
    }
    // Every byte array has been defined by now, so byteCache is dropped before each cached class
    // is resolved.
    byteCache = null;
    e = classCache.elements();
    while (e.hasMoreElements()) {
      Class clazz = (Class)e.nextElement();
      resolveClass(clazz);
    }
  }
  
  Class loadJarClass(ZipFile zip, ZipEntry ze) throws IOException {
    InputStream is = zip.getInputStream(ze);
    int len = (int)ze.getSize();
    byte[] bb = null;
    if (len==-1) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int b;
      while ((b = is.read())!=-1) {
        bos.write(b);
      }
      bb = bos.toByteArray();
    }
    else {
      bb = new byte[len];
      int count = 0;
      while (len>0) {
        int ii = is.read(bb, count, len);
        count += ii;
        len -= ii;
      }
    }
    is.close();
    Class clazz = defineClass(null, bb, 0, bb.length);
    if (clazz == null) {
      throw new ClassFormatError();
    }
    String name = clazz.getName();
    Class oldClazz = (Class)classCache.get(name);
    // If a class of this name is already cached, that one is returned and the newly defined class
    // is not used.
    if (oldClazz != null) return oldClazz;
    classCache.put(name, clazz);
    resolveClass(clazz);
    return clazz;
  }

  public boolean hasClass(String name) {
    if (classCache.get(name) != null) return true;
    // A class that exists only as bytes still counts, so linked loaders can find classes not yet
    // defined.
    if (byteCache != null && byteCache.get(name) != null) return true;
    return false;
  }
  
  public Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException {
    // Lookup order is the own cache, then own bytes, then linked loaders, then system classes.
    Class clazz = (Class)classCache.get(name);
    if (clazz == null && byteCache != null) {
      byte[] bb = (byte[])byteCache.get(name);
      if (bb != null) {
        clazz = defineClass(null, bb, 0, bb.length);
        // If the bytes declare a name other than the one requested, the defined class is dropped
        // and the search continues.
        if (!name.equals(clazz.getName())) clazz = null;
        else {
          classCache.put(name, clazz);
          byteCache.remove(name);
          // Taking the last bytes sets byteCache to null, so later lookups and hasClass skip it.
          if (byteCache.isEmpty()) byteCache = null;
        }
      }
    }
    if (clazz == null && linkedLoaders != null) {
      for (int i = 0; i < linkedLoaders.size(); i++) {
        EjbJarLoader link = (EjbJarLoader)linkedLoaders.elementAt(i);
        if (link.hasClass(name)) {
          clazz = link.loadClass(name, resolve);
          break;
        }
      }
    }
    
    // findSystemClass throws ClassNotFoundException if the name is unknown there too.
    if (clazz == null) clazz = findSystemClass(name);
    if (clazz != null) classCache.put(name, clazz);
    if (resolve) resolveClass(clazz);
    return clazz;
  }
}
