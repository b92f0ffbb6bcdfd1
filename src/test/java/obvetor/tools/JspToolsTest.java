/*
 * Tests two command-line JSP tools. The first test runs JspDebug in its own JVM to turn a page
 * into Java source, compiles that source, and deletes the page. It then runs the generated class's
 * main, which must start a server that still serves the page. The other two tests run
 * JspParser.main on a page whose include directive is written in plain JSP syntax or in XML
 * syntax, and check that the included text reaches standard output.
 */
package obvetor.tools;

import static org.junit.Assert.*;

import obvetor.jsp.JspParser;
import obvetor.server.common.HttpStreamTest;
import obvetor.server.conn.ServerThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

public class JspToolsTest {
    /**
     * Creates any missing parent directories first, and returns the file so callers can keep its
     * path.
     */
    static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** JspDebug's output, compiled and run, serves its page from the class once the source is gone. */
    @Test
    public void jspDebugOutputServesItsPageFromTheClass() throws Exception {
        File dir = Files.createTempDirectory("jspdebug").toFile();
        int port = HttpStreamTest.freePort();
        // The include pulls in "answer" and the expression yields 42, so the served body must be
        // "answer=42".
        File page = write(dir, "site/shop/page.jsp", "<%@ include file=\"inc.html\" %>=<%= 6 * 7 %>");
        write(dir, "site/shop/inc.html", "answer");
        write(dir, "jsp/.keep", "");
        File out = new File(dir, "out");
        out.mkdirs();
        String ini = write(dir, "web.ini", "server.address: 127.0.0.1\nserver.port: " + port + "\nmaxUsers: 2\n"
            + "tempDir: " + dir + "\napplication.default.dir: " + dir + "/site\n"
            + "application.default.jspDir: " + dir + "/jsp\n").getPath();
        // the tool runs as its own program, as its output does after it
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), JspDebug.class.getName(), "-d", out.getPath(), "-c", ini,
            "/shop/page.jsp").inheritIO().start();
        // A non-zero exit code from the tool would fail the test here, before compiling.
        assertEquals(0, tool.waitFor());
        // Compiles the page.java that JspDebug wrote into out against the test classpath, with
        // annotation processing turned off.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp",
            System.getProperty("java.class.path"), "-d", out.getPath(), out + "/page.java"));
        // With the page gone, a correct response can only come from the compiled class, not from
        // re-reading the JSP.
        assertTrue(page.delete());
        // The class is named "page" in the default package, and its loader delegates to the test's
        // loader so it can see the server classes.
        Class main = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader()).loadClass("page");
        // Gets the same ini, so the server listens on the port chosen above; the test connects as
        // soon as main returns.
        main.getMethod("main", String[].class).invoke(null, (Object) new String[] {"-c", ini});
        String r;
        try {
            Socket c = new Socket("127.0.0.1", port);
            c.getOutputStream().write("GET /shop/page.jsp HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            r = new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
            c.close();
        } finally {
            // Shuts the server down even when the request fails, so the next test can start its
            // own.
            ServerThread.initiateShutdown();
        }
        assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.endsWith("\r\n\r\nanswer=42"));
        assertTrue(r, r.contains("\r\nServer: JspDebug.com "));
    }

    @Test
    public void jspParserReadsTheIncludesOfAPageGivenByAbsolutePath() throws Exception {
        File dir = Files.createTempDirectory("jspparser").toFile();
        write(dir, "inc/head.jsp", "<p>included head</p>");
        File page = write(dir, "page.jsp", "<%@ include file=\"inc/head.jsp\" %>");
        // Both streams are captured so the test can require that nothing is written to standard
        // error; finally puts the originals back.
        PrintStream stdout = System.out, stderr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            JspParser.main(new String[] {page.getAbsolutePath()});
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        assertEquals("", err.toString());
        assertTrue(out.toString(), out.toString().contains("included head"));
    }

    @Test
    public void jspParserReadsTheIncludeOfAnXmlDocument() throws Exception {
        File dir = Files.createTempDirectory("jspparser").toFile();
        write(dir, "inc/head.jsp", "<p>included head</p>");
        // The same include as the previous test, but as a jsp:directive.include element inside a
        // jsp:root document.
        File page = write(dir, "doc.jsp", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"1.2\">"
            + "<jsp:directive.include file=\"inc/head.jsp\"/></jsp:root>");
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            JspParser.main(new String[] {page.getAbsolutePath()});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("included head"));
    }
}
