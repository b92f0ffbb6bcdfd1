/*
 * Starts the EJB server in this JVM from a temporary ini with its own port and admin port. It then
 * checks two things from the client side. A JNDI context built with JRMPFactory against that port
 * lists nothing and reports an unknown name as NameNotFoundException. The admin port answers a
 * wrong password with false and "mismatch".
 */
package obvetor.ejb.server;

import static org.junit.Assert.*;

import obvetor.server.common.HttpStreamTest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the EJB server over JRMP in this JVM (it starts rmiregistry, stopped afterwards).
 */
public class EjbServerTest {
    /**
     * Both ports are picked by freePort in start; port is the name-server address the client uses.
     */
    static int port, adminPort;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("ejb").toFile();
        port = HttpStreamTest.freePort();
        adminPort = HttpStreamTest.freePort();
        File ini = new File(dir, "ejb.ini");
        FileWriter w = new FileWriter(ini);
        w.write("server.address: 127.0.0.1\nserver.port: " + port + "\nadmin.port: " + adminPort
                + "\nadmin.password: secret\n");
        w.close();
        EjbServer.main(new String[] {"-c", ini.getPath(), "-log", new File(dir, "ejb").getPath()});
    }

    @AfterClass
    public static void stop() {
        // Ends the child processes this JVM started, such as rmiregistry; the in-process server
        // ends with the JVM.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    @Test
    public void clientListsAndLooksUpOverJrmp() throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "obvetor.ejb.client.JRMPFactory");
        // obvetor.ejb.nameServer1 points the client at the server's port on 127.0.0.1.
        env.put("obvetor.ejb.nameServer1", "127.0.0.1:" + port);
        Context ctx = new InitialContext(env);
        // No beans are deployed, so the listing is empty.
        assertFalse(ctx.list("").hasMore());
        try {
            // Looking up an unknown name must throw NameNotFoundException; any other outcome fails
            // the test.
            ctx.lookup("NoSuchBean");
            fail();
        } catch (NameNotFoundException e) {
        }
    }

    @Test
    public void adminRefusesWrongPassword() throws Exception {
        Socket s = new Socket("127.0.0.1", adminPort);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The admin request is one UTF string: the prefix "6E" followed by the Base64 form of the
        // password.
        out.writeUTF("6E" + Base64.getEncoder().encodeToString("wrong".getBytes()));
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The reply is a boolean false followed by a UTF reason.
        assertFalse(in.readBoolean());
        assertEquals("mismatch", in.readUTF());
        s.close();
    }
}
