package obvetor.jsp.tagext;

import static org.junit.Assert.*;

import javax.servlet.jsp.tagext.Tag;

import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

import org.junit.Test;

public class BlxTaglibTest {
    /** What JspGen checks when it loads the library: each tag class is a Tag with a setter per attribute. */
    @Test
    public void everyTagClassLoadsWithASetterPerAttribute() throws Exception {
        XmlParser p = new XmlParser(new BlxTaglib());
        XmlElement taglib = p.parse();
        assertEquals("taglib", taglib.content);
        int tags = 0;
        for (XmlElement t = taglib.sub; t != null; t = t.next) {
            if (!t.content.equals("tag")) continue;
            tags++;
            Class cls = null;
            for (XmlElement e = t.sub; e != null; e = e.next)
                if (e.content.equals("tagclass")) cls = Class.forName(e.getIncludedContent());
            assertTrue(Tag.class.isAssignableFrom(cls));
            for (XmlElement e = t.sub; e != null; e = e.next) {
                if (!e.content.equals("attribute")) continue;
                String n = e.sub.getIncludedContent();
                cls.getMethod("set" + Character.toUpperCase(n.charAt(0)) + n.substring(1), String.class);
            }
        }
        assertEquals(14, tags);
    }
}
