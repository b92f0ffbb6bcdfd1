/*
 * Describes one mail attachment: attributes set its file path, part name, charset, content type
 * and disposition, and doStartTag hands the handler to the enclosing SendMail, which reads these
 * fields while writing the MIME part. When no file is given, the evaluated body that doAfterBody
 * saves in bodyString is sent instead.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailAttachment extends BodyTagSupport {
	String file=null,name=null,charset="us-ascii";
	boolean plainText=false;
	String contentType="text/html";
	String dispositionType="attachment";
	String dispositionFilename=null;
	String bodyString=null;
	
public MailAttachment() {}

public void setFile(String f)   		{file=f; }

public void setName(String n)   { name=n; }

public void setCharset(String c)   {charset=c; }

/**
 * The match ignores case, and only yes, true, y, t and 1 count as true, so "on" or an empty string
 * give false and a null value throws NullPointerException.
 */
boolean isTrue(String val) {
	String lv=val.toLowerCase();
	if ( lv.equals("yes") || lv.equals("true") || lv.equals("y") || lv.equals("t") || lv.equals("1") ) 
		return(true);
	else
		return(false);
	}
	
public void setPlainText(String p)   {
	plainText=isTrue(p);
	}

public void setContentType(String ct)   { contentType=ct; }

public void setTargetFilename(String f)   { dispositionFilename=f; }

public void setInline(String p)   {
	if ( isTrue(p) )
		dispositionType="inline";
	else
		dispositionType="attachment";
	}
	
String getBodyString() {
	return bodyString;
	}	

/**
Registers this attachment with the enclosing email tag.
*/
public int doStartTag ( ) throws JspTagException {
    if ( ! (pageContext.getPage()instanceof JspBaseClass ) )
			return SKIP_BODY;
	// The SendMail class is looked up once and cached in the static field; findAncestorWithClass
	// then returns the nearest enclosing tag of that class, or null.
	SendMail smailparent=(SendMail)findAncestorWithClass(this, (sendMailClass!=null) ? sendMailClass : ( sendMailClass=classForName("obvetor.jsp.tagext.SendMail") ) );
	if ( smailparent==null )  
			throw new JspTagException("emailAttach must be specified within a \"email\" tag");
	smailparent.addAttach(this);
	return EVAL_BODY_TAG;
	}

public int doAfterBody() throws JspTagException {
	bodyString=bodyContent.getString();
	return SKIP_BODY;
	}
	
public int doEndTag() { return EVAL_PAGE; }

static Class  sendMailClass=null;

static Class classForName(String name) {
	try {
		return Class.forName(name);
		}
	catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
