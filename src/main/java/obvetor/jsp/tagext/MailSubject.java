/*
 * Sets the subject of the enclosing SendMail message from this tag's evaluated body text, after
 * doStartTag locates that parent through findAncestorWithClass.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailSubject extends BodyTagSupport
{
	SendMail mailtag=null;
	
public MailSubject() { }

public int doStartTag ( ) throws JspTagException 
{
    if ( ! (pageContext.getPage()instanceof JspBaseClass ) )
    {	return SKIP_BODY;
	}
	mailtag=(SendMail)findAncestorWithClass(this, (sendMailClass!=null) ? sendMailClass : ( sendMailClass=classForName("obvetor.jsp.tagext.SendMail") ) );
	if ( mailtag==null )  
	{	throw new JspTagException("emailAttach must be specified within a \"email\" tag");
	}
	// EVAL_BODY_BUFFERED has the same value as the EVAL_BODY_TAG returned by the recipient tags,
	// so the body is buffered into bodyContent.
	return EVAL_BODY_BUFFERED;
}

public int doAfterBody() throws JspTagException
{
	// Unlike the recipient setters, setSubject replaces the value, so with several subject tags
	// the last one wins.
	mailtag.setSubject(bodyContent.getString());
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
