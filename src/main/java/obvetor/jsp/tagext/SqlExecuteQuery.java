/*
 * Runs a SQL query against a JNDI DataSource and evaluates the tag body once for each row,
 * exposing the open ResultSet as a page attribute. doStartTag first resolves the connection name,
 * either from its own attribute or from an enclosing SqlConnection tag. It then resolves the
 * query, either from its own attribute or from the page attribute named by queryRef. It opens the
 * connection, executes the query and positions the cursor on the first row. doAfterBody flushes
 * each row's output and advances the cursor. doEndTag and doFinally release the connection,
 * statement and result set through cleanup.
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
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.sql.DataSource;

/**
 * Executes a query and evaluates the body once for each row of the result.
 * The connection may be given directly in this tag or by an enclosing
 * SqlConnection tag; the query may be given directly or through a
 * "queryRef" page attribute.
 */
public class SqlExecuteQuery extends BodyTagSupport implements TryCatchFinally {

	protected String connection = null;
	protected String queryRef = null;
	protected String query = null;
	protected String resultSet = null;
	/**
	 * These hold the resources opened in doStartTag until the tag finishes; only cleanup closes
	 * them and resets them to null.
	 */
	protected Connection con = null;
	protected Statement stmt = null;
	protected ResultSet result = null;
	/**
	 * Shared by every instance of this class, and created on first use inside the class-locked
	 * block in doStartTag.
	 */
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

	public String getResultSet() {
		return resultSet;
	}
	
	public void setResultSet(String resultSet) {
		this.resultSet = resultSet;
	}

	/**
	 * Closes the result set, then the statement, then the connection, ignoring close errors so
	 * that one failure does not skip the rest. Nulling the fields makes a second call, such as
	 * doFinally after doEndTag, do nothing.
	 */
	void cleanup() {

		if(result != null)
			try {
				result.close();
			} catch(Exception e) {}
		if(stmt != null)
			try {
				stmt.close();
			} catch(Exception e) {}
		if(con != null)
			try {
				con.close();
			} catch(Exception e) {}
		stmt = null;
		result = null;
		con = null;
	}
	
	public int doStartTag() throws JspTagException {

		if(!(pageContext.getPage() instanceof JspBaseClass))
			return SKIP_BODY;

		// These local copies take the ancestor default and the JNDI prefix, so the attribute
		// fields keep the values the page set.
		String connection = this.connection;
		String query = this.query;

		// If no "connection" attribute is given, the JNDI name
		// is taken from an enclosing SqlConnection tag.

		if(connection == null) {
			Tag parent = findAncestorWithClass(this, SqlConnection.class);
			if (parent == null) {
				throw new JspTagException("SqlExecuteQuery must specify a JNDI connection name via \"connection\" attribute or by nesting inside a SqlConnection tag");
			}
			connection = ((SqlConnection) parent).getJndiName();
		}

		// And, we need the query

		if(query == null) {
			if(queryRef == null) {
				throw new JspTagException("SqlExecuteQuery must specify a query, directly via \"query\" or via a \"queryRef\" reference to a SqlQuery tag");
			} else {
				// The attribute must hold a String; a missing or empty value is rejected the same
				// way.
				query = (String) pageContext.getAttribute(queryRef);
				if(query == null || query.equals("")) {
					throw new JspTagException("SqlExecuteQuery: No query");
				}
			}
		}

		// For example, "mydb" becomes "java:comp/env/jdbc/mydb", while a name already starting
		// with the prefix is used unchanged.
		if(!connection.startsWith("java:comp/env/jdbc/")) {
			connection = new StringBuffer().append("java:comp/env/jdbc/").append(connection).toString();
		}

		try {

			DataSource ds;
			// Creation and lookup share the class lock, so concurrent requests build only one
			// InitialContext.
			synchronized(SqlExecuteQuery.class) {
				if(ctx == null)
					ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(connection);
			}
			if(ds == null)
				throw new JspTagException(new StringBuffer().append("Datasource \"").append(connection).append("\" not found").toString());
	
			con = ds.getConnection();

		} catch(Exception e) {
			// Every failure in the block above is rewrapped here with the connection name,
			// including the "not found" exception thrown inside it.
			throw new JspTagException(new StringBuffer().append("Error getting connection \"").append(connection).append("\": ").append(e.toString()).toString());
		}

		// Execute the query
		
		try {
			stmt = con.createStatement();
			result = stmt.executeQuery(query);

			// An empty result skips the body; the resources are still closed by doEndTag and
			// doFinally.
			if(!result.next())
				return SKIP_BODY;

		} catch(SQLException e) {
			cleanup();
			throw new JspTagException(new StringBuffer().append("Error executing \"").append(query).append("\": ").append(e.toString()).toString());
		}

		// The name comes from the resultSet attribute and matches the scripting variable that
		// SqlExecuteQueryTei declares.
		pageContext.setAttribute(resultSet, result);
		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws JspTagException {

		try {
			// The row's buffered output goes to the enclosing writer and is then cleared, so the
			// output of successive rows does not pile up in the buffer.
			bodyContent.writeOut(getPreviousOut());
		} catch(IOException e) {
			throw new JspTagException(new StringBuffer().append("I/O Error: ").append(e.toString()).toString());
		}
		bodyContent.clearBody();

		// Move to the next row; the body is evaluated again while rows remain

		try {
			// The body has just run on the current row; a false result from next() ends the loop.
			if (!result.next())
				return SKIP_BODY;
			return EVAL_BODY_BUFFERED;
		} catch(SQLException e) {
			cleanup();
			throw new JspTagException(new StringBuffer().append("SQL Error: ").append(e.toString()).toString());
		}
	}

	public int doEndTag() {
		cleanup();
		return EVAL_PAGE;
	}

	/**
	 * Rethrowing lets the exception propagate, while doFinally still closes the resources.
	 */
	public void doCatch(Throwable t) throws Throwable {
		throw t;
	}

	public void doFinally() {
		cleanup();
	}
}
