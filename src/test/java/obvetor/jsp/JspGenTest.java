package obvetor.jsp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

public class JspGenTest {
    static void write(File f, String s) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(s);
        w.close();
    }

    @Test
    public void generatesAPageThatCompiles() throws Exception {
        File dir = Files.createTempDirectory("jsp").toFile();
        write(new File(dir, "inc.jsp"), "<p>included text</p>\n");
        write(new File(dir, "page.jsp"), "<%@ include file=\"/inc.jsp\" %>\n"
            + "<jsp:useBean id=\"d\" class=\"java.util.Date\" />\n"
            + "<jsp:setProperty name=\"d\" property=\"time\" value=\"0\" />\n"
            + "<blx:sqlConnection jndiName=\"shop\"><%= d %></blx:sqlConnection>\n");
        File java = JspParser.compileJspFile(dir, "page.jsp", dir, "Page", null);
        assertNotNull(java);
        String src = new String(Files.readAllBytes(java.toPath()));
        assertTrue(src.contains("included text"));
        assertTrue(src.contains("obvetor.jsp.tagext.SqlConnection"));
        assertTrue(src.contains("setTime"));
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none",
            "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), java.getPath());
        assertEquals(0, rc);
    }
}
