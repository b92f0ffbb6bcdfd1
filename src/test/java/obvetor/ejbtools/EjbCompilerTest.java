/*
 * Builds the example beans' jars with the system Java compiler, turns each into a deployable jar
 * with EjbCompiler.compile, and starts an EjbServer in this JVM that deploys them and serves them
 * over JRMP. The tests then reach the beans through a JNDI context and check what the beans did in
 * a shared in-memory H2 database. start fills the static dir and ctx fields and creates the
 * tables, so it must run before any test. Other tests drive TransactionManager and
 * EntityHomeObject directly against the same database and ini, and one checks that a jar with a
 * mismatched create method is refused.
 */
package obvetor.ejbtools;

import static org.junit.Assert.*;

import obvetor.server.common.HttpStreamTest;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.tools.ToolProvider;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;

import obvetor.ejb.EjbTls;
import obvetor.ejb.EntityHomeObject;
import obvetor.ejb.EntityObject;
import obvetor.ejb.config.EjbConfig;
import obvetor.ejb.deploy.JdbcCommitHandler;
import obvetor.ejb.deploy.TransactionManager;
import obvetor.ejb.server.EjbServer;
import obvetor.ejb.server.EnableAutoPkeys;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * blxejbc on the example beans of examples/ejb, the jars deployed in an EJB server over JRMP in
 * this JVM and called as a client does (by reflection: the bean interfaces are in the jars only).
 */
public class EjbCompilerTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the tables made in start stay until the server and count use them.
     */
    static final String DB = "jdbc:h2:mem:ejbc;DB_CLOSE_DELAY=-1";
    static File dir;
    /**
     * Naming context bound to the server started in start; tests look up homes by bean name.
     */
    static Context ctx;

    /** Compiles the sources of src (and extra, a file name and its text) into a bean jar. */
    static File beanJar(File src, String name, String[] extra) throws Exception {
        // A non-null extra gives every path of the build the suffix Bad, e.g. HelloBad-src and
        // HelloBad.jar, so it never copies into the good build's directory, where Files.copy would
        // fail on an existing file.
        String d = name + (extra == null ? "" : "Bad");
        File classes = new File(dir, d + "-classes");
        File copy = new File(dir, d + "-src");
        // The sources lie in a subdirectory named by the lower-cased bean name, which is also
        // their package.
        for (File f : new File(src, name.toLowerCase()).listFiles())
            copy(f, new File(copy, f.getName()));
        // The extra file is written after the copy, so a name that matches a copied source
        // replaces that source.
        if (extra != null) {
            FileWriter w = new FileWriter(new File(copy, extra[0]));
            w.write(extra[1]);
            w.close();
        }
        classes.mkdirs();
        java.util.Vector args = new java.util.Vector();
        // -proc:none turns off annotation processing; the compiler's run returns 0 only if every
        // source compiled, and the null streams mean the process's standard ones.
        args.add("-proc:none");
        args.add("-d");
        args.add(classes.getPath());
        for (File f : copy.listFiles())
            args.add(f.getPath());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0])));
        File jar = new File(dir, d + ".jar");
        ZipOutputStream zo = new ZipOutputStream(new java.io.FileOutputStream(jar));
        // The jar holds only the descriptor from src/META-INF and the classes of the package
        // directory, with no manifest.
        zo.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
        zo.write(Files.readAllBytes(new File(src, "META-INF/ejb-jar.xml").toPath()));
        for (File f : new File(classes, name.toLowerCase()).listFiles()) {
            zo.putNextEntry(new ZipEntry(name.toLowerCase() + "/" + f.getName()));
            zo.write(Files.readAllBytes(f.toPath()));
        }
        zo.close();
        return jar;
    }

    static void copy(File from, File to) throws Exception {
        // Parent directories are made first; Files.copy without options fails if the target
        // already exists.
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath());
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("blxejbc").toFile();
        File ejbs = new File(dir, "ejbs");
        ejbs.mkdirs();
        // urls collects the three input jars for the client's class loader, index i matching
        // names[i].
        URL[] urls = new URL[3];
        String[] names = {"Hello", "Counter", "Account"};
        for (int i = 0; i < names.length; i++) {
            File jar = beanJar(new File("examples/ejb/" + names[i].toLowerCase()), names[i], null);
            urls[i] = jar.toURI().toURL();
            // Each output goes to ejbs as e.g. HelloEjb.jar, the directory the ini names as
            // ejbDir; a false result fails setup and so every test.
            assertTrue(EjbCompiler.compile(jar, new File(ejbs, names[i] + "Ejb.jar"), new PrintWriter(System.err, true)));
        }
        Connection c = DriverManager.getConnection(DB, "sa", "");
        // The tables exist before the server starts; ACCOUNTS is the table the ini's
        // ejb.Account.table line maps to the Account entity.
        c.createStatement().executeUpdate("CREATE TABLE NOTES (ID INT AUTO_INCREMENT PRIMARY KEY, TEXT VARCHAR(100))");
        c.createStatement().executeUpdate("CREATE TABLE ACCOUNTS (ID INT PRIMARY KEY, OWNER VARCHAR(40), BALANCE DOUBLE)");
        c.close();

        int port = HttpStreamTest.freePort();
        File ini = new File(dir, "ejb.ini");
        FileWriter w = new FileWriter(ini);
        w.write("server.address: 127.0.0.1\nserver.port: " + port + "\nadmin.port: " + HttpStreamTest.freePort()
                + "\nadmin.password: secret\nejbDir: " + ejbs.getPath() + "\ndataSource.name: ExampleDs\n"
                + "dataSource.ExampleDs.jndiName: jdbc/ExampleDs\ndataSource.ExampleDs.driverClass: org.h2.Driver\n"
                + "dataSource.ExampleDs.url: " + DB + "\ndataSource.ExampleDs.username: sa\n"
                + "defaultDataSource: jdbc/ExampleDs\nejb.name: Account\nejb.Account.table: ACCOUNTS\n");
        w.close();
        // The server reads this ini for its ports, data source and entity table, and writes its
        // log under dir.
        EjbServer.main(new String[] {"-c", ini.getPath(), "-log", new File(dir, "ejb").getPath()});

        // the client side resolves the bean interfaces from the input jars
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, EjbCompilerTest.class.getClassLoader()));
        Hashtable env = new Hashtable();
        // The factory finds the server through nameServer1, the same address and port written into
        // the ini.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "obvetor.ejb.client.JRMPFactory");
        env.put("obvetor.ejb.nameServer1", "127.0.0.1:" + port);
        ctx = new InitialContext(env);
    }

    @AfterClass
    public static void stop() {
        // Ends any child processes this JVM has started.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    /**
     * Picks the first public method with the given name and argument count, whatever its parameter
     * types, so same-arity overloads are not told apart; invoke unboxes an Integer 10 for an int
     * parameter, and a failure in the bean comes back as InvocationTargetException and fails the
     * test.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                return m.invoke(target, args);
        throw new NoSuchMethodException(name);
    }

    /**
     * Returns the first column of the first row, so it suits COUNT(*) queries, which always yield
     * one row.
     */
    static int count(String sql) throws Exception {
        Connection c = DriverManager.getConnection(DB, "sa", "");
        ResultSet rs = c.createStatement().executeQuery(sql);
        rs.next();
        int n = rs.getInt(1);
        c.close();
        return n;
    }

    @Test
    public void sessionBeansKeepStateAndReadTheirEnvironment() throws Exception {
        // Counter starts at 10, so increments must give 11 then 12, showing the instance keeps its
        // value between calls.
        Object counter = call(ctx.lookup("Counter"), "create", 10);
        assertEquals(11, call(counter, "increment"));
        assertEquals(12, call(counter, "increment"));
        Object hello = call(ctx.lookup("Hello"), "create");
        for (int i = 0; i < 3; i++)
            assertEquals("Hello, you", call(hello, "greet", "you"));
    }

    @Test
    public void containerTransactionCommitsEachCallAndRollsBackAFailedOne() throws Exception {
        Object hello = call(ctx.lookup("Hello"), "create");
        call(hello, "addNote", "kept", false);
        call(hello, "addNote", "kept", false);
        // With true this call must still return normally, since call rethrows any failure, yet its
        // row must not be committed.
        call(hello, "addNote", "dropped", true);
        call(hello, "addNote", "kept", false);
        assertEquals(3, count("SELECT COUNT(*) FROM NOTES WHERE TEXT='kept'"));
        assertEquals(0, count("SELECT COUNT(*) FROM NOTES WHERE TEXT='dropped'"));
        // countNotes reads through the bean and must agree with the direct count of three.
        assertEquals(3, call(hello, "countNotes"));
    }

    @Test
    public void transactionWhoseCommitFailsIsNotReportedCommitted() throws Exception {
        Connection c = DriverManager.getConnection(DB, "sa", "");
        TransactionManager tm = new TransactionManager();
        tm.begin();
        tm.registerOnePhase(new JdbcCommitHandler(c));
        // Closing the connection before commit makes the handler's commit fail, and commit must
        // then throw RollbackException instead of returning.
        c.close();
        try {
            tm.commit();
            fail();
        } catch (RollbackException e) {
        }
    }

    @Test
    public void transactionMarkedRollbackOnlyIsNotRestartedAndCommitted() throws Exception {
        Connection c = DriverManager.getConnection(DB, "sa", "");
        TransactionManager tm = new TransactionManager();
        tm.begin();
        tm.registerOnePhase(new JdbcCommitHandler(c));
        c.createStatement().executeUpdate("INSERT INTO NOTES (TEXT) VALUES ('doomed')");
        tm.setRollbackOnly();
        try {
            // A second begin while the transaction is open must be refused with
            // NotSupportedException rather than start anew.
            tm.begin();
            fail();
        } catch (NotSupportedException e) {
        }
        try {
            tm.commit();
            fail();
        } catch (RollbackException e) {
        }
        c.close();
        // The insert must be gone when read from a fresh connection.
        assertEquals(0, count("SELECT COUNT(*) FROM NOTES WHERE TEXT='doomed'"));
    }

    @Test
    public void entityIsCreatedFoundUpdatedAndRemoved() throws Exception {
        Object home = ctx.lookup("Account");
        // Arguments are key 7, owner and balance; the row must exist right after create.
        Object created = call(home, "create", 7, "ann", 10.0);
        assertEquals(1, count("SELECT COUNT(*) FROM ACCOUNTS WHERE ID=7 AND OWNER='ann' AND BALANCE=10"));
        Object found = call(home, "findByPrimaryKey", Integer.valueOf(7));
        assertEquals(true, call(created, "isIdentical", found));
        call(found, "setBalance", 15.0);
        assertEquals(1, count("SELECT COUNT(*) FROM ACCOUNTS WHERE ID=7 AND BALANCE=15"));
        // The single account found by owner must show the balance set through the other reference.
        Collection owned = (Collection) call(home, "findOwnerEquals", "ann");
        assertEquals(1, owned.size());
        assertEquals(15.0, call(owned.iterator().next(), "getBalance"));
        call(created, "remove");
        // Counts the whole table, so it relies on the key-table test removing its rows too.
        assertEquals(0, count("SELECT COUNT(*) FROM ACCOUNTS"));
    }

    @Test
    public void entityCreatedWithKey0TakesTheNextKeyOfTheKeyTable() throws Exception {
        // Prepares automatic keys for Account through the data source's JNDI name and the same
        // ini; afterwards a key of 0 is replaced, the first create getting 1 and the second 2.
        EnableAutoPkeys.main(new String[] {"Account", "jdbc/ExampleDs", "-c", new File(dir, "ejb.ini").getPath()});
        Object home = ctx.lookup("Account");
        Object first = call(home, "create", 0, "auto", 1.0);
        Object second = call(home, "create", 0, "auto", 2.0);
        assertEquals(1, call(first, "getId"));
        assertEquals(2, call(second, "getId"));
        call(first, "remove");
        call(second, "remove");
    }

    @Test
    public void entityHomeLeavesATransactionsConnectionOpenWhileAnotherTransactionUsesTheHome() throws Exception {
        EjbConfig config = new EjbConfig();
        Hashtable dataSources = new Hashtable();
        assertTrue(config.initialize(System.err, new String[] {"-c", new File(dir, "ejb.ini").getPath()}, dataSources, false));
        // Only the abstract members are stubbed, with null results; the test calls only
        // getDbConnection on this home.
        final EntityHomeObject home = new EntityHomeObject() {
            protected EntityObject _ds_newObject() { return null; }
            public EJBHome getHomeCtx(String jndiName, String ejbName) { return null; }
            public Class getRemoteClass() { return null; }
        };
        home._ds_ejbName = "Account";
        home.setServer(new EjbServer(config, null), "Account");
        assertTrue(home.setEnvironment(new Hashtable(), dataSources, System.err));
        TransactionManager first = new TransactionManager();
        first.begin();
        // The connection a home hands out follows the transaction manager bound to the current
        // thread, so this thread is bound to first before asking.
        EjbTls.setTransactionManager(first);
        Connection c = home.getDbConnection();
        // An exception in another thread never reaches JUnit, so it is kept here and asserted
        // after join.
        final Exception[] failed = new Exception[1];
        Thread other = new Thread() {
            public void run() {
                try {
                    TransactionManager second = new TransactionManager();
                    second.begin();
                    EjbTls.setTransactionManager(second);
                    home.getDbConnection().createStatement().executeQuery("SELECT COUNT(*) FROM ACCOUNTS");
                    second.commit();
                    EjbTls.setTransactionManager(null);
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        };
        other.start();
        other.join();
        assertNull(failed[0]);
        // After the other transaction committed, first's connection must still be open and be the
        // one returned again for that transaction.
        assertFalse(c.isClosed());
        assertSame(c, home.getDbConnection());
        first.commit();
        // Clears the binding so later tests on this thread start without a transaction.
        EjbTls.setTransactionManager(null);
    }

    @Test
    public void createWithoutMatchingEjbCreateIsReportedAndWritesNoJar() throws Exception {
        // The replaced HelloHome declares create(String), for which the compiler must report no
        // matching ejbCreate.
        File jar = beanJar(new File("examples/ejb/hello"), "Hello", new String[] {"HelloHome.java",
            "package hello;\npublic interface HelloHome extends javax.ejb.EJBHome {\n"
            + "\tHello create(String name) throws javax.ejb.CreateException, java.rmi.RemoteException;\n}\n"});
        File out = new File(dir, "BadEjb.jar");
        StringWriter err = new StringWriter();
        // A failed compile must return false, print the message naming the create signature, and
        // leave no output jar.
        assertFalse(EjbCompiler.compile(jar, out, new PrintWriter(err, true)));
        assertTrue(err.toString(), err.toString().contains("No matching \"ejbCreate\" in bean-class for \"create(java.lang.String)\""));
        assertFalse(out.exists());
    }
}
