package obvetor.server.servlets;

import static org.junit.Assert.*;

import obvetor.cluster.ClusterConfig;
import obvetor.cluster.DataXfer;
import obvetor.cluster.SessionBackupServer;
import obvetor.server.common.BaseInterface;
import obvetor.server.common.HttpStreamTest;
import obvetor.server.conn.ServerThread;
import obvetor.server.utils.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A web server in process, clustered through the backup protocol served on 127.0.0.1; clearing the
 * local session table stands for a second server that has no copy of the session.
 */
public class SessionClusterTest {
    static int port, backupPort;
    static File dir;
    static SessionBackupServer backup;

    static void write(String name, String text) throws IOException {
        new File(dir, name).getParentFile().mkdirs();
        Files.writeString(new File(dir, name).toPath(), text);
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("cluster").toFile();
        // the backup server's protocol on a loopback socket, as SockSessionManager.runServer serves it
        SockSessionManager.ssock = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        backupPort = SockSessionManager.ssock.getLocalPort();
        backup = new SessionBackupServer();
        SockSessionManager.backupServer = backup;
        Constructor c = Class.forName(SockSessionManager.class.getName() + "$Protocol").getDeclaredConstructor(SockSessionManager.class);
        c.setAccessible(true);
        // one protocol thread: the backup acknowledges a put before it stores it, so a get served by
        // a second thread could overtake the store
        Thread t = new Thread((Runnable) c.newInstance(new SockSessionManager()));
        t.setDaemon(true);
        t.start();
        // the session bean comes from server.classDir only, as in the README's web layout
        write("src/beans/Counter.java", "package beans; public class Counter implements java.io.Serializable {"
            + " int n; public int next() { return ++n; } }");
        new File(dir, "classes").mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir + "/classes", dir + "/src/beans/Counter.java"));
        write("site/count.jsp", "<jsp:useBean id=\"c\" class=\"beans.Counter\" scope=\"session\" />count=<%= c.next() %>");
        write("site/visits.jsp", "<% Integer n = (Integer) session.getAttribute(\"n\");"
            + " n = new Integer(n == null ? 1 : n.intValue() + 1); session.setAttribute(\"n\", n); %>visits=<%= n %>");
        write("site/logout.jsp", "<% session.invalidate(); %>bye");
        write("jsp/.keep", "");
        write("tmp/.keep", "");
        port = HttpStreamTest.freePort();
        write("web.ini", "server.address: 127.0.0.1\nserver.port: " + port + "\nmaxUsers: 4\n"
            + "tempDir: " + dir + "/tmp\napplication.default.dir: " + dir + "/site\n"
            + "application.default.jspDir: " + dir + "/jsp\nserver.classDir: " + dir + "/classes\n");
        write("cluster.ini", "backup.type: server\nloadBalancer.type: random\nclusterServer.name: n1\n"
            + "clusterServer.n1.host: 127.0.0.1\nclusterServer.n1.port: " + backupPort + "\n");
        ServerConfig config = new ServerConfig(new String[] {"-c", dir + "/web.ini"});
        // the start path of ServerMain
        BaseInterface start = new BaseInterface();
        start.initContextConfig();
        start.initFactory(config, new ClusterConfig(new String[] {"-t", dir + "/cluster.ini"}));
        start.javaMain(config);
    }

    @AfterClass
    public static void stop() {
        ServerThread.initiateShutdown();
    }

    static String get(String path, String cookie) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n" + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
            + "\r\n").getBytes("ISO-8859-1"));
        String r = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        s.close();
        return r;
    }

    static String cookie(String response) {
        int i = response.indexOf("Set-Cookie: ") + 12;
        return response.substring(i, response.indexOf(';', i));
    }

    /**
     * Waits until the backup holds the session of the cookie at the generation given: the backup
     * acknowledges a put before it stores it.
     */
    static void awaitBackup(String cookie, int generation) throws Exception {
        String id = cookie.substring(cookie.indexOf('=') + 1);
        for (int i = 0; i < 100; i++, Thread.sleep(20)) {
            Session back = SockSessionManager.findSession(id, -1);
            if (back != null && back.generation >= generation)
                return;
        }
    }

    @Test
    public void sessionRestoredWithClassDirClasses() throws Exception {
        String r = get("/count.jsp", null);
        assertTrue(r, r.endsWith("count=1"));
        String cookie = cookie(r);
        assertTrue(get("/count.jsp", cookie).endsWith("count=2"));
        awaitBackup(cookie, 3);
        Session.sessions.clear();
        r = get("/count.jsp", cookie);
        assertTrue(r, r.endsWith("count=3") && !r.contains("Set-Cookie"));
    }

    /**
     * A client that takes the answer at its last chunk goes straight on to another server (no local
     * copy): the session must be in the backup by then.
     */
    @Test
    public void sessionSavedBeforeTheAnswerEnds() throws Exception {
        String cookie = null;
        for (int n = 1; n <= 100; n++) {
            Socket s = new Socket("127.0.0.1", port);
            s.getOutputStream().write(("GET /count.jsp HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            StringBuffer r = new StringBuffer();
            while (!r.toString().endsWith("\r\n0\r\n\r\n"))
                r.append((char) in.read());
            if (cookie == null)
                cookie = cookie(r.toString());
            assertTrue(r.toString(), r.toString().contains("\r\ncount=" + n + "\r\n"));
            Session.sessions.clear();
            s.close();
        }
    }

    @Test
    public void invalidatedSessionNotRestored() throws Exception {
        String cookie = cookie(get("/visits.jsp", null));
        assertTrue(get("/logout.jsp", cookie).endsWith("bye"));
        Session.sessions.clear();
        String r = get("/visits.jsp", cookie);
        assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.endsWith("visits=1") && !cookie.equals(cookie(r)));
    }

    @Test
    public void backupProtocolKeepsSessionWithNoTimeout() throws Exception {
        SockSessionManager mgr = SockSessionManager.getSessionManager(true);
        Session s = new Session();
        s.id = "dsnotimeout" + mgr.getServerId();
        s.mgr = mgr;
        s.attrs = new Hashtable();
        s.attrs.put("a", "b");
        for (int timeout = 0; timeout >= -1; timeout--) {
            s.inactiveInterval = timeout;
            s.saveSession();
            // the backup acknowledges a put before it stores it
            Session back = SockSessionManager.findSession(s.id, -1);
            for (int i = 0; i < 100 && (back == null || back.generation != s.generation); i++) {
                Thread.sleep(20);
                back = SockSessionManager.findSession(s.id, -1);
            }
            assertEquals("b", back.attrs.get("a"));
            assertEquals(s.generation, back.generation);
            Field f = SessionBackupServer.class.getDeclaredField("storage");
            f.setAccessible(true);
            Object data = ((Hashtable[]) f.get(backup))[s.id.hashCode() & 63].get(s.id);
            f = data.getClass().getDeclaredField("timeout");
            f.setAccessible(true);
            assertEquals(Long.MAX_VALUE, f.getLong(data));
        }
        mgr.deleteSession(s.id);
        Session back = SockSessionManager.findSession(s.id, -1);
        for (int i = 0; i < 100 && back != null; i++) {
            Thread.sleep(20);
            back = SockSessionManager.findSession(s.id, -1);
        }
        assertNull(back);
    }

    /** A web server whose link drops inside a put: the backup keeps no data for it. */
    @Test
    public void putCutShortIsNotStored() throws Exception {
        Socket s = new Socket("127.0.0.1", backupPort);
        DataXfer dx = new DataXfer();
        dx.setSocket(s);
        dx.writeString("put 1 0 dscutshort");
        dx.writeByte(0);
        dx.writeByte(0);
        dx.writeByte(100);   // a record of 100 bytes, cut after its length
        dx.flush();
        s.shutdownOutput();
        // the backup closes the connection only after it has handled the put
        while (dx.readByte() != -1)
            ;
        dx.close();
        assertNull(backup.get("dscutshort", 0));
    }
}
