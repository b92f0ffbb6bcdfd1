/*
 * Serves JSP pages that use the blx tags and JSP directives through the full web server started in
 * process, and checks each response body over HTTP/1.0. start writes the pages into a temporary
 * site and compiles two helper classes into the server's class directory. It then writes an ini
 * with an in-memory H2 data source and starts the server along the main entry's path. get sends
 * one request and returns the body of a 200 response; every test shares the server and the
 * directory, and stop shuts the server down after the last one.
 */
package obvetor.jsp.tagext;

import static org.junit.Assert.*;

import obvetor.server.common.HttpStreamTest;
import obvetor.server.conn.ServerThread;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.JniConnect;
import obvetor.server.utils.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pages with the blx tags and JSP directives, served by the web server started in process on 127.0.0.1. */
public class BlxPagesTest {
    /**
     * Set once in start; every request goes to this port on 127.0.0.1.
     */
    static int port;
    /**
     * Temporary root holding the site, compiled classes, JSP output, temp files and logs.
     */
    static File dir;

    /**
     * Creates missing parent folders and returns the file, so the two Java sources can be handed
     * to the compiler.
     */
    static File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("blx").toFile();
        port = HttpStreamTest.freePort();
        // Only a French words file exists, while the pages name words.txt, so a translation
        // appears only when Accept-Language selects French.
        write("site/WEB-INF/words_fr.txt", "Hello=Bonjour\n");
        // An absolute path from the application root; the page in sub below names the same file
        // relative to its own folder.
        write("site/xlt.jsp", "<blx:xltFile file=\"/WEB-INF/words.txt\"><blx:xlt ref=\"Hello\">Hello</blx:xlt></blx:xltFile>");
        write("site/sub/xlt.jsp", "<blx:xltFile file=\"words.txt\"><blx:xlt ref=\"Hello\">Hello</blx:xlt></blx:xltFile>");
        // Bye has no entry in the words file, so the expected output keeps the tag body, with the
        // included page's output inside it: [x part y].
        write("site/bodyinc.jsp", "<blx:xltFile file=\"/WEB-INF/words.txt\">[<blx:xlt ref=\"Bye\">x <jsp:include page=\"part.jsp\" />"
            + " y</blx:xlt>]</blx:xltFile>");
        write("site/part.jsp", "<%= \"part\" %>");
        write("site/doc.jsp", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"1.2\"><p>say \"hi\"</p></jsp:root>");
        // CREATE TABLE runs on every request and the H2 database lives as long as the JVM, so this
        // page can succeed only once per run. Each row is printed after a space of template text,
        // giving n=2 apple pear.
        write("site/sql.jsp", "<blx:sqlConnection jndiName=\"shop\">"
            + "<blx:sqlExecuteUpdate query=\"CREATE TABLE FRUIT (NAME VARCHAR(9))\" />"
            + "<blx:sqlExecuteUpdate query=\"INSERT INTO FRUIT VALUES ('apple'), ('pear')\" />"
            + "n=<blx:sqlGet query=\"SELECT COUNT(*) FROM FRUIT\" />"
            + "<blx:sqlExecuteQuery resultSet=\"rs\" query=\"SELECT NAME FROM FRUIT ORDER BY NAME\"> <%= rs.getString(1) %>"
            + "</blx:sqlExecuteQuery></blx:sqlConnection>");
        // The query attribute holds a raw line break; SELECT 40 + 2 must still run and give 42.
        write("site/sqlnl.jsp", "n=<blx:sqlConnection jndiName=\"shop\"><blx:sqlGet query=\"SELECT\n40 + 2\" /></blx:sqlConnection>");
        // The host attribute names the SMTP server. The body text Thanks and one plain-text
        // attachment make a two-part message, and the page prints sent only after the tag
        // completes.
        write("site/mail.jsp", "<blx:email host=\"127.0.0.1\" from=\"shop@example.com\">"
            + "<blx:emailTo>ann@example.com</blx:emailTo><blx:emailCc>bob@example.com</blx:emailCc>"
            + "<blx:emailSubject>Order</blx:emailSubject>Thanks"
            + "<blx:emailAttach name=\"a.txt\" contentType=\"text/plain\" plainText=\"yes\">1 apple</blx:emailAttach>"
            + "</blx:email>sent");
        // An empty page directive comes before the one with extends and import. setProperty must
        // turn the string 1.50 into a BigDecimal, so the page prints TOTAL 2.50.
        write("site/page.jsp", "<%@ page %><%@ page extends=\"beans.Base\" import=\"java.math.*\" %>"
            + "<jsp:useBean id=\"p\" class=\"beans.Price\" /><jsp:setProperty name=\"p\" property=\"amount\" value=\"1.50\" />"
            + "<%= shout(\"total\") %> <%= p.getAmount().add(BigDecimal.ONE) %>");
        // Base extends JspBaseClass so the page can extend it and call shout directly.
        File base = write("src/beans/Base.java", "package beans; public abstract class Base extends obvetor.server.JspBaseClass {"
            + " public String shout(String s) { return s.toUpperCase(); } }");
        File price = write("src/beans/Price.java", "package beans; public class Price { java.math.BigDecimal amount;"
            + " public void setAmount(java.math.BigDecimal a) { amount = a; } public java.math.BigDecimal getAmount() { return amount; } }");
        new File(dir, "classes").mkdirs();
        // Compiles against the test class path; -proc:none turns off annotation processing, and an
        // exit code of 0 means both classes were written to the directory named as
        // server.classDir.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp",
            System.getProperty("java.class.path"), "-d", dir + "/classes", base.getPath(), price.getPath()));
        // The empty .keep files exist only to make write create the jsp and tmp folders.
        write("jsp/.keep", "");
        write("tmp/.keep", "");
        // The data source shop backs the sqlConnection tags through their jndiName.
        // DB_CLOSE_DELAY=-1 keeps the H2 database alive between connections, so the rows inserted
        // earlier in sql.jsp are seen by the later queries.
        write("web.ini", "server.address: 127.0.0.1\nserver.port: " + port + "\nmaxUsers: 4\n"
            + "tempDir: " + dir + "/tmp\naccess.logDir: " + dir + "/logs\napplication.default.dir: " + dir + "/site\n"
            + "application.default.jspDir: " + dir + "/jsp\nserver.classDir: " + dir + "/classes\n"
            + "dataSource.name: shop\ndataSource.shop.driverClass: org.h2.Driver\n"
            + "dataSource.shop.url: jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1\ndataSource.shop.username: sa\n");
        new File(dir, "logs").mkdirs();
        // the start path of ServerMain.main
        System.setProperty("java.naming.factory.initial", "obvetor.server.jndi.ServerContextFactory");
        ServerConfig config = new ServerConfig(new String[] {"-c", dir + "/web.ini"});
        // initContextConfig precedes initFactory, which takes the config, and javaMain starts
        // serving last.
        JniConnect server = Callbacks.getJConnect();
        server.initContextConfig();
        server.initFactory(config, null);
        server.javaMain(config);
    }

    /**
     * HTTP/1.0 makes the server close the connection after one response, which readAllBytes needs
     * to return. ISO-8859-1 maps each byte to one char, and the whole response becomes the failure
     * message if the status is not 200.
     */
    static String get(String uri, String headers) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write(("GET " + uri + " HTTP/1.0\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
        String r = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        s.close();
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        return r.substring(r.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void sqlTagsOnTheIniDataSource() throws Exception {
        // COUNT(*) over the two inserted rows gives 2, then the names follow in ORDER BY order.
        assertEquals("n=2 apple pear", get("/sql.jsp", ""));
    }

    @Test
    public void sqlTagAttributeWithALineBreak() throws Exception {
        assertEquals("n=42", get("/sqlnl.jsp", ""));
    }

    @Test
    public void xltTranslatesByAcceptLanguageWithoutTaglibDirective() throws Exception {
        // fr-CA with no weight ranks above de at q=0.5 and selects the French file. With only de
        // there is no German file, so Hello is printed unchanged.
        assertEquals("Bonjour", get("/xlt.jsp", "Accept-Language: fr-CA, de;q=0.5\r\n"));
        assertEquals("Hello", get("/xlt.jsp", "Accept-Language: de\r\n"));
    }

    @Test
    public void includeInsideABodyTagLandsInItsBody() throws Exception {
        assertEquals("[x part y]", get("/bodyinc.jsp", ""));
    }

    @Test
    public void xltFromASubfolderReadsWebInfForALaterLanguageAfterACommaAndSpace() throws Exception {
        // de comes first but has no file, so fr, after a comma and a space, is used; the relative
        // words.txt from sub must still resolve to WEB-INF.
        assertEquals("Bonjour", get("/sub/xlt.jsp", "Accept-Language: de, fr\r\n"));
    }

    @Test
    public void emailTagsSendToTheSmtpServerOfTheHostAttribute() throws Exception {
        // the JDK's SMTP client that the tag uses always connects to port 25
        GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        mail.start();
        try {
            assertEquals("sent", get("/mail.jsp", ""));
            MimeMessage[] got = mail.getReceivedMessages();
            // GreenMail keeps one copy per recipient, so the To and the Cc address give two
            // received messages.
            assertEquals(2, got.length);
            MimeMessage m = got[0];
            assertEquals("Order", m.getSubject());
            assertEquals("shop@example.com", m.getFrom()[0].toString());
            assertEquals("ann@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("bob@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
            // The first part holds the body text and the second part holds the attachment with its
            // file name.
            MimeMultipart parts = (MimeMultipart) m.getContent();
            assertEquals("Thanks", ((String) parts.getBodyPart(0).getContent()).trim());
            assertEquals("a.txt", parts.getBodyPart(1).getFileName());
            assertEquals("1 apple", ((String) parts.getBodyPart(1).getContent()).trim());
        } finally {
            // Stopping in finally frees port 25 even when an assertion fails.
            mail.stop();
        }
    }

    @Test
    public void pageExtendsAndImportAfterAnEmptyPageDirectiveAndBigDecimalProperty() throws Exception {
        // 1.50 plus BigDecimal.ONE keeps a scale of two, giving 2.50, and shout upper-cases total.
        assertEquals("TOTAL 2.50", get("/page.jsp", ""));
    }

    @Test
    public void xmlSyntaxPageWithAQuoteInItsText() throws Exception {
        // The quote in the element text must come out as a literal quote.
        assertEquals("<p>say \"hi\"</p>", get("/doc.jsp", ""));
    }

    @Test
    public void accessLogLineWrittenWhileTheServerRuns() throws Exception {
        get("/xlt.jsp?log", "");
        File[] logs = new File(dir, "logs").listFiles();
        // Exactly one access log file is expected in the log folder.
        assertEquals(1, logs.length);
        // the line is written after the response is sent
        String log = "";
        // Re-reads the log up to 50 times every 20 ms, about one second in all, until the request
        // appears.
        for (int i = 0; i < 50 && !log.contains(" GET /xlt.jsp 200 "); i++) {
            Thread.sleep(20);
            log = new String(Files.readAllBytes(logs[0].toPath()));
        }
        // The stricter check also requires the client address in front of the method.
        assertTrue(log, log.contains(" 127.0.0.1 GET /xlt.jsp 200 "));
    }

    @AfterClass
    public static void stop() {
        ServerThread.initiateShutdown();
    }
}
