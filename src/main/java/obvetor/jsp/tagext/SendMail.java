/*
 * Composes and sends one mail message over SMTP from a JSP tag. While the body is evaluated, child
 * tags put recipients, a subject and attachments into the fields here. doAfterBody then connects
 * to host, writes the headers, the text and any MIME parts, and closes the session, and doEndTag
 * clears the lists.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import java.util.Base64;
import sun.net.smtp.SmtpClient;

public class SendMail extends BodyTagSupport {
	protected String host=null;
	protected String from=null;
	protected String subject=null;
	/**
	 * to starts empty and needs at least one entry before sending; cc, bcc and attach stay null
	 * until their first entry, and null means none.
	 */
	protected Vector to=new Vector(); 
	protected Vector cc=null; 
	protected Vector bcc=null; 
	protected Vector attach=null;
	protected String charset="us-ascii";
	/**
	 * When this is true and attachments exist, the tag body is left out and only the attachment
	 * parts are sent.
	 */
	protected boolean noText=false;
	
public String getHost() { return host; }
public void setHost(String h) { host=h; }
public String getFrom() { return from; }
public void setFrom(String f) { from=f; }				
public void setSubject(String s) {subject=s; }
public void setTo(String s) { to.addElement(s); }
public void setCc(String s) { 
	if ( cc==null )
		cc=new Vector();
	cc.addElement(s); 
	}
public void setBcc(String s) { 
	if ( bcc==null )
		bcc=new Vector();
	bcc.addElement(s); 
	}
	
public void setNoText(String p)   {
	String lp=p.toLowerCase();
	if ( lp.equals("yes") || lp.equals("true") || lp.equals("y") || lp.equals("t") || lp.equals("1") )
		noText=true;
	else
		noText=false;
	}

public SendMail() {
	super();
	}

public int doStartTag ( ) throws JspTagException {
	if ( ! (pageContext.getPage()instanceof JspBaseClass ) )
			return SKIP_BODY;
     return EVAL_BODY_TAG;
	}

void addAttach(MailAttachment a) {
	if ( attach==null )
		attach=new Vector();
	attach.addElement((Object)a);
	}

/**
Sends the message built from the collected recipients, the tag body and any attachments.
*/
public int doAfterBody() throws JspTagException {
	// The child tags have already run at this point, because they are part of this tag's body.
	if ( to.size()<=0 ) throw new JspTagException("At least one \"To\" must be provided.");
	SmtpClient s=null;
	try {
		boolean isMultipart=( attach!=null && attach.size()>0 );
		s = new SmtpClient(host);
		s.from(headerValue(from));
		int i;
		for ( i=0; i<to.size(); i++ )
			s.to(headerValue((String)to.elementAt(i)));
		if ( cc!=null )
		for ( i=0; i<cc.size(); i++ )
			s.to(headerValue((String)cc.elementAt(i)));
		// Bcc addresses go only into the SMTP envelope, and no header below names them, so other
		// recipients can't see them.
		if ( bcc!=null )
		for ( i=0; i<bcc.size(); i++ )
			s.to(headerValue((String)bcc.elementAt(i)));
		PrintStream message = s.startMessage();
		message.print("From: ");
		message.print(headerValue(from));
		message.print("\n");
		message.print("To: ");
		for ( i=0; i<to.size(); i++ ) {
			if ( i>0 )
				message.print(", ");
			message.print(headerValue((String)to.elementAt(i)));
			}
		message.print("\n");
		if ( cc!=null ) {
			message.print("CC: ");
			for ( i=0; i<cc.size(); i++ ) {
				if ( i>0 )
					message.print(", ");
				message.print(headerValue((String)cc.elementAt(i)));
				}
			message.print("\n");
			}
		if ( subject!=null )   {
			message.print("Subject: ");
			message.print(headerValue(subject));
			message.print("\n");
			}
		String boundary=null;
		Base64.Encoder base64=null;

		if ( isMultipart ) {
			base64 = Base64.getMimeEncoder();
   			// The time in milliseconds makes the boundary vary from one message to the next.
   			boundary="--------------BlazixJspAttachment"+new Long(System.currentTimeMillis()).toString()+"____";
   			message.print("Mime-Version: 1.0\n");
   			message.print("Content-Type: multipart/mixed; boundary=\"");
   			message.print(boundary);
   			message.print("\"\n");
			// This blank line ends the header block, and the line after it is a preamble that MIME
			// readers skip.
			message.print("\n");
			message.print("This is a multi-part message in MIME format\n");
			if ( ! noText ) {
				message.print("--");
				message.print(boundary);
				message.print("\n");
				message.print("Content-Type: text/plain; charset=");
				message.print(charset);
				message.print("\n");
				message.print("Content-Transfer-Encoding: 7bit\n");
				message.print("\n");
				}
			}
		else message.print("\n");
		// The body is sent unless a multipart message has noText set; for example, with noText
		// true and no attachment tags, the body is still sent.
		if ( ! isMultipart || ! noText )   
			message.print(bodyContent.getString());
		// a boundary line must start a line of its own, also after a body without a final newline
		if ( isMultipart && ! noText )
			message.print("\n");
		
		if ( isMultipart ) {
	   		for ( i=0; i<attach.size(); i++ ) 	{
				MailAttachment a=(MailAttachment)attach.elementAt(i);
				message.print("--");
				message.print(boundary);
				message.print("\n");
				message.print("Content-Type: ");
				message.print(headerValue(a.contentType)); 
				if ( a.charset!=null ) {
					message.print("; charset=");
					message.print(headerValue(a.charset));
					}
				if ( a.name!=null ) {
					message.print("; name=\"");
	    				message.print(headerValue(a.name));
	    				message.print("\"");
					}
				message.print("\n");
				message.print("Content-Transfer-Encoding: ");
				if ( a.plainText ) 
					message.print("7bit\n");
				else
					message.print("base64\n");
				message.print("Content-Disposition: ");
				message.print(headerValue(a.dispositionType));
				if ( a.dispositionFilename!=null )   {
					message.print("; filename=\"");
					message.print(headerValue(a.dispositionFilename));
					message.print("\"\n");
					}
				else 
					message.print("\n");
				message.print("\n");
				
				if ( a.file!=null ) {
					File attFile=new File(a.file);
					FileInputStream fis=new FileInputStream(attFile);
					// The array is sized from the file length, and the loop reads until the array
					// is full or read reports end of stream, because one read call may return
					// fewer bytes.
					int length=(int)attFile.length();
					byte[] fileData=new byte[length];
					int off=0, n;
					while ( off<length && (n=fis.read(fileData,off,length-off))>0 )
						off+=n;
					fis.close();
					// plainText files are copied as raw bytes under 7bit, and the others go
					// through the MIME Base64 encoder, which breaks its output into lines of 76
					// characters.
					if ( a.plainText )
						message.write(fileData,0,length);
					else
						message.print(base64.encodeToString(fileData));
					} 
				else {
					// Without a file, the saved body text is used, and getBytes applies the
					// platform default charset before encoding.
					if ( a.plainText )
						message.print(a.getBodyString());
					else
						message.print(base64.encodeToString(a.getBodyString().getBytes()));
					}
				message.print("\n");
				}
			message.print("--");
			message.print(boundary);
			message.print("--");
			message.print("\n");
			}	
		message.flush();
		// This is reached only when every part was written; an IOException skips it and goes to
		// the finally block.
		s.closeServer();
		return SKIP_BODY; 
		
		}
	catch (IOException e) {
		throw new JspTagException("I/O Error: "+e.toString());
		}
	finally {
		// After an error the socket is dropped without ending the message, so no part of it is sent.
		if ( s!=null && s.serverIsOpen() )
			s.serverOutput.close();
		}
	}

/**
Continues evaluating the rest of the page.
*/
public int doEndTag() {
	// Only the lists are reset, so host, from, subject and noText keep their values in a reused
	// handler until they are set again.
	to=new Vector();
	cc=null;
	bcc=null;
	attach=null;
	return EVAL_PAGE;
	}

/**
 * Carriage returns and line feeds become spaces so that a value can't start an extra header line;
 * for example, "a\r\nb" becomes "a  b", and null passes through.
 */
private static String headerValue(String s) {
	if ( s==null )
		return null;
	return s.replace('\r',' ').replace('\n',' ');
	}


}
