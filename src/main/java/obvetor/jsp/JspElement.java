package obvetor.jsp;

import java.util.Vector;

/**
 * One parsed piece of a JSP file; elements chain through link into a singly linked list.
 */
public class JspElement
{
   public static final int typeText=1;    // Parts of a JSP file that are not inside a tag,script,expression or declaration fall into this category.
   public static final int typeTextNL=2;  // Same thing but the first character of this element is a newline.
   public static final int typeScript=3;  // <% ... %>
   public static final int typeExpr=4;    // <%= ... %>
   public static final int typeDirective=5; // <%@ directive%>
   public static final int typeDecl=6;    // <%! declaration %>
   public static final int typeStartTag=7; // Start tag custom or standard, but not empty tag.
   public static final int typeEndTag=8;   // End tag custom or standard.
   public static final int typeTag=9;      // Start tag custom or standard when it is an empty tag.

   JspElement link=null;
   /**
    * Stays 0 until set; the valid types are the constants 1 to 9 above.
    */
   int type=0;
   String content=null;
   Vector props=null;
      // For tags and directives
      // If this JspElement is a JSP Tag (hence this was built with a Taglib)
   Object taglib=null;
   int lNum=0; // Line number in JSP file where JspElement is.

//-------------------------------------------------------------------------
// set/get methods
//-------------------------------------------------------------------------

   public JspElement getLink() { return link; }

   /**
    * Replacing the link relinks the chain; JspElementList uses this to attach the next element.
    */
   public void setLink(JspElement elem) { link=elem; }

   public int getType() { return type; }
   public void setType(int type) { this.type=type; }

   public String getContent() { return content; }
   public void setContent(String content) { this.content=content; }

   public Object getTaglib() { return taglib; }
   public void setTaglib(Object taglib) { this.taglib=taglib; }

   public void setProps(Vector props) { this.props=props; }

   public Vector getProps() { return props; }

   public void setLineNumber(int lNum) { this.lNum=lNum; }

   public int getLineNumber() { return lNum; }
}
