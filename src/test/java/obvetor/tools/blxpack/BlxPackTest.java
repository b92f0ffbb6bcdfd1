/*
 * Tests BlxPack.writeWar, which takes a vector of pairs, each an archive path and the file to copy
 * there, and writes a WAR zip. The test checks that entries are stored under their path without
 * the leading slash, that file contents are copied byte for byte, and that a web.xml naming the
 * application is added.
 */
package obvetor.tools.blxpack;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

public class BlxPackTest {
    static String file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    static String read(ZipFile zip, String name) throws Exception {
        ZipEntry e = zip.getEntry(name);
        assertNotNull(name, e);
        // Fails with the entry name as the message if the entry is absent, then decodes the whole
        // entry as UTF-8.
        return new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
    }

    /** URL entries at their paths, WEB-INF resources below WEB-INF, and a web.xml naming the application. */
    @Test
    public void writesEntriesAndWebXml() throws Exception {
        File dir = Files.createTempDirectory("war").toFile();
        Vector entries = new Vector();
        entries.addElement(new String[] {"/index.html", file(dir, "i.html", "<p>home</p>")});
        entries.addElement(new String[] {"/docs/page.jsp", file(dir, "p.jsp", "<%= 1 + 1 %>")});
        // A path already below WEB-INF must keep its place there in the archive.
        entries.addElement(new String[] {"/WEB-INF/classes/x/A.class", file(dir, "A.class", "cafe")});
        File war = new File(dir, "shop.war");
        BlxPack.writeWar(war.getPath(), "shop", entries);
        ZipFile zip = new ZipFile(war);
        // The three given entries plus the generated WEB-INF/web.xml make four.
        assertEquals(4, zip.size());
        assertEquals("<p>home</p>", read(zip, "index.html"));
        assertEquals("<%= 1 + 1 %>", read(zip, "docs/page.jsp"));
        assertEquals("cafe", read(zip, "WEB-INF/classes/x/A.class"));
        assertTrue(read(zip, "WEB-INF/web.xml").contains("<display-name>shop</display-name>"));
        zip.close();
    }
}
