/*
 * Holds one servlet's settings and implements ServletConfig over them. Static init reads every
 * servlet.name value from the server configuration; for each name it scans all properties starting
 * with servlet.<name>., hands each suffix to processParameter, then registers the result with its
 * context under its url. newConfig builds a configuration directly from given values, with no url
 * or registration, and setAsJspConfig installs one as a context's JSP configuration.
 */
package obvetor.server.servlets;

import obvetor.server.utils.EmptyEnumeration;
import obvetor.server.utils.ServerConfig;
import obvetor.server.utils.ValueListEnumeration;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class Config implements ServletConfig {

    /**
     * Created on first use; null means no parameters, which the getters treat as empty.
     */
    Hashtable initParameters = null;
    Context servletCtx;
    String servletName;
    String servletUrl = null;
    String classFile = null;
    String className = null;
    String jspFile = null;
    /**
     * Stays -1 unless set through newConfig.
     */
    int loadOrder = -1;

    Servlet instance = null;

    /**
     * Sets context, name, class name and JSP file together, leaving url, classFile and parameters
     * as they were.
     */
    void setParams(Context ctx, String servName, String inClassName,
            String inJspFile) {
        servletCtx = ctx;
        servletName = servName;
        className = inClassName;
        jspFile = inJspFile;
    }
    
    public String getInitParameter(String name){
        return initParameters == null ? null : (String) initParameters.get(name);
    }

    public Enumeration getInitParameterNames() {
        return initParameters == null ? EmptyEnumeration.getInstance() : initParameters.keys();
    }
    
    public ServletContext getServletContext(){
        return servletCtx;
    }

    public String getServletName(){
        return servletName;
    }
    
    void setInitParameter(String key, String value){
        if (initParameters == null)
            initParameters = new Hashtable();
        initParameters.put(key, value);
    }

    void processParameter(String shortKey, String value) {
        if(shortKey.equals("classFile")){
            classFile = value;
        }
        else if(shortKey.equals("url")){
            servletUrl = value;
            // The value is kept even when this check reports an error.
            if ((!servletUrl.startsWith("/")) && (!servletUrl.startsWith("*")))
                Context.configError("Configuration Error: servlet.url value \""+
                                    servletUrl+"\" does not start with a \"/\" or a \"*\"");
        }
        else if(shortKey.equals("className")){
            className = value;
        }
        else if(shortKey.startsWith("param.")){
            // For example, key param.greeting gives the init parameter greeting; a bare param. has
            // no name and is skipped.
            String parmName = shortKey.substring(6);
            int len = parmName.length();
            if(len > 0){
		if (initParameters == null)
        		initParameters = new Hashtable();
                initParameters.put(parmName, value);
	    }
        }
        else if(shortKey.equals("application")){
            Context ctx = Context.lookupContextByName(value);
            // An unknown application is reported, and the earlier context is kept.
            if(ctx == null){
                Context.configError("Configuration Error: Unknown application "+value+
                                  " in config servlet."+servletName+".application");
                return;
            }
            servletCtx = ctx;
        }
        else if(shortKey.equals("jspFile")){
            jspFile = value;
        }
        else Context.configError("Configuration Error: Unknown key config.servlet."+servletName+
                                 "."+shortKey);
    }

    public void initServlet(String servName, Context ctx) {
        servletName = servName;
        servletCtx = ctx;
        ValueListEnumeration elem = ServerConfig.getServerParameters().getProps().keys();
        // For example, name hello gives the prefix servlet.hello., so servlet.hello.url reaches
        // processParameter as url.
        String findstr = "servlet."+servletName+".";
        int len = findstr.length();
        while(elem.hasMoreElements()){
            String key = elem.getKey();
            if(key.startsWith(findstr)){
                processParameter(key.substring(len), elem.getValue());
            }
            elem.advance();
        }
        // A servlet is registered only when it names a class and has a url; otherwise only the
        // error is reported.
        if(classFile == null && className == null){
            Context.configError("Configuration Error: "+
                    " Servlet "+servletName+" must have either classFile or className defined.");
        }
        else if(servletUrl == null){
            Context.configError("Configuration Error: "+
                    " Servlet "+servletName+" must have a url specified."); 
        }
        else servletCtx.addConfig(servletUrl, this, servName);
    }

    public static void init(Context ctx){
        String nameList[] = ServerConfig.getServerParameters().lookupAll("servlet.name");
        // No servlet.name values means no servlet is configured.
        if(nameList == null) return;
        for(int i=0;i<nameList.length;i++){
            String servName = nameList[i];
            Config f = new Config();
            f.initServlet(servName, ctx);
        }
    }

    public static Config newConfig(String servName,String className,String jspFile,
                Hashtable initParm,int loadOrder,Context ctx){
        Config cfg = new Config();
        cfg.servletName = servName;
        cfg.servletUrl = null;
        cfg.className = className;
        cfg.jspFile = jspFile;
        cfg.classFile = null;
        // The caller's table itself is stored, so later changes to it show through
        // getInitParameter.
        cfg.initParameters = initParm;
        cfg.servletCtx = ctx;
        cfg.loadOrder = loadOrder;
        return cfg;
    }

    public String getServletClassFile(){
        return classFile;
    }

    public String getServletClassName(){
        return className;
    }

    public String getServletJspFile(){
        return jspFile;
    }

    /**
     * Replaces the name with a fixed label before handing this configuration to ctx.setJspConfig.
     */
    public void setAsJspConfig(Context ctx) {
        servletCtx = ctx;
        servletName = "Generated JSP Servlet";
        ctx.setJspConfig(this);
    }
}
