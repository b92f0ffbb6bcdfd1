/*
 * Starts a web server in this JVM whose ini declares two Csw entries for the Summer interface, one
 * with a SummerListener call-back and one without. It registers them with CswRegister and calls
 * them through Csw over 127.0.0.1. SummerServer reports each step to the call-back before
 * returning the sum. The tests check the result, the order of call-backs, that both entries serve
 * the same interface, and that both registers accept an interface whose argument class refers to
 * itself.
 */
package obvetor.dsap;

import static org.junit.Assert.*;

import obvetor.server.common.BaseInterface;
import obvetor.server.common.HttpStreamTest;
import obvetor.server.conn.ServerThread;
import obvetor.server.utils.ServerConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Interfaces registered with CswRegister, served by a web server in process on 127.0.0.1, called through Csw. */
public class CswTunnelTest {
    /**
     * The web server's port, chosen in start and used by every lookup.
     */
    static int port;

    /**
     * The class both entries instantiate on the server; a call-back arrives through setCallback.
     */
    public static class SummerServer implements Summer, CswServer {
        SummerListener listener;

        public void onConnect() {
        }

        public void setCallback(Object callback) {
            // Entry two names no callback, and sumTo copes with listener being null.
            listener = (SummerListener) callback;
        }

        public void onClose() {
        }

        public long sumTo(int n) {
            // Calls step(1) to step(n) in order while a listener is set, then returns the closed
            // form: n = 4 gives steps 1, 2, 3, 4 and 4*5/2 = 10.
            for (int i = 1; listener != null && i <= n; i++)
                listener.step(i);
            // 1L makes the product long, so n = 100000 gives 100000*100001 = 10000100000 without
            // int overflow.
            return n * (n + 1L) / 2;
        }
    }

    /** A serializable class with a public field of its own type, as in a linked list. */
    public static class Node implements java.io.Serializable {
        public Node next;
    }

    /**
     * Its only method takes Node, so validating it reaches the field that refers to its own class.
     */
    public interface Chain {
        int length(Node first);
    }

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("csw").toFile();
        // The site and jsp folders exist because the ini points the default application at them.
        new File(dir, "site").mkdirs();
        new File(dir, "jsp").mkdirs();
        port = HttpStreamTest.freePort();
        String ini = dir + "/web.ini";
        // csw.name appears twice, once per entry; only entry one names a callback interface.
        Files.writeString(new File(ini).toPath(), "server.address: 127.0.0.1\nserver.port: " + port + "\nmaxUsers: 4\n"
            + "tempDir: " + dir + "\napplication.default.dir: " + dir + "/site\napplication.default.jspDir: " + dir + "/jsp\n"
            + "cswDir: " + dir + "/csw\n"
            + "csw.name: one\ncsw.one.url: one\ncsw.one.interface: obvetor.dsap.Summer\n"
            + "csw.one.className: " + SummerServer.class.getName() + "\ncsw.one.callback: obvetor.dsap.SummerListener\n"
            + "csw.name: two\ncsw.two.url: two\ncsw.two.interface: obvetor.dsap.Summer\n"
            + "csw.two.className: " + SummerServer.class.getName() + "\n");
        // CswRegister writes CswRegistry.dat under cswDir for the given interface and call-back
        // classes.
        CswRegister.main(new String[] {"-c", ini, Summer.class.getName(), SummerListener.class.getName()});
        assertTrue(new File(dir, "csw/CswRegistry.dat").exists());
        ServerConfig config = new ServerConfig(new String[] {"-c", ini});
        // the start path of ServerMain
        BaseInterface start = new BaseInterface();
        start.initContextConfig();
        start.initFactory(config, null);
        // javaMain starts serving on port with the configuration prepared above.
        start.javaMain(config);
    }

    @AfterClass
    public static void stop() {
        // Stops the server started in start.
        ServerThread.initiateShutdown();
    }

    @Test(timeout = 20000)
    public void callWithCallBack() throws Exception {
        final Vector steps = new Vector();
        Csw csw = new Csw();
        // The call-back is set, with its interface class, before lookup.
        csw.setCallback(new SummerListener() {
            public void step(int i) {
                steps.addElement(Integer.valueOf(i));
            }
        }, SummerListener.class);
        Summer summer = (Summer) csw.lookup("127.0.0.1", port, "one", Summer.class);
        // sumTo(4) is 10, and the call-back recorded 1 to 4 in call order.
        assertEquals(10, summer.sumTo(4));
        assertEquals("[1, 2, 3, 4]", steps.toString());
        csw.close();
    }

    @Test(timeout = 20000)
    public void twoEntriesNamingOneInterface() throws Exception {
        // The order two, one, two checks that a call on the entry without a call-back and one on
        // the entry with it do not disturb each other.
        String[] urls = {"two", "one", "two"};
        for (int i = 0; i < urls.length; i++) {
            Csw csw = new Csw();
            // Only entry one gets a call-back, matching the ini, where only csw.one.callback is
            // set.
            if (urls[i].equals("one"))
                csw.setCallback(new SummerListener() {
                    public void step(int n) {
                    }
                }, SummerListener.class);
            // sumTo(3) = 3*4/2 = 6 on either entry.
            assertEquals(6, ((Summer) csw.lookup("127.0.0.1", port, urls[i], Summer.class)).sumTo(3));
            csw.close();
        }
    }

    @Test(timeout = 20000)
    public void interfaceWithSelfReferringClassIsAccepted() {
        // Both registers must accept Chain, whose argument Node has a field of its own type.
        assertTrue(new CswRegister().validateMethods(Chain.class.getMethods()));
        assertTrue(new IonRegister().validateMethods(Chain.class.getMethods()));
    }
}
