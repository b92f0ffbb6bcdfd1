/*
 * Loads servlet classes itself, either from the class path or from single class files, and keeps
 * one initialised Servlet per Config. Because of this, dropping the shared instance and building a
 * new one gives fresh class definitions for names outside java., javax. and sun.
 * getServletInstance takes a class file path or a class name from the Config, loads it through
 * loadClassByPath or loadClass, creates it with its no-argument constructor, wraps it with the
 * Config and calls init once. Both load paths record defined classes in one name-keyed cache, and
 * loadClass gets its bytes from loadClassData, which searches class path directories and archives
 * in order. The static init method loads and initialises a fixed list of server and servlet API
 * classes.
 */
package obvetor.server.servlets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;

public class ServletLoader extends ClassLoader 
{
 /**
  * Read without holding lock on the fast path of getInstance, so it must stay volatile for the
  * double-checked creation to see a fully built loader.
  */
 static volatile ServletLoader instance=null;
 /**
  * Guards singleton creation and the body of loadClass; being static, it is shared by every loader
  * instance, old and new.
  */
 static Object lock = new Object();

 
 /**
  * Maps class name to Class and is filled by loadClass and loadClassByPath; a hit in either method
  * skips reading and defining bytes.
  */
 Hashtable cache      = new Hashtable();
 /**
  * Maps each Config to its initialised Servlet wrapper; getServletInstance fills it and
  * discardServlet removes entries one at a time.
  */
 Hashtable servletList= new Hashtable();
 
 /**
  * Each of these static fields is set by init from classForName, so later init calls reuse the
  * stored Class instead of looking the name up again.
  */
 static Class   httpStreamClass=null;
 static Class   serverConfigClass=null;
 static Class   serverThreadClass=null;
 static Class   sockStreamClass=null;
 static Class   configClass=null;
 static Class   contextClass=null;
 static Class   httpRequestClass=null;
 static Class   httpResponseClass=null;
 static Class   requestClass=null;
 static Class   responseClass=null;
 static Class   servletClass=null;
 static Class   emptyEnumerationClass=null;
 static Class   parametersClass=null;
 static Class   valueListClass=null;
 static Class   valueListEnumerationClass=null;
 
 static Class   genericServletClass=null;
 static Class   servletInterfaceClass=null;
 static Class   servletConfigClass=null;
 static Class   servletContextClass=null;
 static Class   servletExceptionClass=null;
 static Class   servletInputStreamClass=null;
 static Class   servletOutputStreamClass=null;
 static Class   servletRequestClass=null;
 static Class   servletResponseClass=null;
 static Class   singleThreadModelClass=null;
 static Class   unavailableExceptionClass=null;
 static Class   cookieClass=null;
 static Class   httpServletClass=null;
 static Class   httpServletRequestClass=null;
 static Class   httpServletResponseClass=null;
 static Class   httpSessionClass=null;
 static Class   httpSessionBindingEventClass=null;
 static Class   httpSessionBindingListenerClass=null;
 static Class   httpUtilsClass=null;
 static Class   jspBaseClass=null;
 
 /**
  * Only the first callers, or callers after unloadInstance, find the field null; they take the
  * lock and check again so that only one loader is built.
  */
 public static ServletLoader getInstance() {
  if (instance!=null)
   return instance;
  synchronized(lock)
  {
   if (instance==null) 
    instance=new ServletLoader(); 
  }
  return instance;
 }

 /**
  * Only drops the static reference: classes and servlets from the old loader stay usable by
  * whoever still holds them, and nothing is destroyed.
  */
 public static void unloadInstance() {
  synchronized(lock)
  {
   if (instance!=null)
    instance=null; 
  }
 }
 
 /**
  * The next loadClass call starts from an empty cache, so class path classes are read and defined
  * again.
  */
 public static ServletLoader reload()
 {
  unloadInstance();
  return getInstance();
 }

 /**
  * Turns a dotted name into a path, e.g. obvetor.test.Servlet1 becomes
  * obvetor/test/Servlet1.class, and tries each class path entry in order; the first entry that has
  * the class wins, and null means none did.
  */
 byte [] loadClassData(String name) {
  StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"),System.getProperty("path.separator"));
  String delimited_name=new StringBuffer().append(name.replace('.','/')).append(".class").toString(); 
  byte data[];

  while (st.hasMoreElements()) {
   String path_el=(String)st.nextElement();
   path_el=path_el.replace('\\','/');
   // An IOException on one entry, such as a path that is neither a directory nor a readable
   // archive, is swallowed, and the search moves on to the next entry.
   try {
    File flpath=new File(path_el);
    if (flpath.isDirectory()) {
     File fl=new File(flpath,delimited_name);
     if (fl.exists()) {
      data= new byte[(int)fl.length()];
      FileInputStream fis= new FileInputStream(fl);
      fis.read(data);
      fis.close();
      return data;
     } // if (fl.exists())
    } else { // if (flpath.isDirectory())
 	 // Anything that is not a directory is opened as a zip archive; getEntry only tells whether
 	 // the class is present and what its size is.
 	 ZipFile zf = new ZipFile(flpath);
     ZipEntry ze = zf.getEntry(delimited_name);
     if (ze!=null) {
      // The bytes are read through a separate ZipInputStream over the same file, which walks the
      // entries until a name matches.
      InputStream fs=new BufferedInputStream(new FileInputStream(flpath));
      ZipInputStream zis=new ZipInputStream(fs);
 	  
      int uncompressedSize=(int)ze.getSize();
      ZipEntry actualEntry=null;
      while ((actualEntry=zis.getNextEntry())!=null) {
       try {
        if (actualEntry.getName().equals(delimited_name))
	     break;
       } catch (Exception e) {
        actualEntry=null;
       }
      }

 	 if (actualEntry!=null) {
 	  data=null; 
      // A size of -1 means the archive did not record the uncompressed size, so bytes are copied
      // one at a time into a growing buffer.
      if (uncompressedSize==-1) { 
	   ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
       int data1; 
       while ((data1=zis.read())!=-1)
        byteOut.write(data1);
       data=byteOut.toByteArray();
      } else {
       // With a known size, read may return fewer bytes than asked for, so position moves forward
       // by what each call returned until nothing remains; e.g. 3000 bytes may arrive as 2048,
       // then 952.
       data=new byte[uncompressedSize];
       int position=0;
       while (uncompressedSize>0) {
        int flsize=zis.read(data,position,uncompressedSize);
        position+=flsize;
        uncompressedSize-=flsize;
       }
      }
      // Failures while closing are ignored, so the data already read is still returned.
      try { zis.close(); } catch (Throwable th) {};
      try { fs.close(); } catch (Throwable th) {};
      try { zf.close(); } catch (Throwable th) {};
      return data;
     } // if (actualEntry!=null)
    } // if (ze!=null)
    try { zf.close(); } catch (Throwable th) {};
   } // if (flpath.isDirectory())
  } catch (IOException ie) {}
 } // while(st.hasMoreElements())
 return null;
}

Class loadClassByPath(String strPath) throws ClassNotFoundException, ClassFormatError{
 return loadClassByPath(new File(strPath));
}

/**
 * Fails with ClassNotFoundException when the file is missing, has zero length or cannot be read.
 */
Class loadClassByPath(File flPath) throws ClassNotFoundException, ClassFormatError {
 try {
  byte data[];
  int length;
  Class clsLoadedClass;

  if (flPath.exists()){
   if ((length=(int)flPath.length())>0) {
    data=new byte[length];
    FileInputStream fis = new FileInputStream(flPath);
    fis.read(data);
    fis.close();
    
    // The name comes from the class bytes themselves, so the file name does not need to match the
    // class name. A throwaway loader below this one defines them only to give the name, because a
    // second define of the same name here would throw LinkageError.
    String strLoadedClass = new ClassLoader(this) {
     // Defining the bytes also loads the superclass and interfaces, which the throwaway loader
     // requests from its parent, this loader.
     String nameOf(byte[] b) { return defineClass(null, b, 0, b.length).getName(); }
    }.nameOf(data);
    // This locks the instance, not the static lock that loadClass uses, so the two methods do not
    // exclude each other; the Hashtable still makes each get and put atomic.
    synchronized (this) {
     // If a class with this name is already cached, the cached one wins and is returned without
     // defining the bytes again.
     Class loadedClass = (Class)cache.get(strLoadedClass); // первым делом проверяем, есть ли объект в кэше
     if (loadedClass!=null)
      return loadedClass; // класс с таким именем уже может быть загружен в кэш - тогда вернем уже загруженный класс из кэша
     if ((clsLoadedClass = defineClass(strLoadedClass, data, 0, data.length))==null)
      throw new ClassFormatError();
     cache.put(strLoadedClass, loadedClass=clsLoadedClass); // добавить объект в кэш
    }
    // Resolution runs outside the lock and only for a newly defined class; the cached return above
    // skips it.
    resolveClass(clsLoadedClass);
    return clsLoadedClass;
   }
  }
 } catch (IOException ie) {}
 throw new ClassNotFoundException();
}

/**
 * Replaces the usual parent-first lookup. Names under java., javax. and sun. go to the system
 * loader first, other classes are read from the class path and defined by this loader, and the
 * system loader is the last resort when no bytes are found.
 */
public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
     Class loadedClass = (Class)cache.get(name); // первым делом проверяем, есть ли объект в кэше
     boolean foundSystem=false;
     if (loadedClass==null)
     {
      synchronized (lock)
      {
       if ((loadedClass = (Class)cache.get(name))==null) { // может быть, класс уже загрузился в то время, пока ожидали генеральной блокировки (double-check pattern)
		// Sends core and extension packages to the system loader, so that e.g.
		// javax.servlet.Servlet here is the same Class as in classes loaded by the system loader.
		if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.")) {
 	     try {
 	      loadedClass = findSystemClass(name);
 	      foundSystem=true;
 	     } catch (Throwable th) {
 	      loadedClass=null; 
 	     } 
 		} // if (name.startsWith("java."))
 	    if (loadedClass!=null) {
 	     cache.put(name,loadedClass);
 	     return loadedClass;
 	    }
          // Other names reach this point with loadedClass null, so application classes found on
          // the class path are defined by this loader even though the system loader could also
          // load them.
          byte[] data = loadClassData(name);
          if (data == null) {
    	   // When no class path entry has the bytes, the system loader gets a final try; if it
    	   // fails, its ClassNotFoundException propagates to the caller.
    	   if (!foundSystem) {
    	    loadedClass = findSystemClass(name); // fall back to the system class loader
            if (loadedClass != null){ 
             cache.put(name,loadedClass);
             return loadedClass;
            }
    	   }
           throw new ClassNotFoundException();
          }
          // Runs under the static lock, so two threads in this method cannot define the same name
          // twice.
          loadedClass=defineClass(name, data, 0, data.length);
          cache.put(name,loadedClass);
       }
      } // synchronized
     }
     // A hit on the first cache check skips the lock entirely and goes straight to the optional
     // resolution.
     if (resolve)
      resolveClass(loadedClass);
     return loadedClass;
}


    /**
     * Loads the class file at path, creates an object with its no-argument constructor and wraps
     * it with cfg; init is not called here.
     */
    public Servlet getServletInstanceByPath(String path, Config cfg) throws ClassFormatError, ClassCastException, InstantiationException, ClassNotFoundException, IllegalAccessException {
      Object obj = loadClassByPath(path).newInstance();
      return new Servlet(obj, cfg);
    }

    public Servlet getServletInstanceByPath(File flPath, Config cfg) throws ClassFormatError, ClassCastException, InstantiationException, ClassNotFoundException, IllegalAccessException {
      Object obj = loadClassByPath(flPath).newInstance();
      return new Servlet(obj, cfg);
    }
      
    /**
     * Works like the path variant, except that the class is found by name through loadClass and is
     * resolved.
     */
    public Servlet getServletInstanceByName(String name, Config cfg) throws ClassFormatError, ClassCastException, InstantiationException, ClassNotFoundException, IllegalAccessException {
      Object obj = loadClass(name, true).newInstance();
      return new Servlet(obj, cfg);
    }

    /**
     * Looks up by the servlet's Config, so the entry removed and destroyed is whichever Servlet is
     * stored for that Config; nothing happens if none is stored.
     */
    public void discardServlet(Servlet servlet) {
       Config cfg=servlet.cfg;
       Servlet Servlet1=(Servlet)servletList.remove(cfg);
       if (Servlet1!=null)
        Servlet1.destroy();
    }
    
    /**
     * Config must work as a Hashtable key, since Configs that are equal share one servlet, created
     * and initialised on first use.
     */
    public Servlet getServletInstance(Config cfg) throws ClassFormatError, ClassCastException, InstantiationException, ClassNotFoundException, IllegalAccessException, ServletException {
      Servlet servInst = (Servlet)servletList.get(cfg);
      if (servInst==null) {
       synchronized (this) {
        if ((servInst=(Servlet)servletList.get(cfg))==null) { // request from another thread could have created the servlet meanwhile
         // A configured class file path takes priority over the class name.
         String strClassPath = cfg.getServletClassFile();
         if (strClassPath!=null)
          servInst=getServletInstanceByPath(strClassPath, cfg);
         else
          servInst=getServletInstanceByName(cfg.getServletClassName(), cfg);
         
         if (servInst!=null)
          servInst.init(cfg);
        }
        // Runs under the lock even when another thread has already stored a servlet, in which case
        // the same object is stored again.
        servletList.put(cfg,servInst);
       }
      }
      return servInst;
    }

 /**
  * Class.forName here uses the loader of ServletLoader itself, not this custom loader, so the
  * class is loaded and initialised there; any failure is ignored.
  */
 static void preload(Class classToPreload) {
  try {
   Class.forName(classToPreload.getName());
  } catch (Throwable th) {} 
 }

 /**
  * classForName throws NoClassDefFoundError for a missing class, so a missing class stops init
  * before the remaining ones are loaded; preload then looks the same name up again.
  */
 public static void init() {
  preload(
      (httpStreamClass == null)? (httpStreamClass=classForName("obvetor.server.common.HttpStream")):httpStreamClass); 
  preload(
  (serverConfigClass == null)? (serverConfigClass=classForName("obvetor.server.utils.ServerConfig")):serverConfigClass); 
  preload(
  (serverThreadClass == null)? (serverThreadClass=classForName("obvetor.server.conn.ServerThread")):serverThreadClass); 
  preload(
  (sockStreamClass == null)? (sockStreamClass=classForName("obvetor.server.common.SockStream")):sockStreamClass); 
  preload(
  (configClass == null)? (configClass=classForName("obvetor.server.servlets.Config")):configClass); 
  preload(
  (contextClass == null)? (contextClass=classForName("obvetor.server.servlets.Context")):contextClass); 
  preload(
  (httpRequestClass == null)? (httpRequestClass=classForName("obvetor.server.servlets.HttpRequest")):httpRequestClass); 
  preload(
  (httpResponseClass == null)? (httpResponseClass=classForName("obvetor.server.servlets.HttpResponse")):httpResponseClass);
  preload(
  (requestClass == null)? (requestClass=classForName("obvetor.server.servlets.Request")):requestClass); 
  preload(
  (responseClass == null)? (responseClass=classForName("obvetor.server.servlets.Response")):responseClass); 
  preload(
  (servletClass == null)? (servletClass=classForName("obvetor.server.servlets.Servlet")):servletClass); 
  preload(
  (emptyEnumerationClass == null)? (emptyEnumerationClass=classForName("obvetor.server.utils.EmptyEnumeration")):emptyEnumerationClass); 
  preload(
  (parametersClass == null)? (parametersClass=classForName("obvetor.server.utils.Parameters")):parametersClass); 
  preload(
  (valueListClass == null)? (valueListClass=classForName("obvetor.server.utils.ValueList")):valueListClass); 
  preload(
  (valueListEnumerationClass == null)? (valueListEnumerationClass=classForName("obvetor.server.utils.ValueListEnumeration")):valueListEnumerationClass); 
 
  preload(
  (genericServletClass == null)? (genericServletClass=classForName("javax.servlet.GenericServlet")):genericServletClass); 
  preload(
  (servletInterfaceClass == null)? (servletInterfaceClass=classForName("javax.servlet.Servlet")):servletInterfaceClass); 
  preload(
  (servletConfigClass == null)? (servletConfigClass=classForName("javax.servlet.ServletConfig")):servletConfigClass); 
  preload(
  (servletContextClass == null)? (servletContextClass=classForName("javax.servlet.ServletContext")):servletContextClass); 
  preload(
  (servletExceptionClass == null)? (servletExceptionClass=classForName("javax.servlet.ServletException")):servletExceptionClass); 
  preload(
  (servletInputStreamClass == null)? (servletInputStreamClass=classForName("javax.servlet.ServletInputStream")):servletInputStreamClass); 
  preload(
  (servletOutputStreamClass == null)? (servletOutputStreamClass=classForName("javax.servlet.ServletOutputStream")):servletOutputStreamClass); 
  preload(
  (servletRequestClass == null)? (servletRequestClass=classForName("javax.servlet.ServletRequest")):servletRequestClass); 
  preload(
  (servletResponseClass == null)? (servletResponseClass=classForName("javax.servlet.ServletResponse")):servletResponseClass); 
  preload(
  (singleThreadModelClass == null)? (singleThreadModelClass=classForName("javax.servlet.SingleThreadModel")):singleThreadModelClass); 
  preload(
  (unavailableExceptionClass == null)? (unavailableExceptionClass=classForName("javax.servlet.UnavailableException")):unavailableExceptionClass); 
  preload(
  (cookieClass == null)? (cookieClass=classForName("javax.servlet.http.Cookie")):cookieClass); 
  preload(
  (httpServletClass == null)? (httpServletClass=classForName("javax.servlet.http.HttpServlet")):httpServletClass); 
  preload(
  (httpServletRequestClass == null)? (httpServletRequestClass=classForName("javax.servlet.http.HttpServletRequest")):httpServletRequestClass); 
  preload(
  (httpServletResponseClass == null)? (httpServletResponseClass=classForName("javax.servlet.http.HttpServletResponse")):httpServletResponseClass); 
  preload(
  (httpSessionClass == null)? (httpSessionClass=classForName("javax.servlet.http.HttpSession")):httpSessionClass); 
  preload(
  (httpSessionBindingEventClass == null)? (httpSessionBindingEventClass=classForName("javax.servlet.http.HttpSessionBindingEvent")):httpSessionBindingEventClass); 
  preload(
  (httpSessionBindingListenerClass == null)? (httpSessionBindingListenerClass=classForName("javax.servlet.http.HttpSessionBindingListener")):httpSessionBindingListenerClass); 
  preload(
  (httpUtilsClass == null)? (httpUtilsClass=classForName("javax.servlet.http.HttpUtils")):httpUtilsClass); 
  preload(
  (jspBaseClass == null)? (jspBaseClass=classForName("obvetor.server.JspBaseClass")):jspBaseClass); 
 }

 /**
  * Loads the same test class twice through one loader, the second time from the cache, then drops
  * the loader and loads the class again through a new one, which reads and defines it anew.
  */
 public static void main(String[] args) {
  try {
   Object c2 = getInstance().loadClass("obvetor.test.Servlet1").newInstance();
   System.out.println(c2.toString());

   c2 = getInstance().loadClass("obvetor.test.Servlet1").newInstance();
   System.out.println(c2.toString());
   unloadInstance();

   c2 = getInstance().loadClass("obvetor.test.Servlet1").newInstance();
   System.out.println(c2.toString());
  } catch (Exception e1) {
      e1.printStackTrace();
  }
 }    
   /**
    * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so init
    * can call this inside expressions.
    */
   static Class classForName(String className) {
     try {
      Class clz = Class.forName(className);
      return clz;
     } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
     }
   }
 
}
