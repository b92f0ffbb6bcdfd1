/*
 * Tests XmlParser on a web.xml document and on a malformed one. The tree is walked through eltype,
 * content (the tag name or the text), sub (first child) and next (next sibling).
 */
package obvetor.utils;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

public class XmlParserTest {
    @Test
    public void readsAWebXmlWithoutFetchingItsDtd() throws Exception {
        // The DOCTYPE names an external DTD URL and declares the entity co in its internal subset,
        // so the entity must be resolved from the document itself.
        XmlParser p = new XmlParser(new StringReader("<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\"\n"
            + "  \"http://java.sun.com/dtd/web-app_2_3.dtd\" [ <!ENTITY co \"Acme &amp; Co\"> ]>\n"
            + "<!-- a comment -->\n"
            + "<web-app>\n"
            + "  <display-name>&co; &lt;shop&gt;</display-name>\n"
            + "  <listener><listener-class>a.B</listener-class></listener>\n"
            + "  <context-param x=\"1 &amp; 2\"><param-value>a<![CDATA[<b>]]>c<!-- c --></param-value></context-param>\n"
            + "</web-app>\n"));
        XmlElement root = p.parse();
        assertFalse(p.errorInFile());
        assertEquals(XmlElement.TAG, root.eltype);
        assertEquals("web-app", root.content);
        XmlElement name = root.sub;
        assertEquals("display-name", name.content);
        assertEquals(XmlElement.CONTENT, name.sub.eltype);
        // Both the declared entity and the built-in lt and gt are expanded in the text.
        assertEquals("Acme & Co <shop>", name.sub.content);
        XmlElement listener = name.next;
        assertEquals("listener-class", listener.sub.content);
        assertEquals("a.B", listener.sub.getIncludedContent());
        XmlElement param = listener.next;
        assertEquals("1 & 2", param.getAttribute("x"));
        // The CDATA section is taken as raw text and the comment adds nothing, giving "a<b>c".
        assertEquals("a<b>c", param.sub.getIncludedContent());
        assertNull(param.sub.sub.next);
        assertNull(param.next);
    }

    @Test
    public void reportsTheLineOfASyntaxError() throws Exception {
        XmlParser p = new XmlParser(new StringReader("<web-app>\n<servlet>\n</web-app>\n"));
        assertNull(p.parse());
        assertTrue(p.errorInFile());
        assertEquals(3, p.getErrorLine());
        assertNotNull(p.getError());
    }
}
