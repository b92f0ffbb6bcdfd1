/*
 * Adds a primary recipient: the tag's evaluated body text is appended to the to list of the
 * nearest enclosing SendMail, which refuses to send while that list is empty.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailTo extends BodyTagSupport 
{
	SendMail mailtag=null;

public MailTo() { }

public int doStartTag ( ) throws JspTagException 
{
	if ( ! (pageContext.getPage()instanceof JspBaseClass ) )
		return SKIP_BODY;
    mailtag=(SendMail)findAncestorWithClass(this, (sendMailClass!=null) ? sendMailClass : ( sendMailClass=classForName("obvetor.jsp.tagext.SendMail") ) );
    if ( mailtag==null )  
    	throw new JspTagException("emailAttach must be specified within a \"email\" tag");
    return EVAL_BODY_TAG;
}

public int doAfterBody() throws JspTagException
{
  	// This is reached only after doStartTag found the parent, and the body string, including any
  	// surrounding whitespace, becomes one recipient entry.
  	mailtag.setTo(bodyContent.getString());
	return SKIP_BODY;
}

public int doEndTag() 
{ 
	return EVAL_PAGE; 
}

static Class  sendMailClass=null;

static Class classForName(String name) 
{
	try {
		return Class.forName(name);
	}
	catch (ClassNotFoundException e) 
	{
		throw new NoClassDefFoundError(e.getMessage());
	}
}
}
