/*
 * Runs one SQL query against a JNDI DataSource when the tag starts, writes the first column of the
 * first result row to the page and then includes the body, or skips the body when no row comes
 * back. The connection name comes from the connection attribute or an enclosing SqlConnection tag.
 * The query comes from the query attribute or from a page attribute named by queryRef. Connection,
 * statement and result set live in fields only during doStartTag, and cleanup closes them on each
 * path once the connection exists; the naming context is shared by all instances under the class
 * lock.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

public class SqlGet extends TagSupport
{
   protected String connection = null;
   protected String queryRef = null;
   protected String query = null;
   
   /**
    * Set and cleared within a single doStartTag call, so nothing stays open between tags.
    */
   protected Connection con = null;
   protected Statement stmt = null;
   protected ResultSet result = null;
   /**
    * Created on first use and then reused by every instance; read and written only inside the
    * block synchronized on SqlGet.class.
    */
   static Context ctx = null;
   static Class sqlConnectionClass;
   /**
    * Constructor
    */
   public SqlGet()
   {
   }
   
   public String getConnection() {
      return connection;
   }
   
   public void setConnection(String connection) {
      this.connection = connection;
   }
   
   public String getQueryRef() {
      return queryRef;
   }
   
   public void setQueryRef(String queryRef) {
      this.queryRef = queryRef;
   }
   
   public String getQuery() {
      return query;
   }
   
   /**
    * Closes in reverse order of opening, ignores close failures, and nulls the fields so a second
    * call does nothing.
    */
   void cleanup() 
   {
      if (result != null)
         try{result.close();} catch (Exception e) {}
      if (stmt != null)
        try{stmt.close();} catch (Exception e) {}
      if (con != null)
          try{con.close();} catch (Exception e) {}
      con = null;
      stmt = null;
      result = null;
   }
   
   public void setQuery(String query) {
      String oldQuery = this.query;
      this.query = query;
   }
   
   /**
    Called at start tag.
    
    @throws JspTagException
    A tag-specific problem occurred.
    This exception will be wrapped and rethrown by JSP.
    */
   public int doStartTag() throws JspTagException {
      if (!(pageContext.getPage() instanceof JspBaseClass)) 
         return SKIP_BODY;
      // Resolved values go into locals so the attributes keep their set values and a reused
      // handler resolves them again.
      String connection = this.connection;
      String query = this.query;
      
      if (connection == null) {
         SqlConnection connectionTag = (SqlConnection)
            findAncestorWithClass(this, 
               sqlConnectionClass != null ? sqlConnectionClass :
               (sqlConnectionClass = loadClass("obvetor.jsp.tagext.SqlConnection")));
         if (connectionTag == null) {
            throw new JspTagException("SqlGet must specify a "+
                                  "JNDI connection name via "+
                                  "\"connection\" attribute or by "+
                                  "nesting inside a SqlConnection tag");
         }
         connection = connectionTag.getJndiName();
      }

      if (query == null) {
         if (queryRef == null) {
            throw new JspTagException("SqlGet must specify a query, "+
                                      "directly via \"query\" or via "+
                                      "a \"queryRef\" reference to a "+
                                      "SqlQuery tag");
         }
         // PageContext.getAttribute(String) reads page scope only, so the query text must be
         // stored there under the queryRef name; an empty string counts as no query.
         query = (String)pageContext.getAttribute(queryRef);
         if (query == null || query.equals("")) {
            throw new JspTagException("SqlGet: No query");
         }
      }
      // A bare name gets the standard JNDI prefix, so "orders" becomes
      // "java:comp/env/jdbc/orders"; an already prefixed name is used unchanged.
      if (!connection.startsWith("java:comp/env/jdbc/")) {
         connection = "java:comp/env/jdbc/" + connection;
      }
      try {
         DataSource ds;
         synchronized (SqlGet.class) {
            if (ctx == null)  // Create the initial naming context if needed
               ctx = new InitialContext();
            ds = (DataSource) ctx.lookup(connection);
         }
         this.con = ds.getConnection();
      }
      catch (Exception e) {
         throw new JspTagException("Error getting connection "+
                                   "\"" + connection + "\": " +
                                   e.toString());
      }
      try
      {
         stmt = con.createStatement();
         result = stmt.executeQuery(query);
         // With no rows nothing is written and the body is skipped; otherwise only column 1 of the
         // first row is used and later rows are ignored.
         if (!result.next()) {
            cleanup();
            return SKIP_BODY;
         }
         String value = result.getString(1);
         // A SQL NULL writes nothing, but the body is still included.
         if (value != null)
            pageContext.getOut().write(value);
         cleanup();
         return EVAL_BODY_INCLUDE;
      }
      catch (SQLException e) {
         cleanup();
         throw new JspTagException("Error executing \""+query+
               "\": "+e.toString());
      }
      catch (IOException e) {
         cleanup();
         throw new JspTagException("I/O Error: "+e.toString());
      }
   }

   /**
    Called at end tag 
    
    @throws JspTagException
    A tag-specific problem occurred.
    This exception will be rethrown by JSP.
    */
   public int doEndTag() throws JspTagException {
      return this.EVAL_PAGE;
   }

   /**
    * Load a class by name.
    *
    * @param name  fully qualified name of class to load
    * @throws 	NoClassDefFoundError if class not found
    */
    static Class loadClass(String name) {
      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
