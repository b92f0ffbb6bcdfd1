package obvetor.jsp.tagext;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Prints the translation of ref from the enclosing xltFile tag. When there is none, the tag's own
 * body is output unchanged.
 */
public class Translate extends BodyTagSupport {

    protected String ref = "";
    /**
     * Constructor
     */
    public Translate() {
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     Called at start tag.
    
     @throws JspTagException
     A tag-specific problem occurred.
     This exception will be wrapped and rethrown by JSP.
     */
    public int doStartTag() throws JspTagException {
        TranslationFile ancestor = 
            (TranslationFile) findAncestorWithClass(this, translationFileClass != null
							       ? translationFileClass
							       : (translationFileClass = loadClass("obvetor.jsp.tagext.TranslationFile")));
        if (ancestor == null)
            throw new JspTagException("The \"xlt\" tag must be nested within a \"xltFile\" tag.");
        // Null when no table was chosen for this request or the table has no entry for ref.
        String translated = ancestor.map(ref);
        // The body is buffered and evaluated only when no translation exists. Otherwise the
        // translation replaces it.
        int ret = EVAL_BODY_BUFFERED;
        if (translated != null) {
            try {
                pageContext.getOut().print(translated);
                ret = SKIP_BODY;
            } catch (IOException e) {
                throw new JspTagException("I/O Error: " + e.toString());
            }
        }
        return ret;
    }

    /**
     Called after the body was evaluated; writes the untranslated body out.
    
     @throws JspTagException
     A tag-specific problem occurred.
     This exception will be rethrown by JSP.
     */
    public int doAfterBody() throws JspTagException {
        try {
            // The buffer is written to the enclosing writer and then cleared. Returning SKIP_BODY
            // ensures the body is evaluated only once.
            bodyContent.writeOut(getPreviousOut());
        } catch (IOException e) {
            throw new JspTagException("I/O Error: " +
                              e.toString());
        }
        bodyContent.clearBody();
        return SKIP_BODY;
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
    static Class loadClass(String name)
    {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    /**
     * Cached on first lookup in doStartTag.
     */
    static Class translationFileClass = null;
}
