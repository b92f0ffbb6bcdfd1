/*
 * Implements the JSP PageContext for this server. initialize binds a page's servlet, request,
 * response, session and writer. The attribute methods map the four JSP scopes onto a page-local
 * Hashtable, the request, the session and the servlet context. include, forward and
 * handlePageException dispatch through the request. pushBody and popBody stack BodyContent writers
 * on top of the page's writer. Each initialize must be matched by one release, because nested
 * pages push their state onto saved and pop it off again.
 */
package obvetor.jsp;

import obvetor.server.common.HttpStream;
import obvetor.server.common.NullStream;
import obvetor.server.conn.ServerThread;
import obvetor.server.servlets.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * One per server thread (CommData). A page included on the same thread gets this same object:
 * initialize saves the outer page's state and release restores it.
 */
public class PageContext extends javax.servlet.jsp.PageContext
{
   Servlet servlet=null;
   ServletRequest request;
   ServletResponse response;
   ServletConfig config;
   ServletContext application;
   HttpSession session;
   String errorPageURL;
   javax.servlet.jsp.JspWriter out;
   Hashtable attributes=new Hashtable();
   /**
    * States of the outer pages, innermost last.
    */
   Vector saved=new Vector();

   public PageContext() {}

   public void initialize(Servlet servlet,ServletRequest request,ServletResponse response,
         String errorPageURL,boolean needsSession,int bufferSize,boolean autoFlush) throws IOException
   {
      // Only a context already bound to a servlet is saved. A fresh or released context has no
      // outer page, so saved stays empty for a page that includes nothing.
      if(this.servlet!=null)
         saved.addElement(new Object[] { this.servlet,this.request,this.response,config,application,
               session,this.errorPageURL,out,attributes });
      this.servlet=servlet;
      this.request=request;
      this.response=response;
      this.errorPageURL=errorPageURL;
      config=servlet.getServletConfig();
      application=config.getServletContext();
      // Without needsSession the session stays null. Session-scope get, remove and name
      // enumeration then behave as if the session were empty.
      session=needsSession ? ((HttpServletRequest)request).getSession(true) : null;
      // Each page gets its own table, so an included page neither sees nor overwrites the outer
      // page's page-scope attributes; the outer table waits in saved.
      attributes=new Hashtable();
      // The innermost response under any wrappers is cast to the server's Response for the writer,
      // so it must be of that class.
      ServletResponse r=response;
      while(r instanceof ServletResponseWrapper) r=((ServletResponseWrapper)r).getResponse();
      // In JSP debug mode the writer is a JspDebugWriter, which is linked to the page when the
      // page implements JspDebugOutput.
      if(ServerThread.isJspDebug)
      {
         JspDebugWriter w=new JspDebugWriter(bufferSize,autoFlush,(Response)r);
         if(servlet instanceof JspDebugOutput) w.setDebugPage((JspDebugOutput)servlet);
         out=w;
      }
      else out=new JspWriter(bufferSize,autoFlush,(Response)r);
   }

   public void release()
   {
      // Body contents still pushed, for example after an exception inside a body tag, are popped
      // first so the flush reaches the page's own writer. An IOException from the flush is
      // ignored, so the reset below still happens.
      try
      {
         while(out instanceof BodyContent) popBody();
         if(out!=null) out.flush();
      }
      catch(IOException e) {}
      servlet=null;
      request=null;
      response=null;
      config=null;
      application=null;
      session=null;
      errorPageURL=null;
      out=null;
      // The finished page's attributes become unreachable even when there is no outer page to
      // restore.
      attributes=new Hashtable();
      // Restores the most recently saved page, last in, first out. If A includes B and B includes
      // C, releasing C restores B, and releasing B restores A.
      if(saved.size()>0)
      {
         Object[] s=(Object[])saved.lastElement();
         saved.removeElementAt(saved.size()-1);
         servlet=(Servlet)s[0];
         request=(ServletRequest)s[1];
         response=(ServletResponse)s[2];
         config=(ServletConfig)s[3];
         application=(ServletContext)s[4];
         session=(HttpSession)s[5];
         errorPageURL=(String)s[6];
         out=(javax.servlet.jsp.JspWriter)s[7];
         attributes=(Hashtable)s[8];
      }
   }

   public void setAttribute(String name,Object o) { attributes.put(name,o); }

   public void setAttribute(String name,Object o,int scope)
   {
      switch(scope)
      {
         // A scope that is none of the four JSP constants throws IllegalArgumentException here and
         // in the other scope switches.
         case PAGE_SCOPE: attributes.put(name,o); break;
         case REQUEST_SCOPE: request.setAttribute(name,o); break;
         case SESSION_SCOPE: session.setAttribute(name,o); break;
         case APPLICATION_SCOPE: application.setAttribute(name,o); break;
         default: throw new IllegalArgumentException("Invalid scope "+scope);
      }
   }

   public Object getAttribute(String name) { return attributes.get(name); }

   public Object getAttribute(String name,int scope)
   {
      switch(scope)
      {
         case PAGE_SCOPE: return attributes.get(name);
         case REQUEST_SCOPE: return request.getAttribute(name);
         // Without a session this gives null instead of failing, so findAttribute and
         // getAttributesScope can pass over session scope.
         case SESSION_SCOPE: return session==null ? null : session.getAttribute(name);
         case APPLICATION_SCOPE: return application.getAttribute(name);
      }
      throw new IllegalArgumentException("Invalid scope "+scope);
   }

   /**
    * Searches page, request, session and application scope in that order.
    */
   public Object findAttribute(String name)
   {
      int scope=getAttributesScope(name);
      // getAttributesScope returns 0 when no scope holds the name. 0 is none of the JSP scope
      // constants, which run from 1 to 4. The value is then looked up a second time in the scope
      // that was found.
      return scope==0 ? null : getAttribute(name,scope);
   }

   public void removeAttribute(String name)
   {
      // Relies on the scope constants being consecutive from PAGE_SCOPE to APPLICATION_SCOPE.
      // Session scope is skipped quietly when there is no session.
      for(int scope=PAGE_SCOPE; scope<=APPLICATION_SCOPE; scope++) removeAttribute(name,scope);
   }

   public void removeAttribute(String name,int scope)
   {
      switch(scope)
      {
         case PAGE_SCOPE: attributes.remove(name); break;
         case REQUEST_SCOPE: request.removeAttribute(name); break;
         case SESSION_SCOPE: if(session!=null) session.removeAttribute(name); break;
         case APPLICATION_SCOPE: application.removeAttribute(name); break;
         default: throw new IllegalArgumentException("Invalid scope "+scope);
      }
   }

   public int getAttributesScope(String name)
   {
      // The first scope with a non-null value wins. A name bound in both page and request scope
      // reports PAGE_SCOPE.
      for(int scope=PAGE_SCOPE; scope<=APPLICATION_SCOPE; scope++)
         if(getAttribute(name,scope)!=null) return scope;
      return 0;
   }

   public Enumeration getAttributeNamesInScope(int scope)
   {
      switch(scope)
      {
         case PAGE_SCOPE: return attributes.keys();
         case REQUEST_SCOPE: return request.getAttributeNames();
         case SESSION_SCOPE: return session==null ? new Hashtable().keys() : session.getAttributeNames();
         case APPLICATION_SCOPE: return application.getAttributeNames();
      }
      throw new IllegalArgumentException("Invalid scope "+scope);
   }

   public javax.servlet.jsp.JspWriter getOut() { return out; }

   public HttpSession getSession() { return session; }

   public Object getPage() { return servlet; }

   public ServletRequest getRequest() { return request; }

   public ServletResponse getResponse() { return response; }

   public Exception getException()
   {
      // Reads the attribute that handlePageException and HttpStream.processRequest set before an
      // error page runs.
      Object e=request.getAttribute("javax.servlet.jsp.jspException");
      return e instanceof Exception ? (Exception)e : null;
   }

   public ServletConfig getServletConfig() { return config; }

   public ServletContext getServletContext() { return application; }

   /**
    * A relative path is taken from the directory of the page's own servlet path.
    */
   String resolve(String path)
   {
      if(path.startsWith("/")) return path;
      String s=((HttpServletRequest)request).getServletPath();
      // Example: servlet path "/shop/cart.jsp" and path "item.jsp" give "/shop/item.jsp". With no
      // slash in the servlet path, lastIndexOf gives -1, the prefix is "", and the path comes back
      // unchanged.
      return s.substring(0,s.lastIndexOf('/')+1)+path;
   }

   public void forward(String path) throws ServletException,IOException
   {
      // The page's buffered output is dropped first, so the response carries only the target's
      // output.
      out.clearBuffer();
      request.getRequestDispatcher(resolve(path)).forward(request,response);
   }

   /**
    * Inside a body tag the included output goes into the body content, in its place: the
    * response's stream is swapped for one that collects it, as a forward swaps in NullStream.
    */
   public void include(String path) throws ServletException,IOException
   {
      if(!(out instanceof BodyContent))
      {
         // The page's buffered output is flushed first, so it comes before the included output in
         // the response.
         out.flush();
         request.getRequestDispatcher(resolve(path)).include(request,response);
         return;
      }
      // Unlike initialize, this does not unwrap the response, so include inside a body tag needs
      // the server's Response directly.
      Response r=(Response)response;
      HttpStream s=r.getStream();
      final ByteArrayOutputStream b=new ByteArrayOutputStream();
      // Flushed before the swap so that output already written through the response goes to the
      // real stream and not into the body content.
      r.flushPw();
      // Only the write methods are overridden: every byte the included page produces is collected
      // in b.
      r.setStream(new NullStream(1,1)
      {
         public void write(byte[] a) { b.write(a,0,a.length); }
         public void write(byte[] a,int off,int len) { b.write(a,off,len); }
         public void write(int v) { b.write(v); }
      });
      try { request.getRequestDispatcher(resolve(path)).include(request,response); }
      finally { r.setStream(s); }
      // ByteArrayOutputStream.toString decodes with the platform default charset.
      out.write(b.toString());
   }

   public void handlePageException(Exception e) throws ServletException,IOException
   { handlePageException((Throwable)e); }

   /**
    * Forwards to the error page with the exception set, or rethrows it when the page has none.
    */
   public void handlePageException(Throwable t) throws ServletException,IOException
   {
      // The exception is stored where getException finds it. The forward then discards the page's
      // buffered output.
      if(errorPageURL!=null)
      {
         request.setAttribute("javax.servlet.jsp.jspException",t);
         forward(errorPageURL);
         return;
      }
      if(t instanceof ServletException) throw (ServletException)t;
      if(t instanceof IOException) throw (IOException)t;
      // Any other Throwable, including runtime exceptions and errors, is wrapped in a
      // ServletException.
      throw new ServletException(t);
   }

   public javax.servlet.jsp.tagext.BodyContent pushBody()
   {
      // The new BodyContent wraps the current writer and becomes out; it is the debug variant in
      // JSP debug mode.
      BodyContent b=ServerThread.isJspDebug ? new JspDebugBodyContent(out) : new BodyContent(out);
      out=b;
      return b;
   }

   public javax.servlet.jsp.JspWriter popBody()
   {
      // Precondition: out is a BodyContent. Called on the page's own writer, the cast throws
      // ClassCastException.
      out=((BodyContent)out).getEnclosingWriter();
      return out;
   }
}
