package obvetor.jsp;

import obvetor.server.JspBaseClass;
import obvetor.server.common.CommData;
import obvetor.server.common.StringDispatcher;
import obvetor.server.servlets.Config;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.Request;
import obvetor.server.servlets.Servlet;
import obvetor.server.servlets.UtilServlet;
import obvetor.server.utils.Dispatcher;
import obvetor.server.utils.ServerConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * Serves JSP requests: finds the compiled servlet for a uri, recompiles it when the page or its
 * dependencies change, and caches it in handlers under both the uri and its absolute path.
 */
public class JspRequestHandler  {
    
    Config jspConfig = new Config();
    Hashtable handlers = new Hashtable();    // uri => Servlet mappings of JSPs already invoked
    File jspDir;
    File tmpDir;
    Context ctx;
    boolean keepGenerated = false;
  
  
  // Initialize the JSP request handler
  public JspRequestHandler(Context ctx) {
      this.ctx = ctx;
      jspConfig.setAsJspConfig(ctx);    // all JSPs will get this jspConfig
      jspDir = ctx.getJspDir();    // base directory where generated JSP classes are kept
      if (jspDir != null) {
          jspDir.mkdirs();
      }
      tmpDir = new File(ServerConfig.getInstance().getTmpDir());
      tmpDir.mkdirs();
      // When true, the generated Java source is kept under its uri-based name after a successful
      // compile. After a failed compile it is kept regardless.
      keepGenerated = ServerConfig.getInstance().getParameters().lookupBoolean("jsp.keepGenerated", false);
  }
  
  
  // When in WAP mode, send out simple WML string in response to any errors
  StringDispatcher wapError(Request request) {
      return new StringDispatcher(
          "<?xml version=\"1.0\"?>" +
          "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml\">" +
          "<wml><card><p>JSP Compilation Error</p><p>Error(s) in compiling (errors in server log)</p></card></wml>",
          "text/vnd.wap.wml", request);
  }
  

  // Converts http uri and file path information into a Java valid class name
  
  static String makeClassName(String filePath) {
      // Example: the uri base "shop/cart_jsp" becomes "obvetor_jsp_cart_jsp" followed by the
      // current milliseconds. The "obvetor_" prefix keeps the name a valid identifier even when
      // the file name starts with a digit.
      String type = "";    // type of Java class
      int i, j;
      
      // Get the class name itself
      if ((i = filePath.lastIndexOf('/')) != -1) {
          filePath = filePath.substring(i+1);
      }
      // On Windows, makeUriBase produces backslash separators, so these are stripped as well.
      if ((i = filePath.lastIndexOf('\\')) != -1) {
          filePath = filePath.substring(i+1);
      }
      if ((i = filePath.lastIndexOf('.')) != -1) {
            type = filePath.substring(i+1);
          filePath = filePath.substring(0, i);
      }
      else {
            type = "jsp";
      }
      
      StringBuffer res = new StringBuffer();
      res.append("obvetor_");
      res.append(type);
      res.append("_");
      // Only letters, digits and '_' are kept. For example, "my-page" contributes "mypage".
      for (j = 0 ; j < filePath.length() ; j++) {
          char ch = filePath.charAt(j);
          if (Character.isLetterOrDigit(ch) || (ch == '_')) {
          res.append(ch);
          }
      }
      res.append(System.currentTimeMillis());    // timestamp suffix to make the name unique
      return res.toString();
  }
  
  
  // Converts uri into a Java valid file path without an extension
  static String makeUriBase(String uri) {
      // Precondition: uri is non-empty, or charAt(0) throws. Example: "/shop/cart.jsp" gives
      // "shop/cart_jsp" ("shop\cart_jsp" on Windows), a path relative to jspDir.
      if ((uri.charAt(0) == '/') || (uri.charAt(0) == '\\')) {
          uri = uri.substring(1);
      }
      if (System.getProperty("file.separator").equals("\\")) {
          uri = uri.replace('/', '\\');
      }
      return uri.replace('.','_');
  }
  

  // Trawls the query string to see whether there is a jsp_precompile key.
  // Returns 1 for a bare key or "true", -1 for an invalid value, 0 otherwise
  int preCompileOnly(String query) {
    String token;   
    String s;
    int len;
    
    StringTokenizer st = new StringTokenizer(query, "&");
    while (st.hasMoreTokens()) {
      token  = st.nextToken();   
      if (token.startsWith("jsp_precompile")) {
        len = token.length();
        // 14 is the length of "jsp_precompile". 15 also counts the '='.
        if (len == 14) {
          return 1;
        }
        // Tokens that only start with the key, such as "jsp_precompileX", are ignored. An empty
        // value ("jsp_precompile=") is skipped and scanning goes on.
        if (token.charAt(14) == '=') {
          if (len == 15) {
            continue;
          }
          s = token.substring(15);
          if (s.equalsIgnoreCase("true")||(s.equalsIgnoreCase("\"true\""))) {
            return 1;
          }
          else if (s.equalsIgnoreCase("false")||(s.equalsIgnoreCase("\"false\""))) {
            continue;
          }
          return -1;
        }
      } 
    }
    return 0;
  }

    
    // Process the file given to check if it is up to date, if necessary steps to recompile it and processing it from
    // the pertinent class file, and returning this as a request handler
  
    public Dispatcher getHandler(Context context, String uri, String filePath, Request request, String query) {
        Dispatcher result;
        Servlet oldServlet = (Servlet)handlers.get(uri);
        String absPath = context.getAbsPath(uri);
        
        // Pages loaded from a class file are stored under both uri and absPath, so a miss on uri
        // can still hit on absPath.
        if ((oldServlet == null) && (absPath != uri) && (absPath != null) && (!absPath.equals(uri))) {
            oldServlet = (Servlet)handlers.get(absPath);
        }
        
        // Check if the servlet exists and if its up to date - if not start recompiles
        // If everything is fine, return the current servlet
        if ((oldServlet == null) || (checkJspRecompilationNeeded(oldServlet, context, uri, filePath))) {
            result = loadHandler(context, uri, absPath, filePath, request, query, oldServlet);
        }
        else {
            result = oldServlet;
        }
    
        // Do precompiling and return a handler if so needed - overwriting any other handler settings if necessary
        if ((query != null) && (query.indexOf("jsp_precompile") != -1)) {
            int res = preCompileOnly(query);
            if (res == 1) {
                request.setUtilType(9);
                return UtilServlet.getInstance();
            }
            if (res == -1) {
                request.setUtilType(10);    // invalid jsp_precompile value
                return UtilServlet.getInstance();
            }
        }
    
        // Preparations if normal processing is to proceed: "set" the request handler
        request.setContext(context);
        request.setQueryString(query);
        context.setSession(request);
        return result;
    }
    
    
    // Checks if a JSP needs to be recompiled by comparing the list of included files
    // with the modification time of the files themselves
    
    boolean checkJspRecompilationNeeded(Servlet oldServlet, Context context, String uri, String filePath) {
      
        if (oldServlet == null) {
            return true;
        }
        
        try {
            JspBaseClass oldJbc = (JspBaseClass)oldServlet.getBaseObject();
            if (oldJbc == null) {
                return true;
            }
            String[] oldDependentFiles = oldJbc._obvetor_jsp_getDependentFiles();
            long[] oldModTimes = oldJbc._obvetor_jsp_getModTimes();
            if ((oldDependentFiles == null) || (oldModTimes == null)) {
                return false;
            }

            // Directory part of the file path, used to resolve relative dependent files
            String dirPrefix = null;
            int slash = filePath.lastIndexOf('/');
            if (slash >= 0) {
                dirPrefix = filePath.substring(0, slash+1);
            }

            for (int i = 0 ; i < oldDependentFiles.length ; i++) {
                String oldDependentFile = oldDependentFiles[i];
                // The two arrays are read as parallel. A shorter mod-time array throws, which is
                // caught and treated as up to date.
                long oldModTime = oldModTimes[i];
                if ((dirPrefix != null) && (!oldDependentFile.startsWith("/"))) {
                    // Relative names resolve against the page's directory. For example, filePath
                    // "/app/shop/cart.jsp" and "header.inc" give "/app/shop/header.inc".
                    oldDependentFile = new StringBuffer().append(dirPrefix).append(oldDependentFile).toString();
                }
                if (context.getLastModified(oldDependentFile) != oldModTime) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return false;
    }
    
    
    // Loads an object from the mapped class file and initializes it as a proper JSP object
    
    Servlet loadHandlerFromClassFile(String absPath, File j2cFile, Context context, String uri, String filePath, boolean changed) throws ClassFormatError, ClassCastException, InstantiationException, ClassNotFoundException, IllegalAccessException, ServletException {
      
        Servlet newServlet = context.getJspInstance(j2cFile, jspConfig);
        if ((!changed) && (checkJspRecompilationNeeded(newServlet, context, absPath, filePath))) {
            return null;
        }

        newServlet.init(jspConfig);
        handlers.put(uri, newServlet);
        if ((uri != absPath) && (absPath != null) && !uri.equals(absPath)) {
            handlers.put(absPath, newServlet);
        }
        return newServlet;
    }
  
    
    // Loads an object from the given preloaded class and initializes it as a proper JSP object
    
    Servlet loadHandlerFromClass(Class jspClass, Context context, String uri) throws ClassFormatError, ClassCastException, InstantiationException, ClassNotFoundException, IllegalAccessException, ServletException {
        Servlet newServlet = context.getJspInstance(jspClass, jspConfig);
        newServlet.init(jspConfig);
        handlers.put(uri, newServlet);
        return newServlet;
    }
    
    
    // Appends a line to a given string buffer, replacing the generated file's path and name
    // with the uri based ones
    
    void appendWithNameReplace(StringBuffer buf, String line, String fname, String fname2, String path, String path2, String fname_upper, String path_upper) {
        String upperLine = line.toUpperCase();
        int i;
        int flen = path.length();
        for (i = 0 ; (i = upperLine.indexOf(path_upper, i)) != -1 ; i += flen-1) {
            line = line.substring(0, i) + path2 + line.substring(i+flen);
        }
        flen = fname.length();
        upperLine = line.toUpperCase();
        for (i = 0 ; (i = upperLine.indexOf(fname_upper, i)) != -1 ; i += flen-1) {
            line = line.substring(0, i) + fname2 + line.substring(i+flen);
        }
        buf.append(line);
    }
    
    
    // Loads a handler for a JSP page request.
    // - Takes a preloaded JSP class if there is one and returns it.
    // - Else it takes a class file if it is up to date and returns it.
    // - Else it takes the JSP page, compiles it, and returns the compiled version.
     
    synchronized Dispatcher loadHandler(Context context, String uri, String absPath, String filePath, Request request, String query, Servlet oldServlet) {
        
        
        // Check if a precompiled class is available and use it if it is so
        Class jspClass = context.getPreloadedJspClass(uri);
        if (jspClass != null) {
            try {
                return loadHandlerFromClass(jspClass, context, uri);
            } catch (Exception e) {
            } 
        }

        File j2cFile = null;
        String uriBase = null;
        
        // If there is no old servlet, see if a class file of the JSP with the corresponding uri exists
        if (oldServlet == null) {
            uriBase = makeUriBase(uri);
            j2cFile = new File(jspDir, new StringBuffer().append(uriBase).append(".class").toString());
            if (j2cFile.canRead()) {
                try {
                    Servlet newServlet = loadHandlerFromClassFile(absPath, j2cFile, context, uri, filePath, false);
                    if (newServlet != null) {
                        return newServlet;
                    }
                } catch (Throwable th) { 
                    
                }
            }
        }

        
        // No usable class file: parse the JSP, generate java and compile it
        
        String fileName = context.getFileName(uri);
        JspElement root = null;
        // Collects parser and generator messages for the error page.
        ByteArrayOutputStream newErr = new ByteArrayOutputStream();
        PrintStream err = new PrintStream(newErr);
        
        // Parse the JSP file into tags that can be converted to java
        JspParser parser = new JspParser();
        try {
            root = parser.parse(context, uri, new BufferedReader(new InputStreamReader(context.getFileInputStream(uri))), err, fileName, true);
        } catch (IOException e) {
            e.printStackTrace();
            return (request.isWapRequest()) ? wapError(request) : new StringDispatcher(e, request);
        }
        
        // A null root means the parse errors were written to err.
        if (root == null) {
            err.close();
            System.out.println(newErr.toString());
            return (request.isWapRequest()) ? wapError(request) : new StringDispatcher(newErr.toString(), request);
        }
        
        
        // Parse was done sucessfully, generate java
        Hashtable taglibs = parser.getTaglibs();
        Vector includeList = parser.getIncludeList();
        if (uriBase == null) uriBase = makeUriBase(uri);
        // The fresh timestamped name means javac writes a new class file, which is then renamed to
        // the uri-based j2cFile.
        String className = makeClassName(uriBase);
        
        // Set the file name where the java would be generated
        File javaFile = new File(jspDir, new StringBuffer().append(className).append(".java").toString());
        File classFile = new File(jspDir, new StringBuffer().append(className).append(".class").toString());
        
        ByteArrayOutputStream compileErr = new ByteArrayOutputStream();    
        PrintStream dummyOut = new PrintStream(compileErr);
        
        // j2cFile is still null when an oldServlet existed.
        if (j2cFile == null) j2cFile = new File(jspDir, new StringBuffer().append(uriBase).append(".class").toString());
        // uriBase may contain subdirectories, whose parent may not exist yet under jspDir.
        File dir = j2cFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File uriJavaFile = new File(jspDir, new StringBuffer().append(uriBase).append(".java").toString());
        PrintWriter jos = null;
        try {
            jos = new PrintWriter(new FileWriter(javaFile));
            JspGen jspGen = new JspGen(context, jos, err, fileName);
            jspGen.generate(className, root, includeList, taglibs, context.getLastModified(uri)); 
            jos.close();
            
            if (jspGen.hasError()) {    // error during java generation
                err.close();
                System.out.println(newErr.toString());
                javaFile.delete();
                return (request.isWapRequest()) ? wapError(request) : new StringDispatcher(newErr.toString(), request);
            }
        } catch (Exception e) {
            if (jos != null) {
                jos.close();
            }
            javaFile.delete();
            e.printStackTrace();
            return (request.isWapRequest()) ? wapError(request) : new StringDispatcher(e, request);
        }
                        
        
        // Here the class file gets compiled
        try {
            // Passed as an array, so paths containing spaces stay single arguments and no shell is
            // involved.
            String[] javacArgs = {"javac", "-proc:none", "-d", jspDir.getAbsolutePath(), "-classpath", context.compilationClassPath(), javaFile.getAbsolutePath()};
            System.out.println(new StringBuffer().append("javac: ").append(uri).toString());
            Process compilerProc = Runtime.getRuntime().exec(javacArgs);
            
            BufferedReader in = new BufferedReader(new InputStreamReader(compilerProc.getErrorStream()));
            String line;
            StringBuffer b = CommData.getStringBuffer();
            String fname = javaFile.getName();
            String fname2 = uriJavaFile.getName();
            String path = javaFile.getAbsolutePath();
            String path2 = uriJavaFile.getAbsolutePath();
            String fname_upper = fname.toUpperCase();
            String path_upper = path.toUpperCase();
            // The error stream is read to the end before waitFor, so a full pipe cannot block the
            // compiler.
            while ((line = in.readLine()) != null) {
                appendWithNameReplace(b, line, fname, fname2, path, path2, fname_upper, path_upper);
                b.append("\r\n");
            }                        
            in.close();
            
            // On success move the class file into place and load it, otherwise report javac's errors
            if ((compilerProc.waitFor() == 0) && classFile.canRead()) {
                // The old target is removed first because File.renameTo may fail when the target
                // exists.
                j2cFile.delete();
                classFile.renameTo(j2cFile);
                uriJavaFile.delete();
                if (keepGenerated) {
                    javaFile.renameTo(uriJavaFile);
                }
                else {
                    javaFile.delete();
                }
                System.out.println(new StringBuffer().append("Compilation successful: ").append(uri).toString());
                return loadHandlerFromClassFile(absPath, j2cFile, context, uri, filePath, true);
            }
            else {
                uriJavaFile.delete();
                j2cFile.delete();
                classFile.delete();
                // The source is kept under the uri-based name so that the rewritten error messages
                // point at an existing file.
                javaFile.renameTo(uriJavaFile);
                String errMsg = b.toString();
                System.out.println("JSP Compilation Errors: ");
                System.out.println(errMsg);
                return (request.isWapRequest()) ? wapError(request) : new StringDispatcher(
                    new StringBuffer().append("<HTML><TITLE>JSP Compilation Error</TITLE><BODY><H3>Error(s) in compiling ").append(absPath).
                        append("</H3>").append("<PRE><FONT COLOR=\"#FF0000\">").append(errMsg).append("</FONT><PRE></BODY></HTML>").toString(), "text/html", request);
            }   
        } catch (Exception e) {
            javaFile.delete();
            e.printStackTrace();
            return (request.isWapRequest()) ? wapError(request) : new StringDispatcher(e, request);
        }
    }
}
