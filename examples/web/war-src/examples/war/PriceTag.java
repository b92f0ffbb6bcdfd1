/*
 * Writes the amount attribute followed by " EUR" to the page and skips the tag body; an I/O error
 * is rethrown as a JspException.
 */
package examples.war;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** The tag shop:price of WEB-INF/tlds/shop.tld: prints its amount with the currency. */
public class PriceTag extends TagSupport {
    String amount;

    /**
     * The container passes the tag's amount attribute through this setter before doStartTag.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int doStartTag() throws JspException {
        try {
            pageContext.getOut().print(amount + " EUR");
        } catch (IOException e) {
            throw new JspException(e.toString());
        }
        return SKIP_BODY;
    }
}
