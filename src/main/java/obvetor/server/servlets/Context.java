/*
 * Implements the servlet context for each configured web application and the static registry that
 * routes requests to those contexts. Startup goes through init, which builds the default context,
 * then each named application, then any WAR files, each via initCtx, and finally
 * initSecurityRoles. initCtx reads the server parameters and WEB-INF/web.xml, registers URL
 * patterns, filters, listeners, error pages and security constraints, and enters the context into
 * the shared URL and name tables. At request time getDispatcher picks the context whose URL is the
 * longest matching prefix, and getContextInternalDispatcher decodes the path, applies welcome
 * files and walks up the path looking for a servlet mapping or a readable file. Along the way it
 * checks authorization and wraps the result in a filter chain. Content comes either from a
 * directory or from a jar/WAR, whose entries are indexed in ctxHash and whose bytes are cached in
 * dataCache.
 */
package obvetor.server.servlets;

import obvetor.deploy.AuthCheck;
import obvetor.jdbc.DataSourceMapper;
import obvetor.jsp.JspRequestHandler;
import obvetor.server.ServerMain;
import obvetor.server.common.CommData;
import obvetor.server.common.DispatcherThunk;
import obvetor.server.common.FileHandler;
import obvetor.server.common.IonSupport;
import obvetor.server.common.JspDebugFileHandler;
import obvetor.server.jndi.ServerContext;
import obvetor.server.utils.Dispatcher;
import obvetor.server.utils.EasyHash;
import obvetor.server.utils.EmptyEnumeration;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;
import obvetor.server.utils.ValueListEnumeration;
import obvetor.utils.Utils;
import obvetor.utils.VectorSet;
import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import java.util.Base64;

public class Context implements ServletContext{
    /**
     * Context init parameters, filled from "param." keys in processParameter and from
     * context-param elements in web.xml. It stays null until the first one arrives, and both
     * getters treat null as empty.
     */
    Hashtable initParameters=null;
    /**
     * Created lazily by setAttribute under a lock on this context; the readers treat null as
     * having no attributes.
     */
    Hashtable ctxAttributes=null;
    /**
     * Maps a lowercased virtual host address to an Object[] of alternating URL and Context, laid
     * out like ctxByUrl. It stays null until the first context registers under a virtual host.
     */
    static HashMap vhosts=null;

    String ctxName;
    String displayName=null;

    /**
     * Keyed by lowercased application name. It is used for duplicate-name detection,
     * lookupContextByName, reloads and shutdown.
     */
    static Hashtable ctxByName=new Hashtable();
    /**
     * Directory scanned for .war files by readWarDir. It also forms the base of the JSP work
     * directory for auto-deployed WARs.
     */
    public static String warDir=null;
    /**
     * Server-wide class directory from "server.classDir", validated in init before any context is
     * built. compilationClassPath appends it together with the jars it holds.
     */
    public static File classDir=null;
    /**
     * Flat array of alternating lowercased context URL and Context, kept in descending URL length
     * by addContextByUrl, so the first hit in a linear scan is the longest prefix. Writers replace
     * the whole array rather than changing it in place.
     */
    static Object[] ctxByUrl=null;
    /**
     * Fallback context used when no URL prefix matches or the URI does not start with '/'. It is
     * created first so that the other contexts can derive their JSP directory from it.
     */
    static Context defaultCtx=null;

    /**
     * Lowercased servlet name to Config, filled only by addConfig. getNamedDispatcher and
     * reloadContext read it.
     */
    HashMap configNames=new HashMap();
    /**
     * Pattern matcher that getConfig uses to map a request path to its servlet Config.
     */
    ConfigMatch configList=new ConfigMatch();
    long warTime=0;		// nozero if from a War file in the War directory
    /**
     * Set by unpackWarClasses before it extracts, so the WAR's classes are copied out at most once
     * per context.
     */
    boolean warUnpacked=false;

    /**
     * The MIME flavour of java.util.Base64 decoding tolerates line breaks and ignores characters
     * outside the Base64 alphabet in the Authorization header value.
     */
    public static Base64.Decoder authDecoder=Base64.getMimeDecoder();

    /**
     * Bytes of jar entries keyed by lowercased "/path". It is filled by preloadCtx, loadJarEntries
     * and cacheData, and entries are removed once they have been turned into classes.
     */
    Hashtable dataCache=null;
    /**
     * Cache of File objects keyed by the normalized file name. getFileObject adds to it only when
     * called with check=true.
     */
    Hashtable fileObjects=new Hashtable();
    /**
     * Extension-to-type table from web.xml mime-mapping; getMimeType consults it before the
     * server-wide table.
     */
    HashMap mimeTypes=null;
    /**
     * Lowercased "/page.jsp" to class. It is filled from jspClass entries in preloadCtx and by
     * addPrecompiledJspClass.
     */
    Hashtable precompiledJsps=null;		// precompiled JSP classes
    /**
     * Error-code Integer or exception Class mapped to the path of the page that handles it.
     */
    HashMap errorPages=null;
    String ctxUrl=null;
    String ctxPrefix=null;
    /**
     * Path of the jar or WAR serving this application; it is null for directory applications. Many
     * methods branch on it.
     */
    String ctxJarFileName=null;
    /**
     * Lowercased "/entry" name to ZipEntry for every entry of the jar; it is null for directory
     * applications.
     */
    Hashtable ctxHash=null;
    /**
     * Lowercased parent directories of jar entries, without a trailing slash. It is filled only by
     * preloadCtx and read by fileExistsDirectory.
     */
    Vector ctxDirlist=null;
    String ctxDirName=null;
    String ctxJspDirName=null;
    Config jspConfig;
    long ctxJarFileTime;
    File ctxDir=null;
    File ctxJspDir=null;
    JspRequestHandler jspHandler;
    /**
     * Lowercased taglib URI to TLD location. Entries from web.xml are entered before the TLD scan,
     * and the scan does not overwrite them.
     */
    HashMap taglibs=null;
    /**
     * Head of a linked list of security constraints built by getAuthConfig. Newer entries are at
     * the head, so requestIsAuthorized checks them first.
     */
    ConfigMatch authConfig=null;
    /**
     * Class loader for this application; wherever debugLoader is non-null it is used instead.
     */
    ContextLoader loader=new ContextLoader(this);
    JspdebugLoader debugLoader=null;
    boolean preload=true;

    static Vector defaultWelcomeFiles=null;
    /**
     * Each element is a Hashtable mapping an entry name, exactly as it appears in a nested jar, to
     * that entry's bytes. The order is the order in which the nested jars were read, and
     * loadFromClassJars searches them in that order.
     */
    Vector includedJars=null;
    /**
     * Starts as the shared default list. The identity test against defaultWelcomeFiles in
     * getContextInternalDispatcher decides whether WAP clients get wapWelcomeFiles.
     */
    Vector welcomeFiles=null;
    static Vector wapWelcomeFiles=null;

    /**
     * A negative value means the server default applies; see getSessionTimeout for the conversion
     * to seconds.
     */
    int sessionTimeout=-1;		// minutes
    /**
     * Null or "basic" means HTTP Basic; "form" in any case selects form login. processLoginConfig
     * stores "FORM" or "BASIC".
     */
    String authMethod=null;
    String realmName=null;
    String formLoginPage=null;
    String formErrorPage=null;
    String authRealm=null;
    /**
     * Lowercased role-name from security-role-ref mapped to its role-link. It is shared by the
     * whole context and read by isUserInMappedRole.
     */
    HashMap rolesMap=null;
    /**
     * Keys carry the "java:comp/env/" prefix; values are the typed env-entry values.
     */
    HashMap envMap=null;

    /**
     * Context-relative path, forced to start with '/'. A request whose whole path equals it
     * (ignoring case) reloads this context.
     */
    String reloadUrl=null;

    HashMap filters=new HashMap();	// key is filter name
    /**
     * Head and tail of the filter-mapping list. The tail makes appends constant time, and list
     * order is the order filters run in.
     */
    FilterMapping filterMapping=null;
    FilterMapping lastFilterMapping=null;
    EasyHash filterCache=null;		// key is URI, value is FilterChain
    EasyHash filterChainCache=null;	// key is string like 1100111s111111ss0011   (1=include filter, s=servlet, 0 skip filter)
    /**
     * Shared empty chain used as a "no filters apply" marker. Caching it per path lets later
     * lookups skip building the match string.
     */
    FilterChainBase noFilter=new FilterChainBase();

    /**
     * Each array is null when no listener of that type was loaded, and every notifier checks for
     * null first.
     */
    ServletContextListener[] servletContextListeners=null;
    ServletContextAttributeListener[] servletContextAttributeListeners=null;
    HttpSessionListener[] sessionListeners=null;
    HttpSessionAttributeListener[] sessionAttributeListeners=null;

    /**
     * Created by initSecurityRoles only for contexts that have constraints. Basic login and
     * formSecurityCheck call it without a null check.
     */
    AuthCheck authcheck=null;

    /**
     * Makes sessionNotWritableWarning print at most once per context.
     */
    boolean warnedNotWritable=false;

    /**
     * Internal utility class used to match a URL to a servlet nickname
     */

    class ConfigMatch{
        /**
         * Name of a security resource collection; getAuthConfig looks it up ignoring case. It is
         * unused for servlet matching.
         */
        String name=null;
        /**
         * HTTP methods that a security constraint applies to; null means every method.
         */
        Vector methods=null;
        boolean needsSecure=false;
        /**
         * Keys are lowercased by every add method and by match, so all matching ignores case.
         */
        HashMap fullMatch=new HashMap();
        HashMap extMatch=new HashMap();
        /**
         * Flat vector alternating a prefix with its trailing '/' (the "*" removed) and the value
         * for it. It is kept in descending prefix length, so the first startsWith hit is the
         * longest prefix.
         */
        Vector pathMatch=new Vector();
        /**
         * Next matcher in a chain. match(s) falls through to it only after all local lookups fail;
         * authConfig uses it as its list link.
         */
        ConfigMatch link=null;

        // called at init time to add a full match
        void addFullMatch(String s, Object v){
            fullMatch.put(s.toLowerCase(), v);
        }

        /**
         * Adds one http-method name; the first call creates the vector, so null keeps meaning "all
         * methods".
         */
        void addMethod(String m){
            if(methods==null) methods=new Vector();
            methods.add(m);
        }

        // called at init time to add an extension match
        void addExtMatch(String s, Object v){
            extMatch.put(s.toLowerCase(), v);
        }

        // called at init time to add a prefix match
        void addPathMatch(String s, Object v){
            // Inserts before the first stored prefix that is not longer. Example: with "/a/b/"
            // stored, adding "/a/" appends it after, while adding "/a/b/c/" goes in front. An
            // equal-length prefix goes in front of the existing one.
            s=s.toLowerCase();
            int sLen=s.length();

            int idx=-1;
            // The bound size()-1 with a step of 2 visits only the prefix slots of the pairs.
            for(int i=0; i<pathMatch.size()-1; i+=2){
                if(((String) pathMatch.elementAt(i)).length()<=sLen){
                    idx=i;
                    break;
                }
            }
            if(idx==-1){
                pathMatch.addElement(s);
                pathMatch.addElement(v);
            }else{
                pathMatch.insertElementAt(s, idx);
                pathMatch.insertElementAt(v, idx+1);		
            }
        }

        // called at init time
        void addMatch(String s, Object v){
            s=s.toLowerCase();
            if(s.startsWith("*."))
                addExtMatch(s.substring(2), v);
            else if(s.startsWith("/") && s.endsWith("/*")){
                addPathMatch(s.substring(0, s.length()-1), v);
            }else
                addFullMatch(s, v);
        }

        /**
         * Collects several values under one pattern in a shared Vector. match(s, false) keeps
         * linked matchers from supplying the vector.
         */
        void addInVector(String s, Object v){
            Vector vec=(Vector) match(s, false);
            if(vec==null){
                vec=new Vector();
                addMatch(s, vec);
            }
            vec.addElement(v);
        }

        /**
         * Public form; it also consults the linked matcher when local lookups fail.
         */
        Object match(String s){
            return match(s, true);
        }

        // the length of the "/x/*" pattern, less its "/*", that matches s; else -1
        int pathMatchLength(String s){
            s=s.toLowerCase();
            // A full match wins over path patterns in match, so no pattern length applies.
            // Example: for the stored prefix "/servlet/" and the path "/servlet/foo", this returns
            // 9-1=8, which splits into servlet path "/servlet" and path info "/foo".
            if(fullMatch.get(s)!=null) return -1;
            for(int i=0; i<pathMatch.size()-1; i+=2){
                if(s.startsWith((String) pathMatch.elementAt(i)))
                    return ((String) pathMatch.elementAt(i)).length()-1;
            }
            return -1;
        }

        Object match(String s, boolean bCheckLink){
            s=s.toLowerCase();

            // check for a full match
            Object o=fullMatch.get(s);
            if(o!=null) return o;

            // check for a path match
            for(int i=0; i<pathMatch.size()-1; i+=2){
                if(s.startsWith((String) pathMatch.elementAt(i)))
                    return pathMatch.elementAt(i+1);
            }

            // check for extension match
            int extIdx=s.lastIndexOf('.');
            // A path with no dot has no extension, and this return skips the linked matcher as
            // well.
            if(extIdx==-1) return null;
            String ext=s.substring(extIdx+1);
            o=extMatch.get(ext);
            if(o!=null) return o;

            if(link==null || !bCheckLink) return null;
            return link.match(s);
        }
    }

    /**
     * Set by configError. checkInititialization stops the process when it is true.
     */
    static boolean bConfigError=false;	// whether any configuration errors have occurred
    /**
     * True on systems whose file separator is a backslash; getFileObject then converts '/' to '\'.
     */
    static boolean dosSys=System.getProperty("file.separator").equals("\\");

    /**
     * Fixed console texts for an expired evaluation. Within this class only evaluationRunExpired,
     * not these strings, changes what a request gets.
     */
    public static final String expiredMessage="***********************\n\nThis evaluation version of Sample Java Server has now expired.\r\nPlease visit http://www.sample-server.example to purchase a copy or\r\nto download another copy to continue your evaluation.\n\n***********************";
    public static final String jmsExpiredMessage="***********************\n\nThis evaluation version of Sample JMS Server has now expired.\r\nPlease visit http://www.sample-server.example to purchase a copy or\r\nto download another copy to continue your evaluation.\n\n***********************";
    /**
     * When true, getDispatcher sends every request that has a Request object to the utility
     * servlet with type 19.
     */
    public static boolean evaluationRunExpired=false;
    public static final String ejbExpiredMessage="***********************\n\nThis evaluation version of Sample EJB Server has now expired.\r\nPlease visit http://www.sample-server.example to purchase a copy or\r\nto download another copy to continue your evaluation.\n\n***********************";
    public static final String evalExpired="***********************\r\n\r\nEvaluation copies have a maximum run-time limit.\r\nThe server must be stopped and restarted now\r\nfor continued operations.\r\n\r\n***********************";
    /**
     * When non-null, getDispatcher serves readable non-JSP paths straight from this directory,
     * provided they resolve inside it.
     */
    public static File jspDebugStaticRoot=null;
    /**
     * Selects JspdebugLoader in the constructor and JspDebugRequest in getContextDispatcher; it
     * must be set before contexts are constructed.
     */
    public static boolean isJspDebug=false;
    /**
     * When true, matchContext and fileExistsReadable also require the exact case of names;
     * fileCaseException turns a mismatch into a RuntimeException instead of a miss.
     */
    public static boolean matchFileCase=false;
    public static boolean fileCaseException=false;

    // cached class references
    static Class fileAuthenticatorClass;
    /**
     * Filled lazily by classForName on first use. getExceptionHandler and the error-page check
     * compare against them.
     */
    static Class throwableClass;
    static Class classClass;

    /**
     * The shared welcome lists are built on the first construction and then reused by all
     * contexts. A context starts with the default list until web.xml replaces it.
     */
    public Context(){
        if(defaultWelcomeFiles==null){
            defaultWelcomeFiles=new Vector();
            defaultWelcomeFiles.addElement("index.html");
            defaultWelcomeFiles.addElement("index.htm");
            defaultWelcomeFiles.addElement("index.jsp");
        }
        if(wapWelcomeFiles==null){
            wapWelcomeFiles=new Vector();
            wapWelcomeFiles.addElement("index.wml");
            wapWelcomeFiles.addElement("index.wsp");
        }
        welcomeFiles=defaultWelcomeFiles;
        if(isJspDebug) debugLoader=new JspdebugLoader(this);
    }

    /**
     * Returns null both when no attribute was ever set and when the name is absent.
     */
    public Object getAttribute(String s){
        if(ctxAttributes==null)
            return null;
        return ctxAttributes.get(s);
    }

    /**
     * Finds a constraint by name ignoring case; otherwise it creates one and links it at the head
     * of authConfig. Collections with the same name therefore merge into one matcher.
     */
    ConfigMatch getAuthConfig(String name){
        ConfigMatch t;
        for(t=authConfig; t!=null; t=t.link){
            if(t.name.equalsIgnoreCase(name)) return t;
        }
        t=new ConfigMatch();
        t.name=name;
        t.link=authConfig;
        authConfig=t;
        return t;
    }

    /**
     * Obtain the Mime Type string for a given file name
     */
    public String getMimeType(String s){
        // Uses the text after the last dot, lowercased: "a.HTML" looks up "html". A name without a
        // dot yields null. An application mapping overrides the server table.
        int extPos=s.lastIndexOf('.');
        if(extPos==-1) return null;
        String ext=s.substring(extPos+1).toLowerCase();
        String mimeType;
        if(mimeTypes!=null){
            mimeType=(String) mimeTypes.get(ext);
            if(mimeType!=null) return mimeType;
        }
        return ServerConfig.getInstance().getMimeType(ext);
    }

    /**
     * Convert a logical file path to the physical path name within the
     * web application.
     */
    public String getRealPath(String s){
        // unless a jar file, the filename is just a containment for the path
        if(ctxJarFileName!=null)
            return ctxJarFileName;
        // Directory applications resolve through getFileObject without caching the File, so this
        // path may name a file that does not exist.
        return getFileObject(s, false).getAbsolutePath();
    }

    /**
     * Obtain information about the servlet server
     */
    public String getServerInfo(){
        // Fixed identification string reported for this server.
        return "Example Software's Sample Java Server 1.2";
    }

    /**
     * Get servlet, obsolete
     */
    public javax.servlet.Servlet getServlet(String s) throws ServletException{
        return null;
    }

    /**
     * Return an empty Enumeration
     */
    public Enumeration getServletNames(){ 
        // Servlet enumeration is not supported, so both obsolete enumerators return an empty
        // enumeration.
        return EmptyEnumeration.getInstance();
    }

    public Enumeration getServlets(){ 
        return EmptyEnumeration.getInstance();
    }

    /**
     * All three log methods write to standard output, and the stack traces go to the standard
     * error stream.
     */
    public void log(Exception ex, String s){
        System.out.println(s);
        ex.printStackTrace();
    }

    public void log(String s, Throwable t){
        System.out.println(s);
        t.printStackTrace();
    }

    public void log(String s){
        System.out.println(s);
    }

    /**
     * Together with getMinorVersion this reports servlet API version 2.3.
     */
    public int getMajorVersion(){ return 2; }

    public int getMinorVersion(){ return 3; }

    /**
     * Get the application display name
     */
    public String getServletContextName(){ return displayName; }

    /**
     * Get the context that handles a given URI
     */
    public ServletContext getContext(String s){ 
        // Scans only the global URL table, longest first; the table must already have been built.
        // A relative path or one that matches no prefix gets the default context.
        if(s.charAt(0)=='/'){
            for(int i=0; i<ctxByUrl.length; i+=2){
                String k=(String) ctxByUrl[i];
                if(matchContext(s, k, k.length()))
                    return (Context) ctxByUrl[i+1];
            }
        }
        return defaultCtx;
    }

    /**
     * The double-checked lazy creation of the table runs under a lock on this context. addSet
     * records whether a value already existed, which decides between attributeReplaced and
     * attributeAdded; the event carries the new value.
     */
    public void setAttribute(String s, Object o){
        if(ctxAttributes==null){
            synchronized(this){
                if(ctxAttributes==null)
                    ctxAttributes=new Hashtable();
            }
        }
        boolean addSet=ctxAttributes.get(s)!=null;
        ctxAttributes.put(s, o);
        if(servletContextAttributeListeners!=null){
            ServletContextAttributeEvent evt=new ServletContextAttributeEvent(this, s, o);
            for(int i=0; i<servletContextAttributeListeners.length; i++){
                if(addSet)
                    servletContextAttributeListeners[i].attributeReplaced(evt);
                else
                    servletContextAttributeListeners[i].attributeAdded(evt);
            }
        }
    }

    /**
     * Obtain a Non-standard Request Dispatcher for a given path
     */
    public RequestDispatcher getRequestDispatcher(String s){
        // Dispatching with no request makes getContextDispatcher build one from the current
        // thread's request. Any failure is reported as null rather than thrown.
        try{
            return getDispatcher(s, null, null);
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * Resolves a relative path against the directory of the current request's servlet path.
     * Example: servlet path "/docs/view.jsp" with "img/a.gif" gives "/docs/img/a.gif". Absolute
     * paths, and calls with no current request, return the path unchanged.
     */
    String fixRelativePath(String path){
        if(path.startsWith("/")) return path;
        Request req=CommData.getCurrentRequest();
        if(req==null || req.getServletPath()==null)
            return path;
        StringBuffer s=CommData.getStringBuffer();
        s.append(req.getServletPath());
        int uriLen;
        // Scans back to the last '/'. If there is none, uriLen ends at -1, the buffer becomes
        // empty and the result is just the path.
        for(uriLen=s.length()-1; uriLen>=0 &&
            s.charAt(uriLen)!='/'; uriLen--);
        s.setLength(uriLen+1);
        s.append(path);
        return s.toString();
    }

    public URL getResource(String s) throws MalformedURLException{
        // Builds a file: URL on localhost. For jar applications getAbsPath returns the path
        // itself, so the URL carries the context-relative name.
        return new URL("file", "localhost", -1, getAbsPath(fixRelativePath(s)));
    }

    /**
     * Tries the path as given, then WEB-INF/classes/ and WEB-INF/ under it. Example: "/config.xml"
     * is tried as "/config.xml", "WEB-INF/classes/config.xml" and "WEB-INF/config.xml". A null or
     * empty name yields null, and an exception ends the search with what was found so far.
     */
    public InputStream getResourceAsStream(String t){
        if(t==null || t.equals(""))
            return null;
        String s=fixRelativePath(t);
        InputStream inputStream=null;
        char ch;
        try{
            inputStream=getFileInputStream(s);
            if(inputStream!=null)
                return inputStream;
            ch=s.charAt(0);
            if(ch=='/' || ch=='\\')
                s=s.substring(1);
            // A path that already names WEB-INF is not retried, so "WEB-INF/x" is never looked up
            // as "WEB-INF/classes/WEB-INF/x".
            if(s.toUpperCase().startsWith("WEB-INF"))
                return null;

            inputStream=getFileInputStream("WEB-INF/classes/"+s);
            if(inputStream==null)
                inputStream=getFileInputStream("WEB-INF/"+s);
        }catch(Exception ex){
            /* return what was found so far */
        }
        return inputStream;
    }

    /** 
     * Get a request dispatcher for a named configuration rather than a path
     */
    public RequestDispatcher getNamedDispatcher(String s){
        // Names are stored lowercased by addConfig, so lookup ignores case. Only servlets that
        // received a URL mapping are registered, and any failure to create the instance yields
        // null.
        Config config=(Config) configNames.get(s.toLowerCase());
        if(config==null)
            return null;

        try{
            return getServletInstance(config, s, null, true);
        }catch(Exception ex){}
        return null;
    }

    /**
     * Get parameters defined by "param.<name>" 
     */
    public String getInitParameter(String s){
        if(initParameters==null) return null;
        return (String) initParameters.get(s);
    }

    /**
     * Get parameter names
     */
    public Enumeration getInitParameterNames(){ 
        if(initParameters==null) return EmptyEnumeration.getInstance();
        return initParameters.keys();
    }

    /**
     *  Return the session timeout in seconds
     */
    public int getSessionTimeout(){
        // web.xml gives minutes, so 30 becomes 1800 seconds. Without a value from web.xml, the
        // server default is returned as it is.
        if(sessionTimeout<0)
            return ServerConfig.getInstance().getDefaultMaxInactiveTime();
        return sessionTimeout*60;
    }

    public Enumeration getAttributeNames(){ 
        if(ctxAttributes==null) return EmptyEnumeration.getInstance();
        return ctxAttributes.keys();
    }

    /**
     * Listeners hear about a removal only when the name had a value; the event carries the value
     * just removed.
     */
    public void removeAttribute(String s){
        if(ctxAttributes!=null){
            Object o=ctxAttributes.get(s);
            if(o!=null){
                ctxAttributes.remove(s);
                if(servletContextAttributeListeners!=null){
                    ServletContextAttributeEvent evt=new ServletContextAttributeEvent(this, s, o);
                    for(int i=0; i<servletContextAttributeListeners.length; i++){
                        servletContextAttributeListeners[i].attributeRemoved(evt);
                    }
                }
            }
        }
    }

    /**
     * Handles one setting whose key has the "application.<name>." prefix already removed.
     * authClass, authParam.* and virtualHost are accepted here but read by initSecurityRoles and
     * initCtx. Any other unknown key is a configuration error.
     */
    void processParameter(String name, String value){
        if(name.startsWith("param.")){
            if(initParameters==null) initParameters=new Hashtable();
            // Strips the six characters of "param.": "param.db" becomes init parameter "db".
            initParameters.put(name.substring(6), value);
            return;
        }
        if(name.equals("url")){
            // This url check runs while parameters are read; initCtx checks again because
            // auto-deployed contexts set ctxUrl directly.
            if(!value.startsWith("/")){
                configError("Configuration Error: config.application."+ctxName+".url must start with a /");
                return;
            }
            ctxUrl=value;
            return;
        }
        if(name.equals("jarFile")){
            ctxJarFileName=value;
            return;
        }
        if(name.equals("dir")){
            ctxDirName=value;
            return;
        }
        if(name.equals("jspDir")){
            ctxJspDirName=value;
            return;
        }
        if(name.equals("preload")){
            preload=Parameters.parseBoolean(value);
            return;
        }

        if(name.equals("authType")){
            // A null authMethod stands for Basic in requestIsAuthorized and authDispatcher.
            if(value.equalsIgnoreCase("basic"))
                authMethod=null;
            else if(value.equalsIgnoreCase("form"))
                authMethod="form";
            else 
                configError("Configuration Error: application."+ctxName+".authType = "+value+"; only \"basic\" and \"form\" are supported");
            return;
        }

        if(name.equals("authLoginForm")){
            formLoginPage=value;
            return;
        }
        if(name.equals("authErrorPage")){
            formErrorPage=value;
            return;
        }
        if(name.equals("authClass")){
            return;
        }
        if(name.equals("authRealm")){
            authRealm=value;
            return;
        }
        if(name.startsWith("authParam.")){
            return;
        }
        if(name.equals("reloadUrl")){
            reloadUrl=value;
            // Forced to start with '/' because it is compared with the whole decoded request path.
            if(!reloadUrl.startsWith("/"))
                reloadUrl="/"+reloadUrl;
            return;
        }
        if(name.equals("virtualHost")){
            return;		// handled in initCtx
        }
        if(name.equals("filter")){
            // parameter value is of the form key=value
            int eqPos=value.indexOf('=');
            // Requires "name=class" with both sides non-empty. "=X" fails because the '=' is at
            // index 0, "log=" fails because the '=' is the last character, and text without '='
            // fails because indexOf returns -1.
            if(eqPos<=0 || eqPos>=value.length()-1){
                configError("Configuration Error: Filters must be specified as <name>=<class>, found "+value);
                return;
            }
            // The name is trimmed and lowercased, so a later web.xml filter that uses it in any
            // case fails the duplicate test only if its spelling is identical.
            String filterName=value.substring(0, eqPos).trim().toLowerCase();
            String filterClass=value.substring(eqPos+1).trim();
            if(filters.get(filterName)!=null){
                configError("Configuration error: duplicate filter name "+filterName);
                return;
            }
            Filter f=new Filter(this, filterName, filterClass, null);
            filters.put(filterName, f);
            // an ini filter serves every URL of its application
            if(lastFilterMapping==null)
                filterMapping=lastFilterMapping=new FilterMapping(f, null, "/*");
            else
                lastFilterMapping=lastFilterMapping.link=new FilterMapping(f, null, "/*");
            return;
        }
        configError("Configuration Error: Unknown key config.application."+ctxName+"."+name);
    }

    /**
     * Returns the File only if it exists and is readable. Otherwise it records a configuration
     * error and returns null, and callers stop initialising on null.
     */
    static File getFile(String s, String what){
        File ret;
        try{
            ret=new File(s);
            if(!ret.exists()){
                configError("Configuration Error: "+what+" \""+s+"\" does not exist");
                return null;
            }
            if(!ret.canRead()){
                configError("Configuration Error: "+what+" \""+s+"\" cannot be read");
                return null;
            }
            return ret;
        }catch(Exception ex){
            configError("Configuration Error: Cannot read "+what+" \""+s+"\": "+ex.toString());
            return null;
        }
    }

    /**
     * Reads a nested jar from the outer stream's current position into an entry-name-to-bytes
     * table, which loadFromClassJars searches later. A read failure is reported as an invalid jar.
     */
    void readIncludedJar(InputStream inputStream, ZipEntry entry){
        try{
            ZipInputStream zi=new ZipInputStream(inputStream);
            Hashtable t=new Hashtable();
            ZipEntry zipEntry;

            while((zipEntry=zi.getNextEntry())!=null){
                String name=zipEntry.getName();
                byte[] data=readZipBytes(zi, zipEntry);
                if(data!=null)
                    t.put(name, data);
            }
            if(includedJars==null)
                includedJars=new Vector();
            includedJars.addElement(t);
        }catch(Exception ex){
            configError("Configuration Error:  Invalid JAR file "+ctxJarFileName);
        }
    }

    /**
     * Read the contents of a jar file and cache those files
     */
    void loadJarEntries(File f){
        InputStream iStream=null;
        try{
            iStream=new BufferedInputStream(new FileInputStream(f));
            ZipInputStream zi=new ZipInputStream(iStream);
            ZipEntry zipEntry;
            String key;

            while((zipEntry=zi.getNextEntry())!=null){
                String name=zipEntry.getName();
                key=name.toLowerCase();
                if(!key.startsWith("/"))
                    key="/"+key;
                ZipEntry zipEntry2=(ZipEntry) ctxHash.get(key);
                if(zipEntry2!=null)
                    zipEntry=zipEntry2;
                // Nested jars go to includedJars for class loading and are not cached as files.
                if(name.endsWith(".jar")){
                    readIncludedJar(zi, zipEntry);
                    continue;
                }
                byte[] data=readZipBytes(zi, zipEntry);
                if(data!=null){
                    if(dataCache==null) dataCache=new Hashtable();
                    dataCache.put(key, data);
                }
            }
            zi.close();
        }catch(Exception ex){
            configError("Configuration Error:  Invalid JAR file "+ctxJarFileName);
        }finally{
            if(iStream!=null){
                try{ iStream.close(); }catch(Exception ez){}
            }
        }
    }

    /**
     * URIs are stored lowercased, so lookup ignores case; it returns null when no taglib is known.
     */
    public String mapTaglibUri(String uri){
        if(taglibs==null) return null;
        return (String) taglibs.get(uri.toLowerCase());
    }

    /**
     * First pass: opens the jar as a ZipFile to index every entry in ctxHash and record its
     * modification time, then calls loadJarEntries to cache the bytes. If opening fails, ctxHash
     * stays null and initCtx stops there.
     */
    void readJarEntries(){
        File f=getFile(ctxJarFileName, "Jar File");
        if(f==null) return;
        ctxJarFileTime=f.lastModified();
        ZipFile zf=null;
        try{
            zf=new ZipFile(f);
            ctxHash=new Hashtable();
            Enumeration enum2=zf.entries();
            String key;
            while(enum2.hasMoreElements()){
                ZipEntry zipEntry=(ZipEntry) enum2.nextElement();
                String name=zipEntry.getName();
                key=name.toLowerCase();
                if(!key.startsWith("/"))
                    key="/"+key;
                ctxHash.put(key, zipEntry);
            }
        }catch(Exception ex){
            configError("Configuration Error:  Invalid JAR file "+ctxJarFileName);
            ex.printStackTrace();
            return;
        }finally{
            if(zf!=null){
                try{ zf.close(); }catch(Exception x){}
            }
        }
        loadJarEntries(f);
    }

    /**
     * Returns false when the application exists with the same WAR timestamp, and reloads it when
     * the timestamp differs. Otherwise it builds a new context: "shop.war" becomes URL "/shop"
     * with its JSP directory at "<warDir>/jspDir/shop", and "default.war" maps to "/". Roles are
     * set up again if initial setup already ran.
     */
    static boolean autoDeployWar(File f, String app){
        Context ctx=(Context) ctxByName.get(app.toLowerCase());
        if(ctx!=null && ctx.warTime==f.lastModified())
            return false;		// has not been updated
        if(ctx!=null){
            reloadContext(ctx, f, app);
            return true;
        }
        ctx=new Context();
        ctx.warTime=f.lastModified();
        ctx.ctxJarFileName=f.getAbsolutePath();
        if(app.equalsIgnoreCase("default"))
            ctx.ctxUrl="/";
        else
            ctx.ctxUrl="/"+app;
        // The nonzero warTime makes initCtx accept this JSP directory without checking that it
        // exists.
        ctx.ctxJspDirName=warDir;
        if(!ctx.ctxJspDirName.endsWith("/"))
            ctx.ctxJspDirName+="/";
        ctx.ctxJspDirName+="jspDir/"+app;
        ctx.ctxName=app;
        ctx.initCtx(app);
        if(securityRolesSet) initSecurityRoles();
        return true;
    }

    /**
     * Reads every "application.<name>." server parameter, then checks the URL and the content
     * source and registers the context by URL and by name. It then reads web.xml, filters, TLDs
     * and listeners, creates the JSP handler and finally fires contextInitialized. Each early
     * return follows a configError and leaves the context unregistered.
     */
    public void initCtx(String name){
        System.out.println("Initializing application context \""+name+"\"");
        this.ctxName=name;
        Parameters p=ServerConfig.getServerParameters();
        String prefix="application."+name+".";
        int prefixLen=prefix.length();
        ValueListEnumeration enum2=p.getProps().keys();
        String key;
        String virtualHost=null;
        String searchVh="application."+name+".virtualHost";
        while(enum2.hasMoreElements()){
            key=enum2.getKey();
            if(key.startsWith(prefix)){
                processParameter(key.substring(prefixLen), enum2.getValue());
                // The virtual host is captured here because processParameter ignores it.
                if(key.equals(searchVh))
                    virtualHost=enum2.getValue();
            }
            enum2.advance();
        }
        if(ctxUrl==null){
            configError("Configuration Error: url not provided for application "+ctxName);
            return;
        }
        if(!ctxUrl.startsWith("/")){
            configError("Configuration Error: url for application "+ctxName+" does not start with a /");
            return;
        }
        // Normalizes "/Shop/" to "/Shop". ctxPrefix keeps the case and becomes "" for the root,
        // while ctxUrl is lowercased for matching, so it becomes "/shop".
        if(ctxUrl.endsWith("/") && !ctxUrl.equals("/"))
            ctxUrl=ctxUrl.substring(0, ctxUrl.length()-1);
        ctxPrefix=ctxUrl;
        if(ctxPrefix.equals("/")) ctxPrefix="";
        ctxUrl=ctxUrl.toLowerCase();
        if(ctxJarFileName==null && ctxDirName==null){
            configError("Configuration Error:  Either the \"jarFile\" or the \"dir\" must be provided for application "+ctxName);
            return;
        }
        // Both sources are allowed only for the default context when "application.default.dir" is
        // not set explicitly, since addDefaultContext presets "webfiles". The jar then wins.
        if(ctxJarFileName!=null && ctxDirName!=null){
            if(this!=defaultCtx ||
                p.lookup("application.default.dir")!=null){
                configError("Configuration Error:  Only one of \"jarFile\" or \"dir\" may be provided for application "+ctxName);
                return;
            }else{
                ctxDirName=null;
            }
        }
        if(ctxDirName!=null){
            ctxDir=getFile(ctxDirName, "Directory");
            if(ctxDir==null) return;
        }else{
            readJarEntries();
            if(ctxHash==null) return;
        }
        // The default context must name a JSP directory; the other applications derive one beneath
        // the default's.
        if(ctxJspDirName==null){
            if(this==defaultCtx){
                configError("Configuration Error:  \"jspDir\" must be provided for application "+ctxName);
                return;
            }
            // the pages' class names are context-relative: each application compiles apart
            ctxJspDir=new File(defaultCtx.ctxJspDir, ctxName);
            ctxJspDirName=ctxJspDir.getPath();
        }else{
            // Auto-deployed WAR contexts may not have created their JSP directory yet, so only
            // configured ones must already exist.
            if(warTime!=0){
                ctxJspDir=new File(ctxJspDirName);
            }else{
                ctxJspDir=getFile(ctxJspDirName, "JSP Temporary Directory");
                if(ctxJspDir==null) return;
            }
        }
        // With a virtual host, the context registers under every address of that host, and the URL
        // counts as a duplicate if any address already has it. Without one it registers in the
        // global table.
        boolean dupUrl=false;
        String[] vhostAddrs=null;
        if(virtualHost!=null && !virtualHost.equals("")){
            vhostAddrs=p.lookupAll("virtualHost."+virtualHost+".addr");
            for(int i=0; i<vhostAddrs.length; i++){
                if(lookupContextByUrl(ctxUrl, vhostAddrs[i])!=null){
                    dupUrl=true;
                }
            }
        }else{
            if(lookupContextByUrl(ctxUrl, null)!=null)
                dupUrl=true;
        }
        if(dupUrl){
            configError("Configuration Error: duplicate URL "+ctxUrl);
        }else{
            if(vhostAddrs==null)
                addContextByUrl(ctxUrl, this, null);
            else
                for(int i=0; i<vhostAddrs.length; i++)
                    addContextByUrl(ctxUrl, this, vhostAddrs[i]);
        }


        // The name table ignores case, so "Shop" and "shop" clash.
        if(ctxByName.get(ctxName.toLowerCase())!=null){
            configError("Configuration Error: duplicate application name "+ctxName);
        }else{
            ctxByName.put(ctxName.toLowerCase(), this);
        }
        // Collects listener class names from web.xml and from TLDs so that all of them are
        // instantiated together once both have been read.
        Vector listeners=new Vector();

        try{
            checkWebXml(listeners);
        }catch(IOException iox){
            iox.printStackTrace();
        }
        // Covers filters that come only from "filter" parameters, or a web.xml that stopped before
        // its own filter setup. The filterCache test avoids loading the filters twice.
        if(filterMapping!=null && filterCache==null){
            filterCache=new EasyHash(1621);
            filterChainCache=new EasyHash(509);
            preloadFilters();
        }
        // Runs after web.xml so that explicit taglib entries keep their locations, because the
        // scan only adds URIs that are not yet mapped.
        searchForJspTlds(listeners);
        if(listeners.size()>0)
            preloadListeners(listeners);
        if(authMethod!=null && authMethod.equalsIgnoreCase("form")){
            if(formLoginPage==null)
                configError("Configuratin Error: application."+ctxName+".authLoginForm missing for authType=form");
            if(formErrorPage==null)
                configError("Configuratin Error: application."+ctxName+".authErrorPage missing for authType=form");
        }

        // preloadServlets skips JSP entries; they are served through this handler, which exists
        // only from here on.
        jspHandler=new JspRequestHandler(this);
        if(servletContextListeners!=null){
            ServletContextEvent evt=new ServletContextEvent(this);
            for(int i=0; i<servletContextListeners.length; i++){
                servletContextListeners[i].contextInitialized(evt);
            }
        }
    }

    /**
     * Notifies the context listeners in the order in which they were loaded.
     */
    public void onDestroy(){
        if(servletContextListeners!=null){
            ServletContextEvent evt=new ServletContextEvent(this);
            for(int i=0; i<servletContextListeners.length; i++){
                servletContextListeners[i].contextDestroyed(evt);
            }
        }
    }

    /**
     * A single entry point for session lifecycle events; sessionCreate chooses created or
     * destroyed.
     */
    void onSessionEvent(boolean sessionCreate, HttpSession session){
        if(sessionListeners!=null){
            HttpSessionEvent evt=new HttpSessionEvent(session);
            for(int i=0; i<sessionListeners.length; i++){
                if(sessionCreate)
                    sessionListeners[i].sessionCreated(evt);
                else
                    sessionListeners[i].sessionDestroyed(evt);
            }
        }
    }

    /**
     * When set is false the event is a removal and replace is ignored.
     */
    void onSessionAttribute(boolean set, boolean replace,
        HttpSession session, String name, Object value){
        if(sessionAttributeListeners!=null){
            HttpSessionBindingEvent evt=new HttpSessionBindingEvent(session, name, value);
            for(int i=0; i<sessionAttributeListeners.length; i++){
                if(set)
                    if(replace)
                        sessionAttributeListeners[i].attributeReplaced(evt);
                    else
                        sessionAttributeListeners[i].attributeAdded(evt);
                else
                    sessionAttributeListeners[i].attributeRemoved(evt);
            }
        }
    }

    static boolean securityRolesSet=false;	// then contexts made later set theirs up too

    /**
     * First gives every "role.name" from the parameters a security constraint on its application
     * (the default one when none is named), built from its "role.<r>.url" patterns. Then every
     * context in the global table that has constraints but no authenticator gets one: "authClass"
     * or FileAuthenticator. Its parameters are the "authParam." keys with that prefix removed, so
     * "application.shop.authParam.file" becomes "file".
     */
    static void initSecurityRoles(){
        securityRolesSet=true;
        Parameters p=ServerConfig.getServerParameters();
        String[] roleArr=p.lookupAll("role.name");
        Context roleCtx;
        String roleApp;
        if(roleArr!=null){
            for(int i=0; i<roleArr.length; i++){
                roleApp=p.lookup("role."+roleArr[i]+".application");
                if(roleApp==null)
                    roleCtx=defaultCtx;
                else{
                    roleCtx=lookupContextByName(roleApp);
                    if(roleCtx==null){
                        configError("Configuration Error: role."+roleArr[i]+".application specifies unknown application "+roleApp);
                        continue;
                    }
                }
                // A context that already has an authenticator keeps the constraints it has, so
                // repeated calls after reloads add no duplicate patterns.
                if(roleCtx.authcheck!=null) continue;	// set up before
                String[] ctx=p.lookupAll("role."+roleArr[i]+".url");
                if(ctx==null || ctx.length==0){
                    configError("Configuration Error: No URLs specified for role "+roleArr[i]);
                    continue;
                }
                ConfigMatch authRole=roleCtx.getAuthConfig("obvetorPackagerDefaultAuth_"+roleArr[i]);
                for(int j=0; j<ctx.length; j++){
                    authRole.addInVector(ctx[j], roleArr[i]);
                }
            }
        }
        // Only contexts present in the global URL table are visited here.
        for(int i=0; i<ctxByUrl.length-1; i+=2){
            Context ctx=(Context) ctxByUrl[i+1];
            if(ctx.authConfig!=null && ctx.authcheck==null){
                Class defaultAuthClass;
                defaultAuthClass=fileAuthenticatorClass==null ?
                    (fileAuthenticatorClass=classForName("obvetor.deploy.FileAuthenticator")) :
                    fileAuthenticatorClass;
                String classString=p.lookup("application."+ctx.ctxName+".authClass");
                try{
                    Class ctxAuthClass;
                    if(classString==null || classString.equals(""))
                        ctxAuthClass=defaultAuthClass;
                    else
                        ctxAuthClass=Class.forName(classString);
                    // Instantiation problems become configuration errors naming the class; other
                    // exceptions from initialize are not caught here.
                    ctx.authcheck=(AuthCheck) ctxAuthClass.newInstance();
                    String[] params=p.getProps().getKeyList();
                    int n=p.getProps().getSize();
                    Hashtable paramTable=new Hashtable();
                    String matchKey="application."+ctx.ctxName+".authParam.";
                    int mklen=matchKey.length();
                    for(int j=0; j<n; j++){
                        if(params[j].startsWith(matchKey)){
                            paramTable.put(params[j].substring(mklen), p.lookup(params[j]));
                        }
                    }
                    ctx.authcheck.initialize(paramTable);
                }catch(ClassCastException ex){
                    configError("Configuration Error: Class \""+classString+"\" does not implement obvetor.deploy.AuthCheck");
                }catch(InstantiationException ex){
                    configError("Configuration Error: Class \""+classString+"\" could not be instantiated (must have public null-arg constructor)");
                }catch(IllegalAccessException ex){
                    configError("Configuration Error: Class \""+classString+"\" could not be instantiated (class and its constructor must be \"public\")");
                }catch(ClassNotFoundException ex){
                    configError("Configuration Error: Class \""+classString+"\" not found");
                }
            }
        }
    }                

    /*

    reading XML files and processing them

    */

    void checkWebXml(Vector listeners) throws IOException{
        // For a jar, the ctxHash test skips the stream scan when no web.xml exists, and the scan
        // accepts the entry name with or without a leading slash. For a directory, forward and
        // back slash spellings are tried. A missing or unreadable file is ignored, and parse
        // errors are only printed, so they do not set bConfigError.
        if(ctxJarFileName!=null){
            if(ctxHash.get("/web-inf/web.xml")==null) return;
            InputStream inputStream=new BufferedInputStream(new FileInputStream(ctxJarFileName));
            ZipInputStream zi=new ZipInputStream(inputStream);
            try{
                ZipEntry ze;
                while((ze=zi.getNextEntry())!=null){
                    if(ze.getName().equalsIgnoreCase("web-inf/web.xml")
                        || ze.getName().equalsIgnoreCase("/web-inf/web.xml")){
                        processWebXml(zi, listeners);
                        return;
                    }
                }
            }catch(Exception ex){
                Utils.printStackTrace(ex, System.err);
            }finally{
                try{ zi.close(); }catch(Exception e){};
                try{ inputStream.close(); }catch(Exception e){};
            }
            return;
        }
        InputStream i=null;
        try{
            File f=new File(ctxDir, "WEB-INF/web.xml");
            if(!f.exists())
                f=new File(ctxDir, "WEB-INF\\web.xml");
            if(!f.exists()) return;
            if(!f.canRead()) return;
            i=new FileInputStream(f);
            processWebXml(i, listeners);
        }catch(Exception ex){
            Utils.printStackTrace(ex, System.err);
        }finally{
            if(i!=null){
                try{ i.close(); }catch(Exception ex){}
            }
        }
    }

    /**
     * Only jar applications are scanned. Each .tld entry that parses with a taglib root maps its
     * uri to "/<entry name>" unless the URI is already mapped, and a listener whose first child is
     * listener-class adds that class. Bad files are reported and skipped, and any exception ends
     * the scan quietly.
     */
    void searchForJspTlds(Vector listeners){
        if(ctxJarFileName==null) return;
        ZipEntry zipEntry;
        InputStream inputStream=null;
        ZipInputStream zi=null;
        try{
            inputStream=new BufferedInputStream(new FileInputStream(ctxJarFileName));
            zi=new ZipInputStream(inputStream);
            while((zipEntry=zi.getNextEntry())!=null){
                String name=zipEntry.getName();
                if(!name.toLowerCase().endsWith(".tld")) continue;
                byte[] data=readZipBytes(zi, zipEntry);
                if(data==null) continue;
                BufferedInputStream i=new BufferedInputStream(
                    new ByteArrayInputStream(data));
                XmlParser parser=new XmlParser(i);
                XmlElement e;
                e=parser.parse();
                i.close();
                if(parser.errorInFile()){
                    System.out.println("Invalid XML syntax in TLD file "+name);
                    continue;
                }
                if(e.eltype==1 && e.content.equalsIgnoreCase("taglib")){
                    String uri=null;
                    XmlElement t;
                    for(t=e.sub; t!=null; t=t.next){
                        if(t.content.equalsIgnoreCase("uri"))
                            uri=t.getIncludedContent();
                        else if(t.content.equalsIgnoreCase("listener") && t.sub!=null
                            && t.sub.content.equalsIgnoreCase("listener-class")){
                            String className=t.sub.getIncludedContent();
                            if(className!=null)
                                listeners.addElement(className);
                        }
                    }
                    if(uri!=null){
                        uri=uri.toLowerCase();
                        if(taglibs==null)
                            taglibs=new HashMap();
                        if(taglibs.get(uri)==null)
                            taglibs.put(uri, "/"+name);
                    }
                }else{
                    System.out.println("TLD file "+name+" does not have a <taglib> root element");
                }
                continue;
            }
        }catch(Exception ex){
            return;
        }finally{
            if(zi!=null){
                try{ zi.close(); }catch(Exception ez){}
            }
            if(inputStream!=null){
                try{ inputStream.close(); }catch(Exception ez){}
            }
        }
    }

    /**
     * Returns the content of the first direct child with the given tag, ignoring case. When the
     * tag is missing it returns null if allowNull is true, and otherwise throws an IOException
     * naming both tags.
     */
    String getXmlValue(XmlElement x, String elementName, boolean allowNull)
        throws IOException{
        for(XmlElement t2=x.sub; t2!=null; t2=t2.next){
            if(t2.content.equalsIgnoreCase(elementName))
                return t2.getIncludedContent();
        }
        if(allowNull)
            return null;
        throw new IOException("WEB-INF/web.xml error:  No value for tag \""+elementName+"\" in \""+x.content+"\"");
    }

    /**
     * Overwrites any form pages set from parameters. With no auth-method it chooses FORM when both
     * form pages are given and BASIC otherwise; any method other than FORM, such as DIGEST,
     * becomes BASIC.
     */
    void processLoginConfig(XmlElement x) throws IOException{
        authMethod=null;
        realmName=null;
        formLoginPage=null;
        formErrorPage=null;
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("auth-method")){
                authMethod=t.getIncludedContent();
                continue;
            }
            if(t.content.equalsIgnoreCase("realm-name")){
                realmName=t.getIncludedContent();
                continue;
            }
            if(t.content.equalsIgnoreCase("form-login-config")){
                formLoginPage=getXmlValue(t, "form-login-page", false);
                formErrorPage=getXmlValue(t, "form-error-page", false);
                continue;
            }
        }
        if(authMethod==null){
            if(formLoginPage!=null && formErrorPage!=null)
                authMethod="FORM";
            else
                authMethod="BASIC";
        }else if(!authMethod.equalsIgnoreCase("FORM"))
            authMethod="BASIC";
    }

    /**
     * The name is read in a first pass because it may follow the url-pattern elements, and it is
     * needed to find the matcher. All patterns share the caller's roles Vector, and the last
     * collection processed sets needsSecure.
     */
    void addResourceCollection(XmlElement x, Vector roles, boolean needsSecure) throws IOException{
        String resourceName=null;
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("web-resource-name")){
                resourceName=t.getIncludedContent();
                continue;
            }
        }
        if(resourceName==null || resourceName.equals(""))
            throw new IOException("WEB-INF/web.xml error: web-resource-name missing in web-resource-collection");

        ConfigMatch security=getAuthConfig(resourceName);

        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("url-pattern")){
                security.addMatch(t.getIncludedContent(), roles);
                continue;
            }
            if(t.content.equalsIgnoreCase("http-method")){
                security.addMethod(t.getIncludedContent());
                continue;
            }
        }
        security.needsSecure=needsSecure;
    }

    /**
     * Accepts the Boolean, String, Integer, Double and Float types and stores the parsed value
     * under "java:comp/env/<name>" for envLookup. A missing element or an unparsable value throws
     * an IOException.
     */
    void processEnvEntry(XmlElement x) throws IOException{
        String name=null;
        String valueStr=null;
        String type=null;
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("env-entry-name"))
                name=t.getIncludedContent();
            else if(t.content.equalsIgnoreCase("env-entry-value"))
                valueStr=t.getIncludedContent();
            if(t.content.equalsIgnoreCase("env-entry-type"))
                type=t.getIncludedContent();
        }

        if(name==null)
            throw new IOException("WEB-INF\\web.xml:  env-entry has no env-entry-name element");
        if(valueStr==null)
            throw new IOException("WEB-INF\\web.xml:  env-entry has no env-entry-value element");
        if(type==null)
            throw new IOException("WEB-INF\\web.xml:  env-entry has no env-entry-type element");

        Object value=null;
        try{
            if(type.equals("java.lang.Boolean"))
                value=Boolean.valueOf(valueStr);
            else if(type.equals("java.lang.String"))
                value=valueStr;
            else if(type.equals("java.lang.Integer"))
                value=Integer.valueOf(valueStr);
            else if(type.equals("java.lang.Double"))
                value=Double.valueOf(valueStr);
            else if(type.equals("java.lang.Float"))
                value=Float.valueOf(valueStr);
            else 
                throw new IOException("WEB-INF\\web.xml:  type \""+type+"\" is invalid in env-entry");
        }catch(Exception e){
            throw new IOException("WEB-INF\\web.xml:  value \""+valueStr+"\" is invalid in env-entry");
        }
        if(value==null) return;

        if(envMap==null)
            envMap=new HashMap();
        envMap.put("java:comp/env/"+name, value);
    }

    /**
     * Ignores a pair with a missing name or value, or with an empty name. It creates the table on
     * the first pair and returns it, so callers must keep the returned reference.
     */
    Hashtable processInitParams(XmlElement x, Hashtable initParams, String parentType, String parentName) throws IOException{
        String name=null;
        String value=null;
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("param-name"))
                name=t.getIncludedContent();
            else if(t.content.equalsIgnoreCase("param-value"))
                value=t.getIncludedContent();
        }
        if(name==null || value==null || name.equals(""))
            return initParams;
        if(initParams==null)
            initParams=new Hashtable();
        initParams.put(name, value);
        return initParams;
    }

    /**
     * The first pass gathers every role-name and the transport guarantee, where both INTEGRAL and
     * CONFIDENTIAL require a secure request. The second pass registers the collections, so each
     * one gets the full role list whatever the element order.
     */
    void processSecurityConstraint(XmlElement x) throws IOException{
        Vector roles=new Vector();
        boolean confidential=false;

        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("auth-constraint")){
                for(XmlElement t2=t.sub; t2!=null; t2=t2.next){
                    if(t2.content.equalsIgnoreCase("role-name")){
                        roles.addElement(t2.getIncludedContent());
                    }
                }
            }else if(t.content.equalsIgnoreCase("user-data-constraint")){
                String s=getXmlValue(t, "transport-guarantee", false);
                if(s.equalsIgnoreCase("NONE"))
                    confidential=false;
                else if(s.equalsIgnoreCase("INTEGRAL"))
                    confidential=true;
                else if(s.equalsIgnoreCase("CONFIDENTIAL"))
                    confidential=true;
                else
                    throw new IOException("WEB-INF\\web.xml: transport-guarantee is \""+s+"\",  must be NONE, INTEGRAL or CONFIDENTIAL");
            }
        }
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("web-resource-collection")){
                addResourceCollection(t, roles, confidential);
            }
        }
    }

    /**
     * Internal utility to read a &lt;servlet&gt; block
     */
    void processServletDescription(XmlElement x, Vector servlets) throws IOException{
        String servletName=null;
        int loadOnStartup=-1;
        Hashtable initParams=null;
        String jspFile=null;
        String className=null;

        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("servlet-name")){
                servletName=t.getIncludedContent();
                continue;
            }
            if(t.content.equalsIgnoreCase("servlet-class")){
                className=t.getIncludedContent();
                continue;
            }
            if(t.content.equalsIgnoreCase("jsp-file")){
                jspFile=t.getIncludedContent();
                continue;
            }
            if(t.content.equalsIgnoreCase("init-param")){
                initParams=processInitParams(t, initParams, "servlet", servletName);
                continue;
            }
            if(t.content.equalsIgnoreCase("load-on-startup")){
                String s=t.getIncludedContent();
                if(s==null || s.equals("")) continue;
                try{
                    loadOnStartup=Integer.parseInt(s);
                    // Zero is rejected along with negative values, so only 1 and above are valid
                    // load orders.
                    if(loadOnStartup<=0)
                        throw new Exception("negative integer");
                }catch(Exception ex){
                    throw new IOException("WEB-INF/web.xml error: load-on-startup is \""+s+"\", must be positive integer");
                }
                continue;
            }
            if(t.content.equalsIgnoreCase("security-role-ref")){
                String roleName=null;
                String roleLink=null;
                for(XmlElement t2=t.sub; t2!=null; t2=t2.next){
                    if(t2.content.equalsIgnoreCase("role-name")){
                        roleName=t2.getIncludedContent();
                    }else if(t2.content.equalsIgnoreCase("role-link")){
                        roleLink=t2.getIncludedContent();
                    }
                }
                if(roleName==null || roleLink==null || roleName.equals("") || roleLink.equals(""))
                    throw new IOException("WEB-INF/web.xml error: security-role-ref must contain both a role-name and a role-link");
                if(rolesMap==null){
                    rolesMap=new HashMap();
                }
                // The mapping goes into the context-wide rolesMap, so a role-ref declared in one
                // servlet applies to every servlet of the application.
                rolesMap.put(roleName.toLowerCase(), roleLink);
            }
        }
        if(servletName==null)
            throw new IOException("WEB-INF/web.xml error: servlet tag does not contain name");
        if(jspFile==null && className==null)
            throw new IOException("WEB-INF/web.xml error: servlet tag does not contain servlet class or jsp name");
        if(jspFile!=null && className!=null)
            throw new IOException("WEB-INF/web.xml error: servlet tag may not contain both servlet class and jsp name");
        Config config=Config.newConfig(servletName, className, jspFile, initParams, loadOnStartup, this);
        if(loadOnStartup==-1){
            servlets.addElement(config);
            return;
        }
        int i;
        for(i=0; i<servlets.size(); i++){
            Config x2=(Config) servlets.elementAt(i);
            if(x2.loadOrder==-1 || x2.loadOrder>loadOnStartup)
                break;
        }
        servlets.insertElementAt(config, i);
    }

    /**
     * Internal utility to process a &lt;servlet-mapping&gt; block
     */
    void processServletMapping(XmlElement x, HashMap servletMaps) throws IOException{
        String name=null;
        String urlPattern=null;
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("servlet-name")){
                name=t.getIncludedContent();
            }else if(t.content.equalsIgnoreCase("url-pattern")){
                urlPattern=t.getIncludedContent();
            }
        }
        if(name==null || name.equals(""))
            throw new IOException("WEB-INF/web.xml error: servlet-mapping tag is missing servlet-name");
        if(urlPattern==null || urlPattern.equals(""))
            throw new IOException("WEB-INF/web.xml error: servlet-mapping tag is missing url-pattern");
        name=name.toLowerCase();
        Vector v=(Vector) servletMaps.get(name);
        if(v==null){
            v=new Vector();
            servletMaps.put(name, v);
        }
        v.addElement(urlPattern);
    }

    /**
     * The duplicate test also covers filters already defined by parameters; the web.xml name is
     * stored as written.
     */
    void processFilter(XmlElement x) throws IOException{
        String filterName=null;
        String filterClass=null;
        Hashtable initParams=null;
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("filter-name")){
                filterName=t.getIncludedContent();
            }else if(t.content.equalsIgnoreCase("filter-class")){
                filterClass=t.getIncludedContent();
            }else if(t.content.equalsIgnoreCase("init-param")){
                initParams=processInitParams(t, initParams, "filter", filterName);
            }
        }

        if(filterName==null || filterName.equals(""))
            throw new IOException("WEB-INF/web.xml error: filter-name missing in filter definition");
        if(filterClass==null || filterClass.equals(""))
            throw new IOException("WEB-INF/web.xml error: filter-class missing in filter definition");
        if(filters.get(filterName)!=null)
            throw new IOException("WEB-INF/web.xml error: duplicate filter name "+filterName);
        filters.put(filterName, new Filter(this, filterName, filterClass, initParams));
    }

    /**
     * Appends the mapping at the tail of the list, after any parameter-defined filters, so
     * document order is execution order. A mapping needs a servlet-name or a url-pattern and may
     * have both.
     */
    void processFilterMapping(XmlElement x) throws IOException{
        String filterName=null;
        String servletName=null;
        String urlPattern=null;
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("filter-name")){
                filterName=t.getIncludedContent();
            }else if(t.content.equalsIgnoreCase("servlet-name")){
                servletName=t.getIncludedContent();
            }else if(t.content.equalsIgnoreCase("url-pattern")){
                urlPattern=t.getIncludedContent();
            }
        }
        if(filterName==null)
            throw new IOException("WEB-INF/web.xml error: filter-mapping without a filter-name");
        if((servletName==null || servletName.equals("")) &&
            (urlPattern==null || urlPattern.equals("")))
            throw new IOException("WEB-INF/web.xml error: filter-mapping for filter \""+
                filterName+"\" has neither a servlet-name nor a url-pattern");

        Filter f=(Filter) filters.get(filterName);
        if(f==null)
            throw new IOException("WEB-INF/web.xml error: filter-mapping specifies unknown filter name \""+filterName+"\"");
        FilterMapping filterMap=new FilterMapping(f, servletName, urlPattern);
        if(lastFilterMapping==null)
            filterMapping=filterMap;
        else
            lastFilterMapping.link=filterMap;
        lastFilterMapping=filterMap;
    }

    /**
     * Returns the possibly new Vector, so a caller that passed null must use the result.
     */
    Vector processListener(XmlElement x, Vector listeners) throws IOException{
        String listenerClassName=null;
        for(XmlElement t=x.sub; t!=null; t=t.next){
            if(t.content.equalsIgnoreCase("listener-class")){
                listenerClassName=t.getIncludedContent();
            }
        }
        if(listenerClassName==null)
            throw new IOException("WEB-INF/web.xml error: listener element does not specify listener-class");
        if(listeners==null)
            listeners=new Vector();
        listeners.addElement(listenerClassName);
        return listeners;
    }

    /**
     * Parses web.xml and handles each top-level element in document order. Mappings are applied
     * only after all elements have been read, so a servlet-mapping may come before its servlet.
     * Servlets with a positive load order are then created and the filters set up. Any exception
     * aborts the rest of the processing.
     */
    void processWebXml(InputStream inputStream, Vector listeners) throws IOException{
        Vector servlets=null;
        HashMap servletMaps=null;
            BufferedInputStream i2=new BufferedInputStream(inputStream);
            XmlParser parser=new XmlParser(i2);
            XmlElement x=null;
            x=parser.parse();
            if(parser.errorInFile())
                throw new IOException("WEB-INF/web.xml line "+parser.getErrorLine()+": "+parser.getError());
            if(x==null || x.eltype!=1 
                || !x.content.equalsIgnoreCase("web-app"))
                throw new IOException("WEB-INF/web.xml must have a root tag named \"web-app\"");
            for(XmlElement t=x.sub; t!=null; t=t.next){
                if(t.content.equalsIgnoreCase("display-name")){
                    displayName=t.getIncludedContent();
                    continue;
                }
                if(t.content.equalsIgnoreCase("context-param")){
                    String paramName=getXmlValue(t, "param-name", false);
                    String paramValue=getXmlValue(t, "param-value", false);
                    if(initParameters==null)
                        initParameters=new Hashtable();
                    initParameters.put(paramName, paramValue);
                    continue;
                }
                if(t.content.equalsIgnoreCase("servlet")){
                    if(servlets==null)
                        servlets=new Vector();
                    processServletDescription(t, servlets);
                    continue;
                }
                if(t.content.equalsIgnoreCase("servlet-mapping")){
                    if(servletMaps==null)
                        servletMaps=new HashMap();
                    processServletMapping(t, servletMaps);
                    continue;
                }
                if(t.content.equalsIgnoreCase("session-config")){
			// The value is in minutes; getSessionTimeout converts it to seconds.
			String s=getXmlValue(t, "session-timeout", false);
			try{
				sessionTimeout=Integer.parseInt(s);
			}catch(Exception ex){
                        throw new IOException("Invalid value "+s+
				" in web.xml for \"session-timeout\" tag");
			}
			continue;
                }
                if(t.content.equalsIgnoreCase("mime-mapping")){
                    String ext=getXmlValue(t, "extension", false);
                    String type=getXmlValue(t, "mime-type", false);
                    if(mimeTypes==null)
                        mimeTypes=new HashMap();
                    // Extensions are lowercased to match getMimeType's lowercased lookup.
                    ext=ext.toLowerCase();
                    mimeTypes.put(ext, type);
                    continue;
                }
                // A declared list replaces the shared default, after which WAP clients no longer
                // get the wml/wsp alternatives.
                if(t.content.equalsIgnoreCase("welcome-file-list")){
                    welcomeFiles=new Vector();
                    XmlElement t2;
                    for(t2=t.sub; t2!=null; t2=t2.next){
                        if(t2.content.equalsIgnoreCase("welcome-file"))
                            welcomeFiles.addElement(t2.getIncludedContent());
                    }
                    continue;
                }
                if(t.content.equalsIgnoreCase("error-page")){
                    String errorCode=getXmlValue(t, "error-code", true);
                    String exceptionType=getXmlValue(t, "exception-type", true);
                    String location=getXmlValue(t, "location", false);
                    if(errorCode==null && exceptionType==null)
                        throw new IOException("WEB-INF/web.xml files contains \"error-page\" tag without \"error-code\" or \"exception-type\"");
                    if(errorPages==null)
                        errorPages=new HashMap();
                    // Codes are keyed by Integer for getErrorHandler, and exception types by
                    // loaded Class for getExceptionHandler's superclass walk.
                    if(errorCode!=null){
                        try{
                            errorPages.put(Integer.valueOf(errorCode), location);
                        }catch(Exception ex){
                            throw new IOException("WEB-INF/web.xml contains bad <error-code> value "+errorCode);
                        }
                    }else{
                        try{
                            Class exceptionClass=Class.forName(exceptionType);
                            Class exClass=throwableClass==null ?
                            (throwableClass=classForName("java.lang.Throwable")) :
                            throwableClass;
                            if(!exClass.isAssignableFrom(exceptionClass))
                                throw new IOException("Class \""+exceptionType+"\" in WEB-INF/web.xml <exception-type> tag is not derived from \"Exception\"");
                            errorPages.put(exceptionClass, location);
                        }catch(Exception clx){
                            throw new IOException("Could not load class \""+exceptionType+"\" for WEB-INF/web.xml  <exception-type> tag");					
                        }
                    }
                    continue;
                }
                if(t.content.equalsIgnoreCase("filter")){
                    processFilter(t);
                    continue;
                }
                if(t.content.equalsIgnoreCase("filter-mapping")){
                    processFilterMapping(t);
                }else if(t.content.equalsIgnoreCase("listener")){
                    listeners=processListener(t, listeners);
                }else if(t.content.equalsIgnoreCase("taglib")){
                    String uri=getXmlValue(t, "taglib-uri", false);
                    String location=getXmlValue(t, "taglib-location", false);
                    if(taglibs==null)
                        taglibs=new HashMap();
                    uri=uri.toLowerCase();
                    taglibs.put(uri, location);
                }else if(t.content.equalsIgnoreCase("security-constraint")){
                    processSecurityConstraint(t);
                }else if(t.content.equalsIgnoreCase("login-config")){
                    processLoginConfig(t);
                }else if(t.content.equalsIgnoreCase("security-role")){
                    // only checked for presence of a role-name
                    getXmlValue(t, "role-name", false);
                }else if(t.content.equalsIgnoreCase("env-entry")){
                    processEnvEntry(t);
                }else if(t.content.equalsIgnoreCase("resource-ref")){
                }else if(t.content.equalsIgnoreCase("ejb-ref")){
                }


            }
        // Mappings are applied before preloading so that preloaded servlets are already reachable
        // by URL and by name.
        processServletMapppings(servlets, servletMaps);
        preloadServlets(servlets);
        if(filterMapping!=null){
            // Fresh caches are created so that no chain computed from an earlier mapping list
            // survives.
            filterCache=new EasyHash(1621);
            filterChainCache=new EasyHash(509);
            preloadFilters();
        }
    }

    /**
     * Unlinks every mapping that uses the filter and keeps the tail pointer on the last mapping
     * that remains. Example: A→B→A with A removed leaves B, with B as the tail.
     */
    void removeFilterMappings(Filter f){
        FilterMapping prev=null;
        FilterMapping next;
        for(FilterMapping m=filterMapping; m!=null; ){
            next=m.link;
            if(m.filter==f){
                if(prev==null)
                    filterMapping=m.link;
                else
                    prev.link=m.link;
                if(m==lastFilterMapping)
                    lastFilterMapping=prev;
            }else
                prev=m;
            m=next;
        }
    }

    /**
     * A filter whose instance fails to load is removed through the iterator, which avoids a
     * ConcurrentModificationException, and its mappings are unlinked so that no chain includes it.
     */
    void preloadFilters(){
        Collection c=filters.values();
        for(Iterator i=c.iterator(); i.hasNext(); ){
            Filter f=(Filter) i.next();
            try{
                f.loadInstance();
                System.out.println("Loaded filter \""+f.filterName+"\"");
            }catch(Exception ex){
                System.out.println("Error loading filter \""+f.filterName+"\": "+ex.toString());
                Utils.printStackTrace(ex, System.out);
                i.remove();
                removeFilterMappings(f);
            }
        }
    }

    /**
     * Skips class names seen earlier, creates one instance per class and shares it across every
     * listener interface it implements. Counting first and filling afterwards sizes each array
     * exactly, keeping declaration order. A class that fails to instantiate is logged and skipped.
     */
    void preloadListeners(Vector listeners){
        Vector all=new Vector();
        int servletContextCount=0;
        int servletContextAttributeCount=0;
        int httpSessionCount=0;
        int httpSessionAttributeCount=0;
        for(int i=0; i<listeners.size(); i++){
            String classname=(String) listeners.elementAt(i);
            boolean dupClass=false;
            for(int j=0; j<i && !dupClass; j++){
                if(classname.equals(listeners.elementAt(j)))
                    dupClass=true;
            }
            if(dupClass) continue;
            try{
                Object instance=loadClass(classname).newInstance();
                boolean added=false;
                if(instance instanceof ServletContextListener){
                    servletContextCount++;
                    all.addElement(instance);
                    added=true;
                }
                if(instance instanceof ServletContextAttributeListener){
                    servletContextAttributeCount++;
                    if(!added){
                        all.addElement(instance);
                        added=true;
                    }
                }
                if(instance instanceof HttpSessionListener){
                    httpSessionCount++;
                    if(!added){
                        all.addElement(instance);
                        added=true;
                    }
                }
                if(instance instanceof HttpSessionAttributeListener){
                    httpSessionAttributeCount++;
                    if(!added){
                        all.addElement(instance);
                        added=true;
                    }
                }
            }catch(Exception ex){
                System.out.println("Error in instantiating listener \""+
                    classname+"\": "+ex.toString());
            }
        }	// --- for

        if(servletContextCount>0){
            servletContextListeners=new ServletContextListener[servletContextCount];
            for(int i=0, k=0; i<all.size(); i++){
                Object o=all.elementAt(i);
                if(o instanceof ServletContextListener)
                    servletContextListeners[k++]=(ServletContextListener) o;
            }
        }

        if(servletContextAttributeCount>0){
            servletContextAttributeListeners=new ServletContextAttributeListener[servletContextAttributeCount];
            for(int i=0, k=0; i<all.size(); i++){
                Object o=all.elementAt(i);
                if(o instanceof ServletContextAttributeListener)
                    servletContextAttributeListeners[k++]=(ServletContextAttributeListener) o;
            }
        }

        if(httpSessionCount>0){
            sessionListeners=new HttpSessionListener[httpSessionCount];
            for(int i=0, k=0; i<all.size(); i++){
                Object o=all.elementAt(i);
                if(o instanceof HttpSessionListener)
                    sessionListeners[k++]=(HttpSessionListener) o;
            }
        }

        if(httpSessionAttributeCount>0){
            sessionAttributeListeners=new HttpSessionAttributeListener[httpSessionAttributeCount];
            for(int i=0, k=0; i<all.size(); i++){
                Object o=all.elementAt(i);
                if(o instanceof HttpSessionAttributeListener)
                    sessionAttributeListeners[k++]=(HttpSessionAttributeListener) o;
            }
        }
    }

    /**
     * Callers must pass the full "java:comp/env/..." name, because that is how processEnvEntry
     * stores keys.
     */
    Object envLookup(String s){
        if(envMap==null) return null;
        return envMap.get(s);
    }

    /**
     * Match the servlet-name in the servlet-mapping with the name of the
     * JSP or servlet class
     */
    void processServletMapppings(Vector servlets, HashMap servletMaps){
        if(servlets==null || servletMaps==null)
            return;
        for(int i=0; i<servlets.size(); i++){
            Config x=(Config) servlets.elementAt(i);
            String servletName=x.getServletName();
            Vector patterns=(Vector) servletMaps.get(servletName.toLowerCase());
            if(patterns==null) continue;
            for(int j=0; j<patterns.size(); j++){
                String urlString=(String) patterns.elementAt(j);
                if(urlString==null || urlString.equals(""))
                    continue;
                addConfig(urlString, x, servletName);
            }
        }
    }

    /**
     * Because the list is sorted, the first -1 ends the loop, and JSP servlets are skipped. A
     * failure becomes an IOException, which also skips the filter setup that follows in
     * processWebXml; initCtx then does it because filterCache is still null.
     */
    void preloadServlets(Vector servlets) throws IOException{
        if(servlets==null) return;
        for(int i=0; i<servlets.size(); i++){
            Config x=(Config) servlets.elementAt(i);
            if(x.loadOrder==-1) return;
            try{
                if(x.getServletJspFile()==null)
                    getServletInstance(x, null, null, false);
            }catch(Exception ex){
                throw new IOException("WEB-INF/web.xml:  Could not preload servlet \""+x.getServletName()+"\": "+ex.toString());
            }
        }
    }

    /**
     * Rebuilds ctxHash in one streaming pass. When preload is set, it defines classes from .class
     * entries, from "servlet…classFile" entries and from "<page>.jsp.jspClass" entries;
     * "pages/a.jsp.jspClass", for example, registers its class under "/pages/a.jsp". Other entries
     * outside META-INF and WEB-INF record their parent directory and cache their bytes.
     */
    void preloadCtx(){
        if(ctxJarFileName!=null){
            File f=getFile(ctxJarFileName, "Jar File");
            if(f==null) return;
            ctxJarFileTime=f.lastModified();
            ZipInputStream zi=null;
            InputStream inputStream=null;
            try{
                inputStream=new BufferedInputStream(new FileInputStream(f));
                zi=new ZipInputStream(inputStream);
                ctxHash=new Hashtable();
                ZipEntry zipEntry;
                String key;
                while((zipEntry=zi.getNextEntry())!=null){
                    String name=zipEntry.getName();
                    key=name.toLowerCase();
                    if(!key.startsWith("/"))
                        key="/"+key;
                    ctxHash.put(key, zipEntry);
                    if(!preload) continue;
                    if(name.endsWith(".class")){
                        preloadZipClass(zi, zipEntry);
                        continue;
                    }
                    if(name.endsWith("classFile") && name.startsWith("servlet")){
                        preloadZipClass(zi, zipEntry);
                        continue;
                    }
                    // The class part ".jspClass" is 9 characters, so the 4 before it must be
                    // ".jsp"; the length test over 13 keeps these substrings in range.
                    if(name.endsWith("jspClass") && name.length()>13
                     && (name.substring(name.length()-13, name.length()-9)
                            .equalsIgnoreCase(".jsp") )){
                        String jspName=name.substring(0, name.length()-9)
                            .toLowerCase();
                        if(!jspName.startsWith("/")) jspName="/"+jspName;
                        Class jspClass=preloadZipClass(zi, zipEntry);
                        if(jspClass!=null){
                            if(precompiledJsps==null)
                                precompiledJsps=new Hashtable();
                            precompiledJsps.put(jspName.toLowerCase(), jspClass);
                        }
                        continue;
                    }
                    if(key.startsWith("/meta-inf/") ||
                        key.startsWith("/web-inf/"))
                        continue;
                    int slashPos=key.lastIndexOf('/');
                    if(slashPos!=-1){
                        String s=key.substring(0, slashPos);
                        if(ctxDirlist==null)
                            ctxDirlist=new Vector();
                        for(int i=0; i<ctxDirlist.size(); i++){
                            if(s.equals((String) ctxDirlist.elementAt(i))){
                                s=null;
                                break;
                            }
                        }
                        if(s!=null)
                            ctxDirlist.addElement(s);
                    }
                    byte[] data=readZipBytes(zi, zipEntry);
                    if(data!=null){
                        if(dataCache==null) dataCache=new Hashtable();
                        dataCache.put(key.toLowerCase(), data);
                    }

                }
            }catch(Exception ex){
                configError("Configuration Error:  Invalid JAR file "+ctxJarFileName);
                return;
            }finally{
                if(zi!=null){
                    try{ zi.close(); }catch(Exception wx){}
                }
                if(inputStream!=null){
                    try{ inputStream.close(); }catch(Exception ez){}
                }
            }
        }
        // Resolves every class defined above once the jar has been read through.
        if(preload)
            loader.resolveAllClasses();
    }

    /**
     * Reopens the jar to find the entry's bytes, then defines the class through the debug loader
     * if there is one. An unreadable entry or invalid class data is a configuration error and
     * yields null.
     */
    Class preloadZipClass(ZipEntry zipEntry){
        byte[] data=readZipBytes(zipEntry);
        if(data==null){
            configError("Configuration Error:  JarFile Entry "
                +zipEntry.getName()+" could not be read");
            return null;
        }
        try{
            if(debugLoader!=null)
                return debugLoader.loadClass(data, false);
            return loader.loadClass(data, false);
        }catch(ClassFormatError ex){
            configError("Configuration Error:  JarFile Entry "
                +zipEntry.getName()+" does not contain a valid class");
            return null;
        }
    }

    /**
     * Same as above, but reads from a stream already positioned at the entry.
     */
    Class preloadZipClass(ZipInputStream zi, ZipEntry zipEntry){
        byte[] data=readZipBytes(zi, zipEntry);
        if(data==null){
            configError("Configuration Error:  JarFile Entry "
                +zipEntry.getName()+" could not be read");
            return null;
        }
        try{
            if(debugLoader!=null)
                return debugLoader.loadClass(data, false);
            return loader.loadClass(data, false);
        }catch(ClassFormatError ex){
            configError("Configuration Error:  JarFile Entry "
                +zipEntry.getName()+" does not contain a valid class");
            return null;
        }
    }

    /**
     * Looks in precompiledJsps first, then for bytes under "/web-inf/compiledjspclasses<name>" in
     * dataCache, so "/shop/a.jsp" looks for "/web-inf/compiledjspclasses/shop/a.jsp". Found bytes
     * are removed from the caches before definition, and the debug loader is tried before the
     * regular one; it returns null when none applies.
     */
    public Class getPreloadedJspClass(String filename){
        if(precompiledJsps!=null){
            String f=filename;
            if(!f.startsWith("/")) f="/"+f;
            Class jspClass=(Class) precompiledJsps.get(f.toLowerCase());
            if(jspClass!=null) return jspClass;
        }
        if(dataCache==null) return null;
        String key;
        if(!filename.startsWith("/"))
            key="/web-inf/compiledjspclasses/"+filename;
        else
            key="/web-inf/compiledjspclasses"+filename;
        byte data[]=(byte[]) dataCache.get(key.toLowerCase());
        if(data==null) return null;
        if(ctxHash!=null)
            ctxHash.remove(key);
        dataCache.remove(key);

        if(debugLoader!=null){
            try{
                Class jspClass=debugLoader.loadClass(data, false);
                return debugLoader.loadAndResolve(jspClass.getName());
            }catch(Exception ex){}
        }
        // fall back to the regular loader
        try{
            Class jspClass=loader.loadClass(data, false);
            return loader.loadClass(jspClass.getName(), true);
        }catch(Exception ex){}
        return null;
    }

    /**
     * Get a JSP servlet giving explicit access to the JSP Class File
     */
    public Servlet getJspInstance(File classFile, Config jspConfig)
        throws InstantiationException, IllegalAccessException,
        ClassNotFoundException, ServletException{
        // The class is defined and resolved straight from the file's bytes rather than by name.
        // Read errors become a ServletException naming the file.
        try{
            byte[] b=readFileBytes(classFile);
            Class servletClass;
            if(debugLoader!=null)
                servletClass=debugLoader.loadClass(b, true);
            else
                servletClass=loader.loadClass(b, true);
            javax.servlet.Servlet s=(javax.servlet.Servlet) servletClass.newInstance();
            return new Servlet(s, jspConfig);
        }catch(IOException iox){
            throw new ServletException("Error reading JSP class file "+
                classFile.getAbsolutePath()+": "+iox.toString());
        }
    }

    public Servlet getJspInstance(Class clazz, Config jspConfig)
        throws InstantiationException, IllegalAccessException,
        ClassNotFoundException, ServletException{
        javax.servlet.Servlet s=(javax.servlet.Servlet) clazz.newInstance();
        return new Servlet(s, jspConfig);
    }

    /**
     * Creates one servlet instance per Config and caches it there. The class comes from a class
     * name, or from context-relative class-file bytes. A JSP config is delegated to the JSP
     * handler on each call and is not cached. config.instance is assigned before init runs.
     */
    Servlet getServletInstance(Config config, String path, Request req, boolean bInit)
        throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, ServletException{
        if(config.instance!=null)
            return config.instance;

        Class servletClass;

        String servletClassName=config.getServletClassName();
        if(servletClassName!=null){
            if(debugLoader!=null)
                servletClass=debugLoader.loadAndResolve(servletClassName);
            else
                servletClass=loader.loadClass(servletClassName, true);
        }else{
            String classFile=config.getServletClassFile();
            String jspFile;

            if(classFile==null){
                jspFile=config.getServletJspFile();
                if(jspFile==null)
                    throw new ServletException("Servlet configuration error: no class or JSP found");
                return (Servlet) jspHandler.getHandler(this, 
                    jspFile, jspFile, req, req.getQueryString());
            }
            byte[] b=readFileBytes(classFile);
            if(debugLoader!=null)
                servletClass=debugLoader.loadClass(b, true);
            else
                servletClass=loader.loadClass(b, true);
        }
        Object s=servletClass.newInstance();
        config.instance=new Servlet(s, config);
        config.instance.init(config);
        return config.instance;
    }

    byte[] readFileBytes(File file) throws IOException{
        byte[] b=new byte[(int) file.length()];
        FileInputStream f=new FileInputStream(file);
        f.read(b);
        f.close();
        return b;
    }

    /**
     * Goes through the full-match, path-prefix and extension lookups of configList, in that order.
     */
    public Config getConfig(String s){
        return (Config) configList.match(s);
    }

    /**
     * Registers the pattern for URL lookup and the lowercased servlet name for named dispatch; a
     * later registration with the same name replaces the earlier one.
     */
    public void addConfig(String s, Config config, String servletName){
        configList.addMatch(s, config);
        configNames.put(servletName.toLowerCase(), config);
    }

    public void setJspConfig(Config jspConfig){
        this.jspConfig=jspConfig;
    }

    /**
     * Compares whole URLs ignoring case rather than prefixes; initCtx uses it to detect duplicate
     * registrations. An unknown virtual host gives null.
     */
    public static Context lookupContextByUrl(String s, String vhostName){
        Object[] srchArray;
        if(vhostName==null || vhostName.equals(""))
            srchArray=ctxByUrl;
        else{
            if(vhosts==null)
                return null;
            srchArray=(Object[]) vhosts.get(vhostName.toLowerCase());
            if(srchArray==null)
                return null;
        }
        if(srchArray==null)
            return null;
        for(int i=0; i<srchArray.length; i+=2){
            String servletUrl=(String) srchArray[i];
            if(s.equalsIgnoreCase(servletUrl))
                return (Context) srchArray[i+1];
        }
        return null;
    }

    /**
     * Copies the existing pairs, inserts the new pair before the first URL that is not longer than
     * it, and publishes a new array. Example: ["/shop/admin",A,"/shop",B,"/",D] plus "/blog" gives
     * ["/shop/admin",A,"/blog",C,"/shop",B,"/",D]. Readers that hold the old array keep a complete
     * snapshot.
     */
    public static synchronized void addContextByUrl(String s, Context ctx, String vhostName){
        Vector tmpVec=new Vector();
        if(vhostName!=null && vhostName.equals("")) vhostName=null;
        Object[] existingArray;
        if(vhostName!=null){
            if(vhosts==null)
                vhosts=new HashMap();
            vhostName=vhostName.toLowerCase();
            existingArray=(Object[]) vhosts.get(vhostName);
        }else
            existingArray=ctxByUrl;
        if(existingArray!=null)
            for(int i=0; i<existingArray.length; i++)
                tmpVec.addElement(existingArray[i]);

        // insert new url sorted by URL length
        int urlLen=s.length();
        int k;
        for(k=0; k<tmpVec.size()-1
            && ((String) tmpVec.elementAt(k)).length()>urlLen;
            k+=2);

        // k reaches the end when every existing URL is longer, so the pair is appended.
        if(k>=tmpVec.size()-1){
            tmpVec.addElement(s);
            tmpVec.addElement(ctx);
        }else{
            tmpVec.insertElementAt(s, k);
            tmpVec.insertElementAt(ctx, k+1);
        }
        Object[] retArray=new Object[tmpVec.size()];
        tmpVec.copyInto(retArray);
        if(vhostName==null)
            ctxByUrl=retArray;
        else
            vhosts.put(vhostName, retArray);
    }

    /**
     * Lowercases the URI's first ctxLen characters and compares them with the stored lowercased
     * URL, then requires a boundary. "/shop" matches "/shop/cart" and "/Shop", but not
     * "/shopping". The root "/" passes through the endsWith test. With matchFileCase the URI must
     * also match character for character.
     */
    static boolean matchContext(String uri, String ctxUrl, int ctxLen){
        if(uri.length()<ctxLen) return false;
        for(int i=0; i<ctxLen; i++){
            if(Character.toLowerCase(uri.charAt(i))!=
                ctxUrl.charAt(i))
                return false;
        }
        boolean bMatch=uri.length()==ctxLen ||
            uri.charAt(ctxLen)=='/' || ctxUrl.endsWith("/");
        if(bMatch && matchFileCase){
            for(int i=0; i<ctxLen; i++){
                if(uri.charAt(i) != ctxUrl.charAt(i))
                    bMatch=false;
            }
            if(!bMatch && fileCaseException)
                throw new RuntimeException("Upper/lower case mismatch in application-URL in \""+uri+"\"");
        }
        return bMatch;
    }

    /**
     * Names are stored lowercased, so lookup ignores case.
     */
    public static Context lookupContextByName(String name){
        return (Context) ctxByName.get(name.toLowerCase());
    }

    /**
     * Initialising reads the application's parameters and registers the new context in both tables
     * unless an error stops it earlier.
     */
    public static Context addContext(String name){
        Context ctx=new Context();
        ctx.initCtx(name);
        return ctx;
    }

    public static void logError(String s){
        System.out.println(s);
    }

    /**
     * Every configuration problem goes through here, so a single bad setting is enough for
     * checkInititialization to stop startup.
     */
    public static void configError(String s){
        System.err.println(s);
        bConfigError=true;
    }

    public String getUrl(){ return ctxUrl; }

    /**
     * The presets "webfiles" and "jspdir" may be overridden by "application.default.*" parameters,
     * because initCtx processes those after these assignments.
     */
    static Context addDefaultContext(){
        defaultCtx=new Context();
        defaultCtx.ctxName="default";
        defaultCtx.ctxUrl="/";
        defaultCtx.ctxDirName="webfiles";
        defaultCtx.ctxJspDirName="jspdir";
        defaultCtx.initCtx("default");
        return defaultCtx;
    }

    /**
     * Deploys or reloads every .war file in warDir, and returns 0 when warDir is unset or cannot
     * be listed. The application name is the file name minus its last four characters, so
     * "Shop.WAR" becomes "Shop". The count covers new and reloaded applications.
     */
    public static int readWarDir() throws IOException{
        Parameters p=ServerConfig.getServerParameters();
        warDir=p.lookup("warDir");
        if(warDir==null || warDir.equals("")) return 0;
        File f=new File(warDir);
        int nLoaded=0;
        File[] files=f.listFiles();
        if(files==null) return 0;
        for(int i=0; i<files.length; i++){
            f=files[i];
            String name=f.getName();
            if(!name.toLowerCase().endsWith(".war")) continue;
            if(autoDeployWar(f, name.substring(0, name.length()-4)))
                nLoaded++;
        }
        return nLoaded;
    }

    /**
     * Order matters. The class directory is checked before any context can load filters or
     * servlets, and the default context comes first because others derive their JSP directory from
     * it. Named applications skip "default", and WARs come after, so a WAR named like an existing
     * application reloads it. Security roles are set up last, once every context is registered.
     */
    public static Context init(){
        ServerContext.setContextLookup(new ContextLookup());
        Parameters p=ServerConfig.getServerParameters();
        ContextLoader.initialize(ServerConfig.getServerParameters().lookupAll("useSystemLoader"));
        // before the contexts: their filters and servlets may load from it
        String classDirName=p.lookup("server.classDir");
        if(classDirName!=null && !classDirName.equals("")){
            classDir=new File(classDirName);
            if(!classDir.exists()){
                System.out.println(classDir.getAbsolutePath()+": not found");
                classDir=null;
            }else if(!classDir.isDirectory()){
                System.out.println(classDir.getAbsolutePath()+": not a directory");
                classDir=null;
            }
        }

        defaultCtx=addDefaultContext();

        String[] s=p.lookupAll("application.name");
        for(int i=0; s!=null && i<s.length; i++){
            String name=s[i];
            if(name.equalsIgnoreCase("default"))
                continue;
            addContext(name);
        }
        try{
            int n=readWarDir();
            if(n>0)
                System.out.println("Automatic deployment: "+n+" WAR files");
        }catch(Exception ex){
            System.out.println("Error reading WAR directory");
            System.out.println(ex.toString());
        }
        initSecurityRoles();
        return defaultCtx;
    }

    /**
     * Builds a compile class path in this order: the directory application's WEB-INF/classes and
     * lib jars; the jar itself plus the classes and jars of its WAR unpacked under ctxJspDir/_war;
     * the server class directory and its jars; then the system class path. Each element ends with
     * the path separator.
     */
    public String compilationClassPath(){
        String systemClassPath=System.getProperty("java.class.path");
        if(classDir==null && ctxJarFileName==null && ctxDir==null)
            return systemClassPath;
        String pathDelim=System.getProperty("path.separator");
        StringBuffer s=new StringBuffer();

        if(ctxDir!=null){
            s.append(new File(ctxDir, "WEB-INF/classes").getAbsolutePath());
            s.append(pathDelim);
            appendJars(s, new File(ctxDir, "WEB-INF/lib"), pathDelim);
        }

        if(ctxJarFileName!=null && !ctxJarFileName.equals("")){
            s.append(new File(ctxJarFileName).getAbsolutePath());
            s.append(pathDelim);
            File war=new File(ctxJspDir, "_war");
            unpackWarClasses(war);
            s.append(new File(war, "WEB-INF/classes").getAbsolutePath());
            s.append(pathDelim);
            appendJars(s, new File(war, "WEB-INF/lib"), pathDelim);
        }

        if(classDir!=null){
            s.append(classDir.getAbsolutePath());
            s.append(pathDelim);
            appendJars(s, classDir, pathDelim);
        }
        s.append(systemClassPath);
        return s.toString();
    }

    /**
     * Adds every .jar or .zip child, matched ignoring case, each followed by the delimiter; a
     * missing directory adds nothing.
     */
    static void appendJars(StringBuffer s, File dir, String pathDelim){
        File[] children=dir.listFiles();
        if(children!=null){
            for(int i=0; i<children.length; i++){
                String name=children[i].getName().toLowerCase();
                if(!name.endsWith(".jar") &&
                   !name.endsWith(".zip") )
                    continue;
                s.append(children[i].getAbsolutePath());
                s.append(pathDelim);
            }
        }
    }

    // javac reads no classes inside a WAR: its WEB-INF/classes and lib are copied out once
    synchronized void unpackWarClasses(File dir){
        // The flag is set before extraction, so a failed extraction is not retried. The method is
        // synchronized, so only one thread extracts.
        if(warUnpacked) return;
        warUnpacked=true;
        ZipInputStream zi=null;
        try{
            zi=new ZipInputStream(new BufferedInputStream(new FileInputStream(ctxJarFileName)));
            ZipEntry zipEntry;
            while((zipEntry=zi.getNextEntry())!=null){
                String name=zipEntry.getName().toUpperCase();
                // Because && binds tighter than ||, this skips directories as well as any entry
                // outside both WEB-INF/classes/ and WEB-INF/lib/.
                if(zipEntry.isDirectory() || !name.startsWith("WEB-INF/CLASSES/") && !name.startsWith("WEB-INF/LIB/"))
                    continue;
                byte[] data=readZipBytes(zi, zipEntry);
                if(data==null) continue;
                File f=new File(dir, zipEntry.getName());
                f.getParentFile().mkdirs();
                FileOutputStream o=new FileOutputStream(f);
                try{
                    o.write(data);
                }finally{
                    o.close();
                }
            }
        }catch(IOException ex){
            Utils.printStackTrace(ex, System.err);
        }finally{
            if(zi!=null){
                try{ zi.close(); }catch(Exception ez){}
            }
        }
    }

    public static void preload(){
    }

    /**
     * Exits with status 0 after printing, when any configError was recorded during initialization.
     */
    public static void checkInititialization(){
        if(bConfigError){
            System.err.println("Configuration Errors, server startup aborted");
            System.exit(0);
        }
    }

    /**
     * Binds the request's session, if it has one, to this context before dispatching.
     */
    public void setSession(Request req){
        if(req.session!=null){
            req.session.ctx=this;
            req.session.markOld();
        }
    }

    /**
     * Renames the context and sets its URL to "/" without registering it in either table.
     */
    public void setAsJspContext(){
        ctxName="JSP Context";
        ctxUrl="/";
    }

    /**
     * Removes the old context from the global URL table and the name table; virtual host tables
     * are left as they are. It then builds a replacement: a WAR reload keeps the JSP directory,
     * and the default or a named context is rebuilt from parameters. Configs registered with a
     * servletUrl move to the new context with their instance cleared, so they are created again.
     */
    static synchronized void reloadContext(Context ctx, File warFile, String warName){
        Vector tmpVec=new Vector();
        for(int i=0; i<ctxByUrl.length; i+=2){
            Object o=ctxByUrl[i+1];
            if(ctx!=o){
                tmpVec.addElement(ctxByUrl[i]);
                tmpVec.addElement(o);
            }
        }
        ctxByUrl=new Object[tmpVec.size()];
        tmpVec.copyInto(ctxByUrl);
        ctxByName.remove(ctx.ctxName.toLowerCase());
        Context newCtx;
        if(warFile!=null && warName!=null){
            newCtx=new Context();
            newCtx.warTime=warFile.lastModified();
            newCtx.ctxJarFileName=warFile.getAbsolutePath();
            newCtx.ctxJspDirName=ctx.ctxJspDirName;
            if(warName.equalsIgnoreCase("default")){
                newCtx.ctxUrl="/";
                defaultCtx=newCtx;
            }
            else
                newCtx.ctxUrl="/"+warName;
            newCtx.ctxName=warName;
            newCtx.initCtx(warName);
        }else if(ctx.ctxName.equalsIgnoreCase("default")){
            newCtx=addDefaultContext();
            IonSupport.dropInstance();
        }else
            newCtx=addContext(ctx.ctxName);
        for(Iterator i=ctx.configNames.keySet().iterator(); i.hasNext(); ){
            Config origConfig=(Config) ctx.configNames.get(i.next());
            if(origConfig.servletUrl==null) continue;	// from web.xml: the new context has its own
            origConfig.instance=null;
            origConfig.servletCtx=newCtx;
            newCtx.addConfig(origConfig.servletUrl, origConfig, origConfig.servletName);
        }
        if(securityRolesSet) initSecurityRoles();
    }

    /**
     * Chooses the host's table, falling back to the global one for an unknown host. It then tries
     * the JSP debug static root, finds the longest matching context URL and strips it. The root
     * context keeps its leading slash: "/a.html" stays "/a.html", while "/shop/cart" under "/shop"
     * becomes "/cart".
     */
    public static Dispatcher getDispatcher(
        String s, Request req, String hostName) throws 
            ClassFormatError, ClassCastException,
            InstantiationException, ClassNotFoundException,
            IllegalAccessException, ServletException{
        if(evaluationRunExpired && req!=null){
            req.setUtilType(19);
            return UtilServlet.getInstance();
        }

        int ctxIdx=0;
        Context ctx=null;
        Object[] srchArray;
        if(hostName==null || hostName.equals("") || vhosts==null)
            srchArray=ctxByUrl;
        else{
            srchArray=(Object[]) vhosts.get(hostName.toLowerCase());
            if(srchArray==null)
                srchArray=ctxByUrl;
        }

        ctx=defaultCtx;
        if(s.charAt(0)=='/'){
            if(jspDebugStaticRoot!=null && 
                !s.toLowerCase().endsWith(".jsp")){
                File f=new File(jspDebugStaticRoot,
                    s.substring(1));
                if(f.isDirectory()){
                    File f2=new File(f, "index.html");
                    if(!f2.canRead())
                        f2=new File(f, "index.htm");
                    if(f2.canRead())
                        f=f2;
                }
                // A file is served only when its canonical path lies at or under the static root.
                if(f.canRead() && isInsideDir(jspDebugStaticRoot, f)){
                    return new JspDebugFileHandler(f, s);
                }
            }
            for(int i=0; i<srchArray.length; i+=2){
                String servletUrl=(String) srchArray[i];
                int servletLen=servletUrl.length();
                if(matchContext(s, servletUrl, servletLen)){
                    ctxIdx=servletLen;
                    ctx=(Context) srchArray[i+1];
                    break;
                }
            }
        }

        if(ctxIdx>0 && s.charAt(ctxIdx-1)=='/')
            return ctx.getContextDispatcher(s.substring(ctxIdx-1), req, null);

        return ctx.getContextDispatcher(s.substring(ctxIdx), req, null);
    }

    /**
     * Appending the separator keeps "/root2/x" from counting as inside "/root". A path that cannot
     * be made canonical counts as outside.
     */
    private static boolean isInsideDir(File base, File f){
        try{
            String basePath=base.getCanonicalPath();
            String path=f.getCanonicalPath();
            if(path.equals(basePath)) return true;
            if(!basePath.endsWith(File.separator)) basePath+=File.separator;
            return path.startsWith(basePath);
        }catch(IOException ex){
            return false;
        }
    }

    /**
     * Matches only against the global table and strips the matched URL from the buffer in place.
     * Under "/shop", "/shop/a.jsp" becomes "/a.jsp", while under the root "/" it becomes "a.jsp".
     * The default context is returned when nothing matches.
     */
    public static Context lookupContext(StringBuffer s)
        {

        int ctxIdx=0;
        Context ctx=defaultCtx;
        if(s.charAt(0)=='/'){
            for(int i=0; i<ctxByUrl.length; i+=2){
                String servletUrl=(String) ctxByUrl[i];
                int servletLen=servletUrl.length();
                if(matchContext(s.toString(), servletUrl, servletLen)){
                    ctxIdx=servletLen;
                    ctx=(Context) ctxByUrl[i+1];
                    break;
                }
            }
        }

        // strip the context URL from the buffer
        if(ctxIdx>0){
            int k=0;
            for(int i=ctxIdx; i<s.length(); i++){
                s.setCharAt(k, s.charAt(i));
                k++;
            }
            s.setLength(k);
        }
        return ctx;
    }

    /**
     * Takes pairs of page path and class. The matching context receives the path with its context
     * URL removed, and addPrecompiledJspClass adds back a missing leading slash.
     */
    public static void debugLoad(Object[] refArray){
        for(int i=0; i<refArray.length-1; i+=2){
            String name=(String) refArray[i];
            Class aClass=(Class) refArray[i+1];
            StringBuffer s=new StringBuffer(name);
            Context ctx=lookupContext(s);
            try{
                ctx.addPrecompiledJspClass(s.toString(), aClass);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    void addPrecompiledJspClass(String name, Class aClass){
        if(precompiledJsps==null)
            precompiledJsps=new Hashtable();
        if(!name.startsWith("/")) name="/"+name;
        precompiledJsps.put(name.toLowerCase(), aClass);
    }

    /**
     * Takes the roles from the first constraint, newest first, whose patterns match the URI and
     * whose method list, if any, includes the request method; with no match the request is
     * allowed. Form login admits the login page, the error page, j_security_check and sessions
     * that hold a user. Basic splits the decoded credentials at the first colon: "user1:pw:x"
     * gives password "pw:x", and a colon at index 0 rejects an empty user.
     */
    boolean requestIsAuthorized(String uri, Request request){
        Vector roles=null;
        uri=uri.trim();
        ConfigMatch auth=authConfig;
        while(auth!=null){
            roles=(Vector) auth.match(uri, false);
            if(roles==null){
                auth=auth.link;
                continue;
            }
            if(auth.methods!=null){
                boolean h=false;
                for(int j=0; j<auth.methods.size(); j++){
                    if(request.getMethod().equalsIgnoreCase((String) auth.methods.elementAt(j))){
                        h=true;
                        break;
                    }
                }
                if(!h){
                    roles=null;
                    auth=auth.link;
                    continue;
                }
            }
            break;
        }
        if(roles==null)
            return true;

        // A constraint with a transport guarantee rejects requests that are not secure, before
        // credentials are looked at.
        if(auth.needsSecure && !request.isSecure())
            return false;

        if(authMethod!=null && authMethod.equalsIgnoreCase("form")){
            if(uri.equalsIgnoreCase("/j_security_check"))
                return true;
            if(formLoginPage!=null && formLoginPage.equalsIgnoreCase(uri))
                return true;
            if(formErrorPage!=null && formErrorPage.equalsIgnoreCase(uri))
                return true;
            Session s=(Session) request.getSession(false);
            if(s==null) return false;
            // For form login this attribute is set only by formSecurityCheck, after it has already
            // checked the user's roles.
            String user=(String) s.getAttribute("obvetor.form.authorization");
            if(user==null) return false;
            request.authType="FORM";
            request.remoteUser=user;
            request.pwd=s.pwd;
            RequestParams p=s.prevReq;
            // Replays the parameters saved before the login redirect once, then clears them.
            if(p!=null){
                p.restore(request);
                s.prevReq=null;
            }
            return true;
        }

        String authString=request.getHeader("Authorization");

        if(authString==null || authString.equals(""))
            return false;

        int basicStart=authString.indexOf("Basic");
        if(basicStart==-1) return false;

        try{
            authString=new String(authDecoder.decode(
                authString.substring(basicStart+5).trim()));
            int colon=authString.indexOf(':');
            if(colon<=0)
                return false;
            String user=authString.substring(0, colon);
            String pwd=authString.substring(colon+1);
            if(!authcheck.authorize(ctxName, user, pwd, request))
                return false;
            // The user needs only one of the constraint's roles; an empty role list admits nobody
            // through Basic.
            for(int i=0; i<roles.size(); i++){
                String role=(String) roles.elementAt(i);
                if(authcheck.isUserInRole(ctxName, user, role)){
                    request.authType="BASIC";
                    request.remoteUser=user;
                    request.pwd=pwd;
                    return true;
                }
            }
        }catch(IllegalArgumentException e){
            return false;
        }
        return false;
    }

    /**
     * Turns off reuse of a file handler and marks the request as not cacheable; login and error
     * pages go through this.
     */
    Dispatcher getContextDispatcherNocache(
        String s, Request req, String servletPath) throws 
            ClassFormatError, ClassCastException,
            InstantiationException, ClassNotFoundException,
            IllegalAccessException, ServletException{
        Dispatcher d=getContextDispatcher(s, req, servletPath);
        if(d instanceof FileHandler){
            ((FileHandler) d).setReusable(false);
        }
        req.setNocache(true);
        return d;
    }

    /**
     * Without a complete form configuration the request goes to the utility servlet with type 1.
     * Otherwise the original request, its URI and the roles that guard it are saved in the session
     * for formSecurityCheck and the replay, and the login page is served.
     */
    Dispatcher authDispatcher(String uri, Request req) throws 
            ClassFormatError, ClassCastException,
            InstantiationException, ClassNotFoundException,
            IllegalAccessException, ServletException{
        if(authMethod==null || !authMethod.equalsIgnoreCase("form") ||
            formLoginPage==null || formErrorPage==null){
            req.setUtilType(1);
            return UtilServlet.getInstance();
        }

        // save the current request for replay after login
        Session s=(Session) req.getSession(true);
        s.prevReq=new RequestParams(req);

        // save old URI
        s.prevReq.uri=uri;
        s.prevReq.authRoles=(Vector) authConfig.match(uri);
        s.saveSession();
        return getContextDispatcherNocache(formLoginPage, req, null);
    }

    /**
     * A null request means an internal dispatch. A GET request is built on the current thread's
     * request stream, shares its session and takes the given servlet path or the current URI. The
     * result is wrapped in a DispatcherThunk carrying that request; a current request must exist
     * on the thread.
     */
    public Dispatcher getContextDispatcher(
        String s, Request req, String servletPath) throws 
            ClassFormatError, ClassCastException,
            InstantiationException, ClassNotFoundException,
            IllegalAccessException, ServletException{

        if(req==null){
            Request req2=CommData.getCurrentRequest();
            if(isJspDebug)
                req=new JspDebugRequest("GET", req2.stream);
            else
                req=new HttpRequest("GET", req2.stream);
            Session session=req2.getSessionInternal();
            if(session!=null)
                req.setSession(session);
            if(servletPath==null)
                req.servletPath=CommData.getCurrentUri();
            else
                req.servletPath=servletPath;
            return new DispatcherThunk(getContextInternalDispatcher(s, req), req);
        }
        return getContextInternalDispatcher(s, req);
    }

    /**
     * Decodes '+' to a space and "%XY" to one character; other characters pass through. Example:
     * "a+b%41" becomes "a bA". An escape without two following characters, or with a non-hex
     * digit, is kept literally, so "x%2" stays "x%2".
     */
    public static void decodeUri(StringBuffer s, String path, int pathLen){
        int spos=0;
        char ch;
        int high, low;
        while(spos<pathLen){
            ch=path.charAt(spos++);
            if(ch=='+')
                ch=' ';
            else if(ch=='%' && spos<pathLen-1){
                high=Character.digit(path.charAt(spos), 16);
                low=Character.digit(path.charAt(spos+1), 16);
                if(high!=-1 && low!=-1){
                    ch=(char) (high*16+low);
                    spos+=2;
                }
            }
            s.append(ch);
        }
    }

    /**
     * Builds one character per mapping for the URI, then 's', then one per mapping for the servlet
     * name, where 1 means the mapping matches. With three mappings where only the first matches
     * the URI and only the second the name, the result is "100s010". It returns null when nothing
     * matches.
     */
    String getFilterMatchString(String uri, String name){
        StringBuffer s=new StringBuffer();
        boolean foundMatch=false;
        FilterMapping m;
        if(uri!=null){
            for(m=filterMapping; m!=null; m=m.link){
                if(m.match(uri, null)){
                    foundMatch=true;
                    s.append('1');
                }else
                    s.append('0');
            }
        }
        s.append('s');
        if(name !=null){
            for(m=filterMapping; m!=null; m=m.link){
                if(m.match(null, name)){
                    foundMatch=true;
                    s.append('1');
                }else
                    s.append('0');
            }
        }
        if(!foundMatch) return null;
        return s.toString();
    }

    /**
     * Turns a match string into a linked chain, with URI-matched filters before name-matched ones.
     * 's' resets the mapping pointer to the head for the second section. Chains are cached by
     * string, so paths with the same pattern share one chain object.
     */
    FilterChainBase getFilterList(String m){
        if(m==null) return noFilter;
        FilterChainBase retFilter=(FilterChainBase) filterChainCache.get(m);
        if(retFilter!=null)
            return retFilter;
        FilterChainBase first=null;
        FilterChainBase last=null;
        FilterChainBase newFilter;

        FilterMapping filterMap=filterMapping;
        for(int idx=0; idx<m.length(); idx++){
            char c=m.charAt(idx);
            if(c=='s'){
                filterMap=filterMapping;
            }else{
                if(c=='1'){
                    newFilter=new FilterChainBase();
                    newFilter.filter=filterMap.filter;
                    newFilter.link=null;
                    if(last==null) first=newFilter;
                    else last.link=newFilter;
                    last=newFilter;
                }
                filterMap=filterMap.link;
            }
        }
        if(first==null) first=noFilter;
        filterChainCache.putWithCheck(m, first);
        return first;
    }

    /**
     * Caches the chain per lowercased path, including the noFilter marker, so an unfiltered path
     * is computed once. A non-empty chain is wrapped around the handler with FilterExec.
     */
    Dispatcher checkFilters(String path, String servletName, Dispatcher handler){
        if(filterMapping==null) return handler;

        path=path.toLowerCase();
        FilterChainBase f=(FilterChainBase) filterCache.get(path);
        if(f==noFilter) return handler;
        if(f==null){
            String m=getFilterMatchString(path, servletName);
            f=getFilterList(m);
            filterCache.putWithCheck(path, f);
        }
        if(f==null || f==noFilter) return handler;
        return new FilterExec(f, handler);
    }

    /**
     * Resolves a context-relative path to a dispatcher. It decodes the path, splits off the query,
     * refuses WEB-INF and META-INF, then handles directories and welcome files. From the full path
     * upward it tries a servlet mapping, then a readable file (JSP-like or static), and finally
     * the built-in utility URLs.
     */
    public Dispatcher getContextInternalDispatcher(String s, Request req) throws 
            ClassFormatError, ClassCastException,
            InstantiationException, ClassNotFoundException,
            IllegalAccessException, ServletException{

        StringBuffer pathStringBuffer=CommData.getStringBuffer();
        // Resolves a relative s against the directory of the servlet path: "/docs/a.jsp" with
        // "b.jsp" gives "/docs/b.jsp". If the servlet path has no slash after index 0, character 0
        // becomes '/', so "x" with "b.jsp" gives "/b.jsp".
        if(!s.startsWith("/")){
            pathStringBuffer.append(req.getServletPath());
            int loc;
            for(loc=pathStringBuffer.length()-1; loc>0 &&
                pathStringBuffer.charAt(loc)!='/'; loc--);
            if(loc==0) pathStringBuffer.setCharAt(loc, '/');
            pathStringBuffer.setLength(loc+1);
            pathStringBuffer.append(s);
            s=pathStringBuffer.toString();
        }
        String query=null;
        int pos=s.indexOf('?');

        pathStringBuffer.setLength(0);
        // The query starts after the first '?'. Failing that, after the first '&' past index 0:
        // "/a.jsp&x=1" gives path "/a.jsp" and query "x=1". Only the path is decoded.
        if(pos<0){
            int pos2=s.indexOf('&');
            if(pos2>0) pos=pos2;
        }

        if(pos>0){
            query=s.substring(pos+1);
            decodeUri(pathStringBuffer, s, pos);
        }else
            decodeUri(pathStringBuffer, s, s.length());
        String path=pathStringBuffer.toString();

        req.setQueryString(query);
        int pathLen=path.length();

        String lowerPath;
        String revisedPath=path;

        if(!revisedPath.startsWith("/")) revisedPath="/"+revisedPath;

        // The context and session are bound before any lookup, so handlers and auth checks see
        // this context.
        req.setContext(this);

        setSession(req);

        lowerPath=revisedPath.toLowerCase();
        // WEB-INF and META-INF are refused before any lookup, whatever servlet mapping or file
        // exists there.
        if(lowerPath.startsWith("/web-inf/") ||
            revisedPath.toUpperCase().startsWith("/META-INF/"))
            return CommData.getNotFoundHandler(path);

        Config config;

        // A directory requested without its trailing slash goes to the utility servlet with type
        // 11.
        if(!revisedPath.endsWith("/") &&
            fileExistsDirectory(revisedPath)){
            req.setUtilType(11);
            return UtilServlet.getInstance();
        }

        // A path ending in '/' tries each welcome file in turn: "/docs/" tries "/docs/index.html",
        // "/docs/index.htm" and "/docs/index.jsp". A client that accepts "vnd.wap" but neither
        // text/html nor text/plain gets the wml/wsp list, unless the application declared its own
        // list. With no readable candidate the result is not found.
        if(revisedPath.endsWith("/")){
            Vector welcome=welcomeFiles;
            String s2=req.getHeader("ACCEPT");
            if(s2!=null){
                s2=s2.toLowerCase();
                if(s2.indexOf("vnd.wap")!=-1
                    && s2.indexOf("text/html")==-1
                    && s2.indexOf("text/plain")==-1)
                    welcome=welcomeFiles==defaultWelcomeFiles ? wapWelcomeFiles : welcomeFiles;
            }
            String endsWithSlash=revisedPath;
            boolean welcomeFound=false;
            for(int i=0; i<welcome.size(); i++){
                revisedPath=endsWithSlash+((String) welcome.elementAt(i));
                if(fileExistsReadable(revisedPath)){
                    welcomeFound=true;
                    break;
                }
            }
            if(!welcomeFound){
                return CommData.getNotFoundHandler(path);
            }
        }

        String childPath;

        // Tries the whole path and then each shorter prefix ending before a '/':
        // "/servlet/foo/bar" tries itself, "/servlet/foo" and "/servlet". The part cut off becomes
        // the path info.
        int slashLoc;
        slashLoc=pathLen;
        while(slashLoc>0){
            config=getConfig(revisedPath);
            if(config!=null){
                if(authConfig!=null && !requestIsAuthorized(revisedPath, req))
                    return authDispatcher(revisedPath, req);
                childPath=null;
                if(slashLoc<path.length()){
                    childPath=path.substring(slashLoc);
                }
                String servletPath=revisedPath;
                int patLen=configList.pathMatchLength(revisedPath);
                if(patLen>0){
                    childPath=revisedPath.substring(patLen);
                    servletPath=revisedPath.substring(0, patLen);
                }
                Servlet s2=getServletInstance(config, path, req, true);
                req.setPath(ctxUrl, servletPath, childPath);
                return checkFilters(revisedPath, s2.cfg.servletName, s2);
            }
            // Paths with these sequences, or ending in a backslash, are answered as not found
            // before the file system is consulted.
            if(revisedPath.indexOf("...")!=-1)
                return CommData.getNotFoundHandler(path);
            if(revisedPath.indexOf("//")!=-1)
                return CommData.getNotFoundHandler(path);
            if(revisedPath.indexOf("::$")!=-1)
                return CommData.getNotFoundHandler(path);
            if(revisedPath.endsWith("\\"))
                return CommData.getNotFoundHandler(path);

            if(fileExistsReadable(revisedPath)){
                // Only names containing ".." go through the canonical-path check in
                // insecureReference, and only once the file is known to exist.
                if(revisedPath.indexOf("..")!=-1 && insecureReference(revisedPath))
                    return CommData.getNotFoundHandler(path);
                if(authConfig!=null && !requestIsAuthorized(revisedPath, req))
                    return authDispatcher(revisedPath, req);
                revisedPath=revisedPath.trim();
                char upperCaseSuffixChar;
                // Matches a four-character ".?SP" suffix ignoring case. J, W and X select the JSP
                // handler with content type text/html, text/vnd.wap.wml or text/xml: "/menu.WSP"
                // is sent as WML. dotPos>3 requires at least five characters, which includes the
                // leading slash.
                int dotPos=revisedPath.length()-1;
                if(dotPos>3 && Character.toUpperCase(
                    revisedPath.charAt(dotPos))=='P'
                    && Character.toUpperCase(revisedPath.charAt(dotPos-1))=='S'
                    && revisedPath.charAt(dotPos-3)=='.'){
                    upperCaseSuffixChar=
                    Character.toUpperCase(revisedPath.charAt(dotPos-2));
                    if(upperCaseSuffixChar=='J'
                        || upperCaseSuffixChar=='W'
                        || upperCaseSuffixChar=='X'){
                        childPath=null;
                        if(slashLoc<path.length()){
                            childPath=path.substring(slashLoc);
                        }
                        req.setPath(ctxUrl, revisedPath, childPath);
                        if(upperCaseSuffixChar=='W')
                            req.stream.getHeaders().set("Content-type", "text/vnd.wap.wml");
                        else if(upperCaseSuffixChar=='X')
                            req.stream.getHeaders().set("Content-type", "text/xml");
                        else
                            req.stream.getHeaders().set("Content-type", "text/html");
                        return checkFilters(revisedPath, null, jspHandler.getHandler(this, 
                            revisedPath, path, req, req.getQueryString()));
                    }
                }
                return checkFilters(revisedPath, null, CommData.getFileHandler(this, 
                    revisedPath, req));
            }
            // Moves to the previous '/'. Reaching the leading slash at index 0 ends the loop.
            slashLoc=path.lastIndexOf('/', slashLoc-1);
            if(slashLoc>0)
                revisedPath=path.substring(0, slashLoc);
            if(!revisedPath.startsWith("/"))
                revisedPath="/"+revisedPath;
        }
        // Nothing matched at any level. The built-in URLs are recognised by suffix in any
        // directory, while the reload URL must equal the whole path; a reload answers with the
        // utility servlet type 13.
        lowerPath=path.toLowerCase();
        // check for built-in utility URLs
        if(lowerPath.endsWith("/j_security_check"))
            return formSecurityCheck(req);
        if(lowerPath.endsWith("/_blazix_error_header.jsp")){
            req.setUtilType(4);
            return UtilServlet.getInstance();
        }
        if(lowerPath.endsWith("/_jspdebug_error_header.jsp")){
            req.setUtilType(14);
            return UtilServlet.getInstance();
        }
        if(lowerPath.endsWith("/_blazix_obvetor_server_ident.jsp")){
            req.setUtilType(7);
            return UtilServlet.getInstance();
        }
        if(lowerPath.equalsIgnoreCase(reloadUrl)){
            reloadContext(this, null, null);
            req.setUtilType(13);
            return UtilServlet.getInstance();
        }
        return CommData.getNotFoundHandler(path);
    }

    /**
     * Walks from the exception's class up its superclasses and uses the first one that has an
     * error page, stopping at Throwable. Example: FileNotFoundException, then IOException, then
     * Exception, then Throwable. With no page the utility servlet type 5 answers.
     */
    public Dispatcher getExceptionHandler(Request request, Throwable ex)
        throws ClassFormatError, ClassCastException,
            InstantiationException, ClassNotFoundException,
            IllegalAccessException, ServletException{
        if(errorPages==null){
            request.setUtilType(5);
            return UtilServlet.getInstance();
        }
        Class searchClass=ex.getClass();
        String errorLoc=null;
        while(true){
            errorLoc=(String) errorPages.get(searchClass);
            if(errorLoc!=null){
                return getContextDispatcherNocache(errorLoc, request, null);
            }
            if(searchClass.equals(
                throwableClass==null ?
                (throwableClass=classForName("java.lang.Throwable")) :
                throwableClass) ||
                searchClass.equals(
                classClass==null ?
                (classClass=classForName("java.lang.Class")) :
                classClass))
                break;
            searchClass=searchClass.getSuperclass();
        }
        request.setUtilType(5);
        return UtilServlet.getInstance();
    }

    /**
     * Returns null when the code has no page, leaving the response to the caller.
     */
    public Dispatcher getErrorHandler(Request req, int errCode)
        throws ClassFormatError, ClassCastException,
            InstantiationException, ClassNotFoundException,
            IllegalAccessException, ServletException{
        if(errorPages==null) return null;
        String loc=(String) errorPages.get(new Integer(errCode));
        if(loc!=null)
            return getContextDispatcherNocache(loc, req, null);
        return null;
    }

    boolean isUserInRole(String user, String role){
        // With no authenticator, every user counts as being in every role.
        if(authcheck==null) return true;
        return authcheck.isUserInRole(ctxName, user, role);
    }

    /**
     * Maps the role through security-role-ref first: with "mgr" linked to "manager", asking for
     * "MGR" checks "manager". Unmapped roles are checked as given.
     */
    boolean isUserInMappedRole(String user, String role){
        if(authcheck==null) return true;
        if(rolesMap==null)
            return authcheck.isUserInRole(ctxName, user, role);
        else
            return authcheck.isUserInRole(ctxName, user, 
                rolesMap.get(role.toLowerCase())!=null ? (String) rolesMap.get(role.toLowerCase()) : role);
    }

    /**
     * Needs j_username and j_password. The user must authenticate and hold one of the roles that
     * authDispatcher saved with the original request, so a login without a saved request fails. On
     * success the user and password go into the session for requestIsAuthorized; the utility
     * servlet answers with type 2, or type 3 on failure.
     */
    public Dispatcher formSecurityCheck(Request request)
        throws ClassFormatError, ClassCastException,
            InstantiationException, ClassNotFoundException,
            IllegalAccessException, ServletException{
        String user=request.getParameter("j_username");
        String pwd=request.getParameter("j_password");
        boolean found=false;
        if(user==null || pwd==null
            || !authcheck.authorize(ctxName, user, pwd, request ))
            found=false;
        else{
            Session s=(Session) request.getSession(true);
            RequestParams p=s.prevReq;
            if(p!=null){
                for(int i=0; i<p.authRoles.size(); i++){
                    String role=(String) p.authRoles.elementAt(i);
                    if(authcheck.isUserInRole(ctxName, user, role)){
                        found=true;
                        break;
                    }
                }
            }
            if(found){
                s.setAttribute("obvetor.form.authorization", user);
                s.pwd=pwd;
                s.saveSession();
                request.setUtilType(2);
                return UtilServlet.getInstance();
            }
        }
        request.setUtilType(3);
        return UtilServlet.getInstance();
    }

    public JspRequestHandler getJspRequestHandler(){
        return jspHandler;
    }

    /**
     * Checks cached bytes first. A jar entry is read and cached through cacheData, giving -1 when
     * the entry is missing. A directory file reports File.length cast to int, which java.io.File
     * gives as 0 for a missing file.
     */
    public int getFileLength(String filename){
        if(!filename.startsWith("/")) filename="/"+filename;
        if(dataCache!=null){
            byte[] bytes=(byte[]) dataCache.get(filename.toLowerCase());
            if(bytes!=null)
                return bytes.length;
        }
        if(ctxJarFileName!=null){
            byte[] bytes=cacheData(filename);
            if(bytes==null) return -1;
            return bytes.length;
        }else{
            File f=getFileObject(filename, true);
            return (int) f.length();
        }
    }

    /**
     * Synchronized so that concurrent misses do not race on creating dataCache; bytes read on a
     * miss are kept under the lowercased key.
     */
    synchronized byte[] cacheData(String filename){
        if(!filename.startsWith("/")) filename="/"+filename;
        byte bytes[]=null;
        if(dataCache==null)
            dataCache=new Hashtable();
        else{
            bytes=(byte[]) dataCache.get(filename.toLowerCase());
            if(bytes!=null)
                return bytes;
        }

        bytes=readFileBytes(filename);
        dataCache.put(filename.toLowerCase(), bytes);
        return bytes;
    }

    /**
     * A jar entry reports its ZipEntry time, or -1 when missing. A directory file reports
     * File.lastModified, which is 0 for a missing file.
     */
    public long getLastModified(String filename){
        if(!filename.startsWith("/")) filename="/"+filename;
        if(ctxJarFileName!=null){
            ZipEntry zipEntry=(ZipEntry) ctxHash.get(filename.toLowerCase());
            if(zipEntry==null) return -1;
            return zipEntry.getTime();
        }else{
            File f=getFileObject(filename, true);
            return f.lastModified();
        }
    }

    /**
     * Returns the last path segment of the entry name as stored in the jar, "Unknown" when the
     * entry is not in it, and otherwise the File name.
     */
    public String getFileName(String filename){
        if(ctxJarFileName!=null){
            if(!filename.startsWith("/")) filename="/"+filename;
            ZipEntry zipEntry=(ZipEntry) ctxHash.get(filename.toLowerCase());
            if(zipEntry==null) return "Unknown";
            return zipEntry.getName().substring(zipEntry.getName().lastIndexOf('/')+1);
        }else{
            File f=getFileObject(filename, true);
            return f.getName();
        }
    }

    /**
     * Adds a leading slash, converts to backslashes on DOS-style systems, and resolves against
     * ctxDir. Only calls with check=true store the File, which later calls then reuse under the
     * same converted name.
     */
    public File getFileObject(String filename, boolean check){
        if(!filename.startsWith("/")) filename="/"+filename;
        if(dosSys) filename=filename.replace('/', '\\');
        File f=(File) fileObjects.get(filename);
        if(f!=null) return f;
        if(check)
            fileObjects.put(filename, f=new File(ctxDir, filename));
        else
            f=new File(ctxDir, filename);
        return f;
    }

    /**
     * For a jar, presence in ctxHash is enough. For a directory the file must exist, be readable
     * and not be a directory. With matchFileCase, the end of the canonical path must equal the
     * requested name exactly, with separators normalised on Windows: "/Index.html" fails when the
     * file is "index.html".
     */
    public boolean fileExistsReadable(String filename){
        if(!filename.startsWith("/")) filename="/"+filename;
        if(ctxJarFileName!=null)
            return ctxHash.get(filename.toLowerCase())!=null;
        else{
            // a page whose class JspDebug's output registered is served without its source
            if(precompiledJsps!=null && precompiledJsps.get(filename.toLowerCase())!=null) return true;
            File f=getFileObject(filename, true);
            boolean ret=f.exists() && f.canRead() && !f.isDirectory();
            if(ret && matchFileCase){
                String absPath;
                try{
                    absPath=f.getCanonicalPath();
                }catch(Exception ex){
                    return ret;
                }
                if(absPath.length()>=filename.length()){
                    String s2=absPath.substring(absPath.length()-
                        filename.length());
                    if(File.separator.equals("\\")){
                        if(!s2.replace('\\', '/')
                            .equals(filename.replace('\\', '/')))
                            ret=false;
                    }else if(!s2.equals(filename))
                        ret=false;
                    if(!ret && fileCaseException)
                        throw new RuntimeException("Upper/lower case mismatch in file path \""+filename+"\"");
                }
            }
            return ret;
        }
    }

    /**
     * For a jar, only directories recorded by preloadCtx in ctxDirlist count, compared ignoring
     * case; without that pass the answer is false.
     */
    public boolean fileExistsDirectory(String filename){
        if(!filename.startsWith("/")) filename="/"+filename;
        if(ctxJarFileName!=null){

            if(ctxDirlist==null)
                return false;
            for(int i=0; i<ctxDirlist.size(); i++){
                if(filename.equalsIgnoreCase((String) ctxDirlist.elementAt(i)))
                    return true;
            }
            return false;
        }else{
            File f=getFileObject(filename, true);
            return f.exists() && f.canRead() && f.isDirectory();
        }
    }

    // check the filename to see if it can reference WEB-INF
    public boolean insecureReference(String filename){
        // Any name containing "web-inf", in any case, counts as such a reference; for a jar so
        // does "meta-inf". For a directory, the lowercased canonical path must start with the
        // canonical ctxDir plus a separator. A canonicalization error yields false.
        if(filename.toLowerCase().indexOf("web-inf")!=-1)
            return true;
        if(ctxJarFileName!=null){
            if(filename.toLowerCase().indexOf("meta-inf")!=-1)
                return true;
        }else{
            try{
                String returnedAbsPath=getFileObject(filename, true)
                    .getCanonicalPath().toLowerCase();
                String actualAbsPath=ctxDir.getCanonicalPath().toLowerCase();
                if(!actualAbsPath.endsWith(File.separator)) actualAbsPath+=File.separator;
                if(!returnedAbsPath.startsWith(actualAbsPath))
                    return true;
            }catch(Exception ex){
                return false;
            }
        }
        return false;
    }

    /**
     * For jar applications the name is returned unchanged; otherwise the canonical path is
     * returned, falling back to the absolute path.
     */
    public String getAbsPath(String filename){
        if(ctxJarFileName!=null)
            return filename;
        File f=getFileObject(filename, true);
        try{ 
            return f.getCanonicalPath();
        }catch(IOException ex){
            return f.getAbsolutePath();
        }
    }

    public File getJspDir(){
        return ctxJspDir;
    }

    /**
     * Any difference from the recorded time counts as modified, including a file that has since
     * disappeared (-1 or 0).
     */
    public boolean checkFileModified(String filename, long prevModTime){
        return getLastModified(filename)!=prevModTime;
    }

    /**
     * Reopens the jar and scans to the entry with exactly the same name, then reads it; every call
     * costs a linear scan. Any failure yields null.
     */
    byte[] readZipBytes(ZipEntry zipEntry){
        if(zipEntry==null) return null;
        InputStream i=null;
        ZipInputStream zi=null;
        try{
            String name=null;
            i=new BufferedInputStream(new FileInputStream(ctxJarFileName));
            zi=new ZipInputStream(i);
            name=zipEntry.getName();
            ZipEntry zipEntry2;
            try{
                do{
                    zipEntry2=zi.getNextEntry();
                }while(zipEntry2!=null && !zipEntry2.getName().equals(name));
            }catch(Exception ex){
                zipEntry2=null;
            }
            if(zipEntry2==null){
                return null;
            }
            return readZipBytes(zi, zipEntry2);
        }catch(Exception ex){
        }finally{
            if(zi!=null){
                try{ zi.close(); }catch(Exception wx){}
            }
            if(i!=null){
                try{ i.close(); }catch(Exception ez){}
            }
        }
        return null;
    }

    /**
     * With a known size it allocates that size and reads until the buffer is full, returning null
     * on a premature end; a zero-size entry gives an empty array. Size -1 means unknown, and the
     * bytes are then copied one at a time.
     */
    byte[] readZipBytes(ZipInputStream zi, ZipEntry zipEntry){
        if(zipEntry==null) return null;
        byte[] b;

        try{
            int offset=0;
            int len=(int) zipEntry.getSize();
            if(len==-1){
                // size unknown: read byte by byte
                ByteArrayOutputStream o=CommData.getByteArrayOutputStream();
                int c;
                while((c=zi.read())!=-1)
                    o.write(c);
                return o.toByteArray();
            }
            b=new byte[len];

            while((len>0)){
                int nRead=zi.read(b, offset, len);
                if(nRead<=0)
                    return null;
                offset+=nRead;
                len-=nRead;
            }
        }catch(Exception ex){
            return null;
        }
        return b;
    }

    /**
     * Missing entries or files, and read exceptions, yield null rather than throwing.
     */
    public byte[] readFileBytes(String s){
        if(ctxJarFileName!=null){
            if(!s.startsWith("/")) s="/"+s;
            ZipEntry zipEntry=(ZipEntry) ctxHash.get(s.toLowerCase());
            if(zipEntry==null) return null;
            return readZipBytes(zipEntry);
        }else{
            try{
                File f=getFileObject(s, true);
                if(!f.exists() || !f.canRead())
                    return null;
                return readFileBytes(f);
            }catch(Exception ex){
            }
        }
        return null;
    }

    /**
     * Returns cached bytes only; it never reads the jar or the disk.
     */
    public byte[] getCachedData(String filename){
        byte[] data;
        if(dataCache==null) return null;
        if(!filename.startsWith("/")) filename="/"+filename;
        data=(byte[]) dataCache.get(filename.toLowerCase());
        return data;
    }

    /**
     * Requires a prefix starting with '/'. Candidates come from the cached keys, otherwise from a
     * scan of the jar's entry names, otherwise from the top-level names in ctxDir, and are
     * lowercased before comparison with the prefix as given. With no match it returns null rather
     * than an empty set.
     */
    public Set getResourcePaths(String prefix){
        if(prefix==null || !prefix.startsWith("/"))
            return null;
        Vector v=new Vector();
        if(dataCache!=null){
            for(Iterator i=dataCache.keySet().iterator(); i.hasNext(); ){
                String s=(String) i.next();
                if(s.toLowerCase().startsWith(prefix))
                    v.addElement(s);
            }
        }else if(ctxJarFileName!=null){
            ZipEntry zipEntry;
        InputStream i=null;
        ZipInputStream zi=null;
        try{
            i=new BufferedInputStream(new FileInputStream(ctxJarFileName));
            zi=new ZipInputStream(i);
            while((zipEntry=zi.getNextEntry())!=null ){
                String entryName=zipEntry.getName();
                if(!entryName.startsWith("/")) entryName="/"+entryName;
                if(entryName.toLowerCase().startsWith(prefix))
                    v.addElement(entryName);
            }
        }catch(Exception ex){
        }finally{
            if(zi!=null){
                try{ zi.close(); }catch(Exception wx){}
            }
            if(i!=null){
                try{ i.close(); }catch(Exception ez){}
            }
        }
        }else{
            try{
                String[] files= ctxDir.list();
                int pLen=prefix.length();
                for(int i=0; i<files.length; i++){
                    String s="/"+files[i];
                    String dScr=s.toLowerCase().substring(0, s.length()>pLen ? 
                        pLen : s.length());
                    if(dScr.equals(prefix))
                        v.addElement(s);
                }
            }catch(Exception ex){
            }
        }
        if(v.size()==0)
            return null;
        return new VectorSet(v);
    }

    /**
     * For a jar it serves cached bytes first, then scans for an entry whose name, with or without
     * a leading slash, equals the path ignoring case, and holds the entry in memory. For a
     * directory it opens the file. Any failure yields null.
     */
    public InputStream getFileInputStream(String path) throws IOException{
        if(!path.startsWith("/")) path="/"+path;
        if(ctxJarFileName!=null){
            if(dataCache!=null){
                byte[] data=(byte[]) dataCache.get(path.toLowerCase());
                if(data!=null)
                    return new ByteArrayInputStream(data);
            }
            InputStream i=null;
            ZipInputStream zi=null;
            try{
                i=new BufferedInputStream(new FileInputStream(ctxJarFileName));
                ZipEntry zipEntry;
                zi=new ZipInputStream(i);
                while((zipEntry=zi.getNextEntry())!=null){
                    if(!zipEntry.getName().equalsIgnoreCase(path) && !("/"+zipEntry.getName()).equalsIgnoreCase(path)) continue;
                    byte[] b=readZipBytes(zi, zipEntry);
                    if(b==null) return null;
                    return new ByteArrayInputStream(b);
                }
            }catch(Exception ex){
                return null;
            }finally{
                if(zi!=null){
                    try{ zi.close(); }catch(Exception ez){}
                }
                if(i!=null){
                    try{ i.close(); }catch(Exception ez){}
                }
            }
        }else{
            if(System.getProperty("file.separator").equals("\\"))
                path=path.replace('/', '\\');
            try{
                return new FileInputStream(new File(ctxDir, path));
            }catch(Exception ex){
            }
        }
        return null;
    }

    /**
     * The debug loader takes precedence whenever it exists, matching how classes were defined
     * during preloading.
     */
    public Class loadClass(String name) throws ClassNotFoundException{
        if(debugLoader!=null)
            return debugLoader.loadClass(name);
        return loader.loadClass(name);
    }

    /**
     * Turns "com.x.A" into "com/x/A.class". A directory application tries /WEB-INF/ and then
     * /WEB-INF/classes/. A jar application checks the lowercased cache keys for both, then the
     * nested jars by exact name.
     */
    public byte[] loadClassData(String name){
        String s=name.replace('.', '/')+".class";
        byte[] data;
        if(ctxJarFileName==null){
            data=readFileBytes("/WEB-INF/"+s);
            if(data!=null) return data;
            return readFileBytes("/WEB-INF/classes/"+s);
        }

        String p1, p2;
        p1="/web-inf/"+s.toLowerCase();
        data=(byte[]) dataCache.get(p1);
        if(data==null){
            p2="/web-inf/classes/"+s.toLowerCase();
            data=(byte[]) dataCache.get(p2);
        }

        if(data==null){
            return loadFromClassJars(s);
        }

        ctxHash.remove(p1);
        dataCache.remove(p1);
        return data;
    }

    /**
     * Returns the bytes from the first nested jar, in read order, that holds the exact entry name.
     */
    public byte[] loadFromClassJars(String s){
        if(includedJars==null)
            return null;
        Hashtable jar;
        byte[] data;
        for(int i=0; i<includedJars.size(); i++){
            jar=(Hashtable) includedJars.elementAt(i);
            data=(byte[]) jar.get(s);
            if(data!=null)
                return data;
        }
        return null;
    }

    /**
     * Returns null whenever a directory is configured, even if a jar name is also set.
     */
    public String getCtxJarFileName(){
        if(ctxDirName!=null)
            return null;
        return ctxJarFileName;
    }

    public File getCtxDir(){
        return ctxDir;
    }

    public String getCtxPrefix(){ return ctxPrefix; }

    /**
     * The flag limits the warning to the first unserializable session of each context.
     */
    public void sessionNotWritableWarning(){
        if(warnedNotWritable) return;
        warnedNotWritable=true;
        System.out.println("*** WARNING *** Context \""+ctxName+"\""+
            " has one or more sessions with un-serializable data.");
        System.out.println("                These sessions cannot be saved to backup storge.");
    }

    /**
     * Stops the server when JDBC data source mapping reports an error by returning a negative
     * value.
     */
    public static void initJndi(){
        if(!initJdbcParams())
            ServerMain.exit(0);
    }

    static boolean initJdbcParams(){
        if(DataSourceMapper.mapper(ServerConfig.getServerParameters(),
            ServerContext.jdbcMap, System.err, false)<0){
            return false;
        }
        return true;
    }

    // Shutting down
    public static void onShutdown(){
        // Calls onDestroy on each context in the name table, in Hashtable enumeration order;
        // contexts replaced by a reload are no longer listed.
        Enumeration keys=ctxByName.elements();
        while(keys.hasMoreElements()){
            Context ctx=(Context) keys.nextElement();
            ctx.onDestroy();
        }
    }

    /**
     * Prints each registered application with its init parameters.
     */
    public static void dump(){
        Enumeration keys=ctxByName.keys();
        while(keys.hasMoreElements()){
            String name=(String) keys.nextElement();
            System.out.println("Application "+name);
            Context ctx=lookupContextByName(name);
            if(ctx==null){
                System.out.println("Application "+name+" not found");
                continue;
            }
            if(ctx.initParameters!=null){
                Enumeration keys2=ctx.initParameters.keys();
                while(keys2.hasMoreElements()){
                    name=(String) keys2.nextElement();
                    String value=(String) ctx.initParameters.get(name);
                    System.out.println(" Param "+name+" = "+value);
                }
            }
        }
    }

    /**
     * Turns a checked lookup failure into an unchecked error so that it can be used inside the
     * lazy caching expressions for system classes.
     */
    static Class classForName(String s){
        try{
            return Class.forName(s);
        }catch(ClassNotFoundException ex){
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
