package obvetor.jsp.tagext;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Names the JNDI data source for the sql tags nested inside it that give no "connection".
 */
public class SqlConnection extends TagSupport {

	protected String jndiName = null;

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public int doStartTag() {
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() {
		return EVAL_PAGE;
	}
}
