/*
 * Provides the JSP factory: initialize registers the one static instance as the default
 * javax.servlet.jsp.JspFactory. getPageContext takes a page context from CommData and initializes
 * it with the arguments of the call. releasePageContext hands the context back through its release
 * method. getEngineInfo reports specification version "1.2".
 */
package obvetor.jsp;

import obvetor.server.common.CommData;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;

public class JspFactory extends javax.servlet.jsp.JspFactory
{
   static final String version="1.2";
   static JspFactory instance=new JspFactory();

   public static void initialize()
   {
      setDefaultFactory(instance);
   }

   public javax.servlet.jsp.PageContext getPageContext(Servlet servlet,ServletRequest request,
         ServletResponse response,String errorPageURL,boolean needsSession,int bufferSize,boolean autoflush)
   {
      PageContext ret=CommData.getJspPageContext();
      // The inherited getPageContext signature declares no checked exceptions, so an IOException
      // from initialize is rethrown wrapped in IllegalStateException.
      try {ret.initialize(servlet,request,response,errorPageURL,needsSession,bufferSize,autoflush);}
      catch(IOException io) { throw new IllegalStateException(io); }
      return ret;
   }

   public void releasePageContext(javax.servlet.jsp.PageContext pageContext)
   { pageContext.release(); }

   public JspEngineInfo getEngineInfo()
   {
      JspEngineInfo info=new JspEngineInfo() {
         public String getSpecificationVersion() { return version; }
      };
      return info;
   }
   
}
