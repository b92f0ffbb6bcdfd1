/*
 * Captures a request's method, POST body, path parts and query string in a serializable object,
 * and can put them back onto a Request later.
 */
package obvetor.server.servlets;

import java.io.Serializable;
import java.util.Vector;

public class RequestParams implements Serializable {
    String uri=null;
    Vector authRoles=null;
    String method=null;
    String postedData=null;
    String servletPath=null;
    String extraPath=null;
    String ctxPath=null;
    String queryString=null;
    
    RequestParams(Request req) {
        method = req.method;
        // Reads the whole POST body from the stream.
        postedData = req.getPostedData();
        servletPath = req.getServletPath();
        extraPath = req.getExtraPath();
        ctxPath = req.getContextPath();
        queryString = req.getQueryString();
    }
    
    void restore(Request req) {
        req.method = method;
        req.setQueryString(queryString);
        req.setPath(ctxPath, servletPath, extraPath);
        // Runs after the method is restored, because setPostedData keeps the body only for POST.
        req.setPostedData(postedData);
    }
}
