/*
 * Runs a real Server Manager in this JVM over temporary ini files that describe one web and one
 * EJB server. The tests then talk to it through ServerManagerData, as the admin window does. One
 * test lists the servers, starts the web server, reads its log into a viewer and shuts it down;
 * the other checks that a wrong manager password is refused. Both use the manager and port set up
 * once in startManager.
 */
package obvetor.blazixui;

import static org.junit.Assert.*;

import obvetor.server.common.HttpStreamTest;
import obvetor.tools.ServerManager;
import obvetor.tools.ServerManagerConfig;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Server Manager in process on a free port of 127.0.0.1, with a web and an EJB server; the web
 * server is started for real (a child JVM) and stopped through its admin port. Needs a display:
 * the manager's log arrives in a TextViewer.
 */
public class ServerManagerProtocolTest {
    /**
     * Shared by both tests and created once in startManager.
     */
    static ServerManager manager;
    /**
     * The web server's admin port, written into web.ini and later compared with what the manager
     * reports.
     */
    static int adminPort;

    static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @BeforeClass
    public static void startManager() throws Exception {
        File home = Files.createTempDirectory("mgr").toFile();
        adminPort = HttpStreamTest.freePort();
        write(new File(home, "web.ini"), "server.address: 127.0.0.1\nserver.port: " + HttpStreamTest.freePort()
            + "\nadmin.port: " + adminPort + "\nadmin.password: adm\ntempDir: .\napplication.default.dir: .\napplication.default.jspDir: .\n");
        // The EJB ini gives no server.address, so the first test expects the manager's own host to
        // be reported for it.
        write(new File(home, "ejb.ini"), "server.port: 2999\nadmin.port: 2998\nadmin.password: ejbpwd\n");
        File ini = new File(home, "ServerManager.ini");
        // server.port 0 lets the manager choose its port, which the tests read back with getPort.
        // classPath and javaExe are taken from this JVM, so the child web server runs the same
        // classes.
        write(ini, "server.address: 127.0.0.1\nserver.port: 0\nserver.password: mgrpwd\n"
            + "classPath: " + System.getProperty("java.class.path") + "\n"
            + "javaExe: " + System.getProperty("java.home") + "/bin/java\n"
            + "webServer.name: w\nwebServer.w.config: web.ini\nwebServer.w.homeDir: " + home + "\n"
            + "webServer.w.logBase: weblog\n"
            + "ejbServer.name: e\nejbServer.e.config: ejb.ini\nejbServer.e.homeDir: " + home + "\n");
        ServerManagerConfig config = new ServerManagerConfig(ini.getPath());
        // validateIniFile reports problems to System.err; the setup stops here if the ini is
        // rejected.
        assertTrue(config.validateIniFile(System.err));
        manager = new ServerManager(config);
        // the manager ends with its JVM, as its main does
        Thread accept = new Thread(manager);
        accept.setDaemon(true);
        accept.start();
        // A main window is created once; the shutdown step later reads BlazixUi.instance.
        new BlazixUi(new Vector());
    }

    /**
     * Polls every 50 ms for at most 300 rounds, about 15 seconds, then asserts once more so that a
     * timeout fails with the given message.
     */
    static void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Returns the first showing TextViewer, or null while none is open, because the log window
     * appears asynchronously.
     */
    static TextViewer viewer() {
        for (Window w : Window.getWindows())
            if (w instanceof TextViewer && w.isShowing())
                return (TextViewer) w;
        return null;
    }

    @Test
    public void listStartViewlogAndShutdown() throws Exception {
        ServerManagerData mgr = new ServerManagerData("127.0.0.1", manager.getPort(), "mgrpwd");
        mgr.initialConnect();
        // If the connection fails, the manager's error text becomes the assertion message.
        assertTrue(mgr.error, mgr.connected);
        assertEquals(2, mgr.serverData.length);
        // The assertions expect the web server first and the EJB server second, the order of the
        // ini.
        ServerData web = mgr.serverData[0];
        ServerData ejb = mgr.serverData[1];
        assertEquals("Web", web.type);
        assertEquals("127.0.0.1", web.host);
        assertEquals(adminPort, web.adminPort);
        assertEquals("adm", web.adminPwd);
        assertFalse(web.running);
        assertEquals("EJB", ejb.type);
        assertEquals("127.0.0.1", ejb.host);   // no server.address: the manager's host
        assertEquals(2999, ejb.port);
        assertEquals("ejbpwd", ejb.adminPwd);

        // startServer only sends the request; running is set later by the started event, hence the
        // wait.
        mgr.startServer(0);
        waitFor("started event", () -> web.running);
        // The web server counts as up once its admin port accepts a connection, which is checked
        // by opening and closing a socket.
        waitFor("web admin port", () -> {
            try {
                new Socket("127.0.0.1", adminPort).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        mgr.startServer(0);   // answered "alreadyrunning": the stream stays aligned

        mgr.getLog(0, 50);
        // The log arrives in a new TextViewer window, found by polling.
        waitFor("log viewer", () -> viewer() != null);
        TextViewer log = viewer();
        waitFor("log lines", () -> {
            for (String line : log.log.getItems())
                if (line.contains("Web Server operational"))
                    return true;
            return false;
        });
        // Hidden because viewer() only returns showing windows.
        log.setVisible(false);

        // runShutdown reports through the status field, which is pointed at the main window
        // created in startManager.
        web.status = BlazixUi.instance;
        web.runShutdown();
        // running is cleared by the stopped event, so the test waits for it.
        waitFor("shutdown event", () -> !web.running);
        mgr.close();
    }

    @Test
    public void wrongManagerPasswordIsRefused() {
        // With a wrong password, initialConnect leaves connected false, sets the error text and
        // loads no server list.
        ServerManagerData mgr = new ServerManagerData("127.0.0.1", manager.getPort(), "wrong");
        mgr.initialConnect();
        assertFalse(mgr.connected);
        assertEquals("Invalid password", mgr.error);
        assertNull(mgr.serverData);
    }
}
