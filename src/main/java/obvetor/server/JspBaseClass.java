package obvetor.server;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Base class of every generated JSP page. Pages override _jspService, and outside debug mode the
 * two dependency methods; here both return null, which means the page is up to date.
 */
public abstract class JspBaseClass implements HttpJspPage
{
   ServletConfig config;

   public void init(ServletConfig config) throws ServletException
   {
      this.config=config;
      jspInit();
   }

   public ServletConfig getServletConfig() { return config; }

   public String getServletInfo() { return ""; }

   public void service(ServletRequest req,ServletResponse res) throws ServletException,IOException
   { _jspService((HttpServletRequest)req,(HttpServletResponse)res); }

   public void destroy() { jspDestroy(); }

   public void jspInit() {}

   public void jspDestroy() {}

   public String[] _obvetor_jsp_getDependentFiles() { return null; }

   public long[] _obvetor_jsp_getModTimes() { return null; }
}
