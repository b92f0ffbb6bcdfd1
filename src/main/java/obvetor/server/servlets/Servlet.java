/*
 * Wraps a servlet instance so the server can run it and dispatch to it through the Dispatcher
 * interface. doService makes the request the current one in CommData for the duration of service
 * and then restores the previous value; Response.sendError reads that value, so nested forwards
 * and includes see the request actually being served. forward and include hand off to
 * RequestHandler.
 */
package obvetor.server.servlets;

import obvetor.server.common.CommData;
import obvetor.server.common.RequestHandler;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;

public class Servlet implements javax.servlet.Servlet,Dispatcher {
    javax.servlet.Servlet base;
    Object baseObject;
    Config cfg;
    Context ctx;
    
    public Servlet(Object baseObject,Config cfg) throws ClassFormatError,ClassCastException,InstantiationException,ClassNotFoundException,IllegalAccessException {
        this.cfg=cfg;
        this.baseObject=baseObject;
        // Throws ClassCastException if the object does not implement javax.servlet.Servlet.
        base=(javax.servlet.Servlet)baseObject;
        // The config's servlet context must be a server Context, or this cast fails.
        ctx=(Context)cfg.getServletContext();
    }
    
    public Object getBaseObject(){ return baseObject; }
    
    public void destroy(){ base.destroy(); }
    
    public Context getCtx(){ return ctx; }
    
    public ServletConfig getServletConfig(){ return cfg; }
    public String getServletInfo(){ return base.getServletInfo(); }
    
    public void init(ServletConfig cfg) throws ServletException{ base.init(cfg); }
    
    public void doService(ServletRequest req,ServletResponse resp) throws IOException,ServletException {
        final Request request=(Request)req;
        final Response response=(Response)resp;
        final Request crr=CommData.getCurrentRequest();
        // Re-entry for the request already current skips the swap, so there is nothing to restore.
        if( crr==request ){        
            service(request,response);
            return;
        }
        CommData.setCurrentRequest(request);
        try {
            service(request,response);
        } finally {
            // Restores the outer request even when service throws.
            CommData.setCurrentRequest(crr);
        }
    }
    
    public void service(ServletRequest request,ServletResponse response) throws ServletException,IOException {
        if( base instanceof SingleThreadModel ) {
            // Locking on the wrapped instance runs SingleThreadModel servlets one request at a
            // time per instance.
            synchronized(base){ base.service(request,response); }
        } else base.service(request,response);
    }
    
    public void forward(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        RequestHandler.doForward(this,req,resp,cfg.servletCtx.getUrl(),((Request)req).getServletPath(),((Request)req).getPathInfo());
    }
    
    public void include(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        RequestHandler.doInclude(this,req,resp);
    }    
}
