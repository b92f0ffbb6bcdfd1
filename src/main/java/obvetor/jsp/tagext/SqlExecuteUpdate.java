/*
 * Runs one SQL update statement through a JNDI DataSource when the tag starts, then includes the
 * body. The connection name comes from the tag's own attribute or from an enclosing SqlConnection
 * tag. The query comes directly or from the page attribute named by queryRef. The statement and
 * connection are closed before the body is evaluated, and a shared InitialContext is created once
 * under a class lock.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

public class SqlExecuteUpdate extends TagSupport {

	protected String connection = null;
	protected String queryRef = null;
	protected String query = null;
	protected Connection con = null;
	protected Statement stmt = null;
	static Context ctx = null;
	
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

	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Closes the statement, then the connection, ignoring close errors, and nulls both fields so a
	 * repeated call does nothing.
	 */
	void cleanup() {
		if(stmt != null)
			try {
				stmt.close();
			} catch(Exception e) {}
		if(con != null)
			try {
				con.close();
			} catch(Exception e) {}
		stmt = null;
		con = null;
	}
	
	public int doStartTag() throws JspTagException {

		if(!(pageContext.getPage() instanceof JspBaseClass))
			return SKIP_BODY;

		// These local copies take the ancestor default and the JNDI prefix without altering the
		// attribute fields.
		String connection = this.connection;
		String query = this.query;

		// If no "connection" attribute is given, the JNDI name
		// is taken from an enclosing SqlConnection tag.

		if(connection == null) {
			Tag parent = findAncestorWithClass(this, SqlConnection.class);
			if (parent == null) {
				throw new JspTagException("SqlGet must specify a JNDI connection name via \"connection\" attribute or by nesting inside a SqlConnection tag");
			}
			connection = ((SqlConnection) parent).getJndiName();
		}

		// And, we need the query

		if(query == null) {
			if(queryRef == null) {
				throw new JspTagException("SqlGet must specify a query, directly via \"query\" or via a \"queryRef\" reference to a SqlQuery tag");
			} else {
				query = (String) pageContext.getAttribute(queryRef);
				if(query == null || query.equals("")) {
					throw new JspTagException("SqlGet: No query");
				}
			}
		}

		// For example, "mydb" becomes "java:comp/env/jdbc/mydb".
		if(!connection.startsWith("java:comp/env/jdbc/")) {
			connection = new StringBuffer().append("java:comp/env/jdbc/").append(connection).toString();
		}

		try {

			// Establish a database connection

			DataSource ds;
			// Lazy creation and lookup of the shared context happen under one class-wide lock.
			synchronized(SqlExecuteUpdate.class) {
				if(ctx == null)
					ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(connection);
			}
			con = ds.getConnection();

		} catch(Exception e) {
			// Lookup and connection failures are rewrapped with the resolved JNDI name.
			throw new JspTagException(new StringBuffer().append("Error getting connection \"").append(connection).append("\": ").append(e.toString()).toString());
		}

		try {
			stmt = con.createStatement();
			// The update count returned here is not used.
			stmt.executeUpdate(query);		// execute and then close the connection

			// On success the resources are released immediately; on SQLException the catch
			// releases them before throwing.
			cleanup();

		} catch(SQLException e) {
			cleanup();
			throw new JspTagException(new StringBuffer().append("Error executing \"").append(query).append("\": ").append(e.toString()).toString());
		}

		// The body runs after the update has completed, with the connection already closed.
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspTagException {
		return EVAL_PAGE;
	}
}
