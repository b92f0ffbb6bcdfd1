/*
 * Starts the web server in process with a plain and a TLS port and drives it over raw sockets,
 * comparing the responses byte for byte. start builds a temporary site with a static file, JSP
 * pages and one servlet, generates a keystore with keytool, writes the ini and calls startServer.
 * The other server tests reuse freePort, startServer, send and header. send reads until the server
 * closes the connection, so each request sequence must end with HTTP/1.0 or Connection: close.
 */
package obvetor.server.common;

import static org.junit.Assert.*;

import obvetor.jsp.JspFactory;
import obvetor.server.conn.PasswordReader;
import obvetor.server.conn.ServerThread;
import obvetor.server.servlets.Config;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.ServletLoader;
import obvetor.server.utils.ServerConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web server started in process on free ports of 127.0.0.1, driven over raw sockets. */
public class HttpStreamTest {
    /**
     * Filled by start; sslPort serves the same applications over TLS.
     */
    static int port, sslPort;
    static File dir;

    /**
     * Mapped to /echo by the ini; its output shows which method, parameter value and request URL
     * the server passed in.
     */
    public static class Echo extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print(req.getMethod() + " x=" + req.getParameter("x") + " " + req.getRequestURL());
        }
    }

    /**
     * Counts unbind callbacks in a static field, so the count covers every session in the JVM.
     */
    public static class Bound implements HttpSessionBindingListener {
        public static int unbound;
        public void valueBound(HttpSessionBindingEvent e) {}
        public void valueUnbound(HttpSessionBindingEvent e) { unbound++; }
    }

    /**
     * Port 0 lets the system pick a free port on the loopback address; the socket is closed right
     * away so the server can bind that port.
     */
    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /**
     * Creates missing parent folders; FileWriter uses the platform's default charset.
     */
    static File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("web").toFile();
        port = freePort();
        sslPort = freePort();
        // clear sets every field to zero, milliseconds included, so the file time is exactly the
        // set second plus 789 ms. The header shows whole seconds, so the same second in
        // If-Modified-Since must still give 304.
        GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        day.clear();
        day.set(2020, 0, 5, 6, 7, 8);
        write("site/a.html", "<p>static</p>").setLastModified(day.getTimeInMillis() + 789);
        // The session counter grows per request, while inits grows only when jspInit runs, so
        // inits=1 on a second request shows that the page was initialized only once.
        write("site/count.jsp", "<% Integer n = (Integer) session.getAttribute(\"n\");"
            + " n = new Integer(n == null ? 1 : n.intValue() + 1); session.setAttribute(\"n\", n); %>count=<%= n %>"
            + "<%! int inits; public void jspInit() { inits++; } %> inits=<%= inits %>");
        write("site/params.jsp", "<% java.util.Map m = request.getParameterMap(); %>"
            + "x=<%= ((String[]) m.get(\"x\"))[0] %> size=<%= m.size() %>");
        // The encoding is set before any parameter is read, and the page prints the first
        // character's code point, so the decoding can be checked without charset trouble in the
        // response.
        write("site/utf8.jsp", "<% request.setCharacterEncoding(\"UTF-8\"); %>"
            + "x=<%= (int) request.getParameter(\"x\").charAt(0) %> y=<%= request.getParameter(\"y\") %>");
        // Setting b a second time replaces the first value, which must be unbound before the page
        // prints the count.
        write("site/bind.jsp", "<% session.setAttribute(\"b\", new " + Bound.class.getCanonicalName() + "());"
            + " session.setAttribute(\"b\", new " + Bound.class.getCanonicalName() + "()); %>unbound=<%= " + Bound.class.getCanonicalName() + ".unbound %>");
        write("jsp/.keep", "");
        write("tmp/.keep", "");
        String ks = new File(dir, "ks.jks").getPath();
        // keytool creates a self-signed RSA key in a JKS keystore, with store and key password
        // changeit, matching ssl.keystorePassword below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "web", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
            "-keystore", ks, "-storepass", "changeit", "-keypass", "changeit").start();
        assertEquals(0, p.waitFor());
        // maxUsers and ssl.share are passed on to the server as they stand; servlet.name declares
        // echo, and its className and url entries map it.
        write("web.ini", "server.address: 127.0.0.1\nserver.port: " + port + "\nmaxUsers: 4\n"
            + "ssl.port: " + sslPort + "\nssl.share: 50\nssl.keystore: " + ks + "\nssl.keystorePassword: changeit\n"
            + "tempDir: " + dir + "/tmp\napplication.default.dir: " + dir + "/site\n"
            + "application.default.jspDir: " + dir + "/jsp\nservlet.name: echo\n"
            + "servlet.echo.className: " + Echo.class.getName() + "\nservlet.echo.url: /echo\n");
        startServer(new ServerConfig(new String[] {"-c", dir + "/web.ini"}));
    }

    // the start path of BaseInterface.initContextConfig, initFactory and javaMain
    static void startServer(ServerConfig config) throws Exception {
        Config.init(Context.init());
        Context.preload();
        Context.checkInititialization();
        Context.initJndi();
        JspFactory.initialize();
        HttpStream.initLogging(config);
        ServerThread.init(config, null);
        ServerThread.javaMain(config);
    }

    @AfterClass
    public static void stop() {
        ServerThread.initiateShutdown();
    }

    /**
     * Writes the whole request at once, so pipelined requests share one write, then reads until
     * the server closes the connection.
     */
    static String send(Socket s, String request) throws IOException {
        s.getOutputStream().write(request.getBytes("ISO-8859-1"));
        String r = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        s.close();
        return r;
    }

    static String http(String request) throws IOException {
        return send(new Socket("127.0.0.1", port), request);
    }

    /**
     * The name must match the header's case exactly. The offset skips the CRLF, the colon and the
     * space after the name: 2 + 1 + 1 = 4, so for Content-length it starts 18 characters past the
     * match.
     */
    static String header(String response, String name) {
        int i = response.indexOf("\r\n" + name + ": ") + name.length() + 4;
        return response.substring(i, response.indexOf("\r\n", i));
    }

    @Test
    public void staticFileNotModifiedAndNotFound() throws Exception {
        String r = http("GET /a.html HTTP/1.0\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.endsWith("\r\n\r\n<p>static</p>"));
        // <p>static</p> is 3 + 6 + 4 = 13 bytes.
        assertEquals("13", header(r, "Content-length"));
        assertEquals("Sun, 05 Jan 2020 06:07:08 GMT", header(r, "Last-Modified"));
        r = http("GET /a.html HTTP/1.0\r\nIf-Modified-Since: Sun, 05 Jan 2020 06:07:08 GMT\r\n\r\n");
        // A 304 carries headers only, so the response ends with the blank line.
        assertTrue(r, r.startsWith("HTTP/1.0 304 ") && r.endsWith("\r\n\r\n"));
        assertTrue(http("GET /none.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 "));
    }

    @Test
    public void servletGetAndChunkedPost() throws Exception {
        String url = "http://127.0.0.1:" + port + "/echo";
        assertTrue(http("GET /echo?x=1 HTTP/1.0\r\n\r\n").endsWith("\r\n\r\nGET x=1 " + url));
        // The chunks carry 2 bytes x=, then 1 byte 2, then the zero-length end chunk, so the
        // servlet reads x=2.
        String r = http("POST /echo HTTP/1.1\r\nHost: h\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\n\r\n2\r\nx=\r\n1\r\n2\r\n0\r\n\r\n");
        String body = "POST x=2 " + url;
        // An HTTP/1.1 response without a fixed length comes back chunked: the hex length of the
        // body, the body, then the zero chunk.
        assertTrue(r, r.endsWith("\r\n\r\n" + Integer.toHexString(body.length()) + "\r\n" + body + "\r\n0\r\n\r\n"));
    }

    @Test
    public void servletLoaderLoadsTheSameClassFileTwice() throws Exception {
        // loadClassByPath is private and reached through reflection.
        java.lang.reflect.Method byPath = ServletLoader.class.getDeclaredMethod("loadClassByPath", String.class);
        byPath.setAccessible(true);
        ServletLoader loader = new ServletLoader();
        String file = new File(Echo.class.getResource("HttpStreamTest$Echo.class").toURI()).getPath();
        Class c = (Class) byPath.invoke(loader, file);
        assertEquals(Echo.class.getName(), c.getName());
        // Loading the same class file again through the same loader must return the same Class
        // object.
        assertSame(c, byPath.invoke(loader, file));
    }

    @Test
    public void parameterMapHoldsTheQueryParameters() throws Exception {
        String r = http("GET /params.jsp?x=5&y=6 HTTP/1.0\r\n\r\n");
        // size=2 counts both x and y.
        assertTrue(r, r.endsWith("x=5 size=2"));
    }

    @Test
    public void parametersDecodedInTheSetEncodingAndAPercentWithoutHexKept() throws Exception {
        // %C3%A9 is two UTF-8 bytes for one character, code point 233. %zz is not a hex escape, so
        // 5%zz is kept unchanged.
        String r = http("GET /utf8.jsp?x=%C3%A9&y=5%zz HTTP/1.0\r\n\r\n");
        assertTrue(r, r.endsWith("x=233 y=5%zz"));
    }

    @Test
    public void jspCompiledOnceAndSessionKeptByCookie() throws Exception {
        String r = http("GET /count.jsp HTTP/1.0\r\n\r\n");
        assertTrue(r, r.endsWith("count=1 inits=1"));
        String cookie = header(r, "Set-Cookie");
        // Keeps only the name=value part before the first attribute separator.
        cookie = cookie.substring(0, cookie.indexOf(';'));
        // Exactly one compiled class is expected in the JSP folder; its modification time must not
        // change on the next request.
        File[] classes = new File(dir, "jsp").listFiles((d, n) -> n.endsWith(".class"));
        assertEquals(1, classes.length);
        long compiled = classes[0].lastModified();
        r = http("GET /count.jsp HTTP/1.0\r\nCookie: " + cookie + "\r\n\r\n");
        assertTrue(r, r.endsWith("count=2 inits=1"));
        assertEquals(compiled, classes[0].lastModified());
    }

    @Test
    public void replacedSessionValueIsUnbound() throws Exception {
        String r = http("GET /bind.jsp HTTP/1.0\r\n\r\n");
        assertTrue(r, r.endsWith("unbound=1"));
    }

    @Test
    public void twoRequestsOnOneKeepAliveConnection() throws Exception {
        // The first HTTP/1.1 request keeps the connection open, so the second response must follow
        // the first body directly; Connection: close on the second ends the read.
        String r = http("GET /a.html HTTP/1.1\r\nHost: h\r\n\r\nGET /echo?x=3 HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.contains("<p>static</p>HTTP/1.1 200 ") && r.contains("GET x=3"));
    }

    @Test
    public void httpsRoundTrip() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Accepts any server certificate, because the key generated in start is self-signed and
        // not in the JDK trust store.
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        String r = send(ctx.getSocketFactory().createSocket("127.0.0.1", sslPort), "GET /echo?x=4 HTTP/1.0\r\n\r\n");
        // The request URL the servlet reports must carry the https scheme.
        assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("GET x=4 https://"));
    }

    @Test
    public void closingThePasswordWindowEndsTheWait() throws Exception {
        // readPassword waits on a window, so it runs on a daemon thread that cannot keep the JVM
        // alive.
        Thread t = new Thread(() -> PasswordReader.readPassword("ks.jks"));
        t.setDaemon(true);
        t.start();
        PasswordReader pr = null;
        // Looks for a showing PasswordReader frame for up to ten seconds, 100 ms at a time.
        for (int i = 0; i < 100 && pr == null; i++) {
            Thread.sleep(100);
            for (java.awt.Frame f : java.awt.Frame.getFrames())
                if (f instanceof PasswordReader && f.isShowing())
                    pr = (PasswordReader) f;
        }
        // A WINDOW_CLOSING event stands for the user closing the window; readPassword must then
        // return within five seconds.
        pr.dispatchEvent(new java.awt.event.WindowEvent(pr, java.awt.event.WindowEvent.WINDOW_CLOSING));
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void dsapRefusedWithoutCswDir() throws Exception {
        // A CONNECT with the DSAP/1.0 protocol is answered by a line starting with _0 rather than
        // an HTTP status line, as no csw directory is configured.
        String r = http("CONNECT x:csw DSAP/1.0\r\n\r\n");
        assertTrue(r, r.startsWith("_0\r\n") && r.endsWith("\r\n"));
    }
}
