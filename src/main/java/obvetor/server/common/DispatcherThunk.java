package obvetor.server.common;

import obvetor.server.servlets.Context;
import obvetor.server.servlets.Request;
import obvetor.server.servlets.Response;
import obvetor.server.servlets.Session;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** This class represent a thunk of servlet ready to be executed.
  * As first argument it takes a dispatcher thunk,
  * and stores a set of request specific data. */
public class DispatcherThunk implements Dispatcher {

   /**
    * Every field is copied into the request on each dispatch. An unset field is passed to the
    * request setters as null.
    */
   Dispatcher base = null;
   String queryString = null;
   Context ctx = null;
   String appPath = null;
   String servletPath = null;
   String extraPath = null;
   Session session = null;
   boolean noCache = false;

   /** Create an empty thunk. */
   public DispatcherThunk() {}

   /** Create a thunk around a dispatcher, without request data. */
   public DispatcherThunk(Dispatcher base) {
      this.base = base;
   }

   /** Create a thunk from dispatcher and request parameters. */
   public DispatcherThunk(Dispatcher base, Request req) {
      // This takes a snapshot of the request at construction. Later changes to req do not reach
      // this thunk.
      this.base = base;
      queryString = req.getQueryString();
      ctx = req.getCtx();
      appPath = req.getAppPath();
      servletPath = req.getServletPath();
      extraPath = req.getExtraPath();
      session = req.getSessionInternal();
      noCache = req.getNocache();
   }

   /** Sets a base servlet. */
   public void setBase(Dispatcher base) {
      this.base = base;
   }

   /** Stores query string into internal variable. */
   public void setQueryString(String queryString) {
      this.queryString = queryString;
   }

   /** Stores context into a thunk. */
   public void setContext(Context ctx) {
      this.ctx = ctx;
   }

   /** Stores session into a thunk. */
   public void setSession(Session session) {
      this.session = session;
   }

   /** Stores path to the thunk. */
   public void setPath(String appPath, String servletPath, String extraPath) {
      this.appPath = appPath;
      this.servletPath = servletPath;
      this.extraPath = extraPath;
   }

   /** Modifies request parameters. */
   void setRequest(Request req) {
      // The request is overwritten in place, so the caller's values are lost unless they are saved
      // first, as include does.
      req.setQueryString(queryString);
      req.setContext(ctx);
      req.setPath(appPath, servletPath, extraPath);
      req.setSession(session);
      req.setNocache(noCache);
   }

   /** Run a servlet. */
   public void doService(ServletRequest sreq, ServletResponse sres) throws IOException, ServletException {
      Request req = (Request) sreq;
      Response res = (Response) sres;
      // With no base, nothing runs and the response is left untouched.
      if(base != null) {
         setRequest(req);
         base.doService(req, res);
      }
   }

   /** Dispatch request to the servlet. */
   public void forward(ServletRequest sreq, ServletResponse sres) throws ServletException, IOException {
      if(base != null) {
         // Only this server's Request can carry the stored data. Other request types are forwarded
         // unchanged.
         if(sreq instanceof Request) {
            Request req = (Request) sreq;
            setRequest(req);
            base.forward(sreq, sres);
         } else {
            base.forward(sreq, sres);
         }
      }
   }

   /** Dispatch request to the servlet. */
   public void include(ServletRequest sreq, ServletResponse sres) throws ServletException, IOException {
      if(base != null) {
         if(sreq instanceof Request) {
            Request req = (Request) sreq;
            // Save the caller's state so the including page continues with its own query, context,
            // session and paths after the included servlet returns.
            String qs = req.getQueryString();
            Context ctx2 = req.getCtx();
            Session session2 = req.getSessionInternal();
            String h = req.getAppPath();
            String s = req.getServletPath();
            String e = req.getExtraPath();
            boolean nc = req.getNocache();
            setRequest(req);
            try {
               base.include(sreq, sres);
            } finally {
               // The restore runs whether include returns normally or throws.
               req.setQueryString(qs);
               req.setContext(ctx2);
               req.setSession(session2);
               req.setPath(h, s, e);
               req.setNocache(nc);
            }
         } else {
            base.include(sreq, sres);
         }
      }
   }
}
