/*
 * Tests TagExtractor. scan walks a directory of pages and gathers the xlt tags inside each xltFile
 * block into a table keyed by file. write then writes one translation file for each entry and
 * returns the list of files written.
 */
package obvetor.tools.i18n;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class TagExtractorTest {
    static File page(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** Inner tags keep their text; a block without a file attribute is skipped; pages below share one file. */
    @Test
    public void writesOneTranslationFilePerXltFileWithNestedTags() throws Exception {
        File dir = Files.createTempDirectory("xlt").toFile();
        // a.jsp binds the tag library to prefix t and sub/b.jsp binds it to blx, so tags must be
        // found through the taglib directive, not by a fixed prefix.
        page(dir, "a.jsp", "<%@ taglib prefix=\"t\" uri=\"/blx.tld\" %>\n"
            + "<t:xltFile file=\"msgs.txt\">\n"
            + "<p><t:xlt ref=\"greeting\">Hello <b>World</b> now</t:xlt></p>\n"
            + "<t:xlt ref=\"two\">one\n<i>two</i></t:xlt>\n"
            + "</t:xltFile>\n"
            + "<t:xltFile><t:xlt ref=\"lost\">x</t:xlt></t:xltFile>\n");
        // Names "Msgs.txt" and reuses ref "greeting", yet only msgs.txt is written and its first
        // "greeting" text is kept.
        page(dir, "sub/b.jsp", "<%@ taglib prefix=\"blx\" uri=\"/blx.tld\" %>\n"
            + "<blx:xltFile file=\"Msgs.txt\"><blx:xlt ref=\"bye\">Bye <a href=\"x\">now</a></blx:xlt>"
            + "<blx:xlt ref=\"greeting\">again</blx:xlt></blx:xltFile>\n");
        Hashtable allFiles = new Hashtable();
        TagExtractor.scan(dir, "shop", allFiles, null);
        Vector written = TagExtractor.write(dir, "shop", allFiles);
        assertEquals(1, written.size());
        String text = new String(Files.readAllBytes(new File(dir, "msgs.txt").toPath()), "UTF-8");
        // Expected layout: a header line, then for each page a comment with its absolute path
        // followed by ref=text lines. A line break inside a text continues on a new line that
        // starts with "-".
        assertEquals("; Translation file msgs.txt of application shop\n"
            + "; " + new File(dir, "a.jsp").getAbsolutePath() + "\n"
            + "greeting=Hello <b>World</b> now\n"
            + "two=one\n"
            + "-<i>two</i>\n"
            + "; " + new File(dir, "sub/b.jsp").getAbsolutePath() + "\n"
            + "bye=Bye <a href=\"x\">now</a>\n", text.replace("\r\n", "\n"));
    }
}
