/*
 * Builds the example web applications from examples/web at test time and serves them from one
 * in-process server. They are the shop as a WAR, the same files as a directory application, a
 * plain directory with an ini filter, and the default site with a role-protected folder. start
 * compiles the example library and classes, zips the library jar and the WAR, writes the users
 * file and ini, validates it and calls HttpStreamTest.startServer. The source paths are relative
 * to the working directory. The refresh test rebuilds the shared WAR as v2, so /shop pages may
 * show v2 in any test run after it.
 */
package obvetor.server.common;

import static org.junit.Assert.*;

import obvetor.server.conn.ServerThread;
import obvetor.server.utils.ServerConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example web applications of examples/web (the WAR shop, and the same files as a directory
 * application) served by the server started in process, with web.xml, security and WAR refresh.
 */
public class WebAppTest {
    /**
     * adminPort carries the admin protocol that adminRefreshServesTheReplacedWar uses to redeploy
     * the WAR.
     */
    static int port, adminPort;
    /**
     * war is the shop WAR file; buildWar always rewrites this one file.
     */
    static File dir, war;

    /**
     * Takes only the .java files directly in srcDir. Five fixed arguments come first, so three
     * sources make an array of eight; a nonzero exit code fails setup.
     */
    static void compile(File out, String classPath, File srcDir) throws IOException {
        File[] srcs = srcDir.listFiles((d, n) -> n.endsWith(".java"));
        String[] args = new String[srcs.length + 5];
        args[0] = "-proc:none"; args[1] = "-d"; args[2] = out.getPath(); args[3] = "-cp"; args[4] = classPath;
        for (int i = 0; i < srcs.length; i++) args[i + 5] = srcs[i].getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    }

    /**
     * Copies a tree file by file, creating parent folders and replacing existing files.
     */
    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
        } else {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The root is passed with an empty name, so entries are relative paths joined by a slash.
     * app/WEB-INF/web.xml becomes WEB-INF/web.xml, and folders get no entries of their own.
     */
    static void zip(ZipOutputStream z, File f, String name) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) zip(z, c, name + (name.isEmpty() ? "" : "/") + c.getName());
            return;
        }
        z.putNextEntry(new ZipEntry(name));
        z.write(Files.readAllBytes(f.toPath()));
        z.closeEntry();
    }

    /**
     * version.txt is written into the application folder itself, so it also stays there for later
     * builds and copies.
     */
    static void buildWar(File app, String version) throws IOException {
        Files.write(new File(app, "version.txt").toPath(), version.getBytes());
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(war));
        zip(z, app, "");
        z.close();
    }

    /**
     * Creates missing parent folders; getBytes uses the platform's default charset.
     */
    static void write(String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("webapp").toFile();
        port = HttpStreamTest.freePort();
        adminPort = HttpStreamTest.freePort();
        String cp = System.getProperty("java.class.path");
        // the example WAR: its pages, its classes and WEB-INF/lib/greeting.jar
        File app = new File(dir, "app");
        copy(new File("examples/web/war"), app);
        File lib = new File(dir, "lib");
        // The library classes go to their own folder and become WEB-INF/lib/greeting.jar; the
        // WAR's classes compile against them.
        compile(lib, cp, new File("examples/web/war-src/lib/examples/lib"));
        new File(app, "WEB-INF/lib").mkdirs();
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(app, "WEB-INF/lib/greeting.jar")));
        zip(z, lib, "");
        z.close();
        compile(new File(app, "WEB-INF/classes"), cp + File.pathSeparator + lib, new File("examples/web/war-src/examples/war"));
        new File(dir, "wars").mkdirs();
        war = new File(dir, "wars/shop.war");
        buildWar(app, "v1");
        // the same files as a directory application: one class under WEB-INF outside classes
        File dirApp = new File(dir, "dirapp");
        copy(app, dirApp);
        // The listener class is moved under WEB-INF outside classes; the directory test still
        // expects its contextInitialized output.
        copy(new File(app, "WEB-INF/classes/examples/war/ShopListener.class"), new File(dirApp, "WEB-INF/examples/war/ShopListener.class"));
        new File(dirApp, "WEB-INF/classes/examples/war/ShopListener.class").delete();
        // The page imports a class from the application's WEB-INF/lib jar.
        write("dirapp/lib.jsp", "<%@ page import=\"examples.lib.Greeting\" %><%= Greeting.greet(\"dir\") %>");
        // lib.jsp exists in three applications with different text, so each must compile and serve
        // its own copy.
        write("site/lib.jsp", "default page");
        write("plain/lib.jsp", "plain page");
        write("site/private/report.html", "staff report");
        // The ini filter of the plain application is loaded from server.classDir, so its class is
        // copied there.
        copy(new File(app, "WEB-INF/classes/examples/war/StampFilter.class"), new File(dir, "classes/examples/war/StampFilter.class"));
        write("jsp/.keep", "");
        // Each line gives an application, a user, a password and a role, as the login test uses
        // them: the first serves the shop WAR, the second the default site.
        write("users.txt", "shop,alice,wonderland,buyer\ndefault,bob,builder,staff\n");
        write("web.ini", "server.address: 127.0.0.1\nserver.port: " + port + "\nmaxUsers: 4\ntempDir: " + dir
            + "\nadmin.port: " + adminPort + "\nadmin.password: secret\nserver.classDir: " + dir + "/classes\n"
            + "application.default.dir: " + dir + "/site\napplication.default.jspDir: " + dir + "/jsp\n"
            + "application.default.authParam.file: " + dir + "/users.txt\n"
            + "role.name: staff\nrole.staff.url: /private/*\n"
            + "application.name: dirapp\napplication.dirapp.url: /dirapp\napplication.dirapp.dir: " + dirApp + "\n"
            + "application.dirapp.reloadUrl: reload\napplication.name: plain\napplication.plain.url: /plain\n"
            + "application.plain.dir: " + dir + "/plain\napplication.plain.filter: stamp=examples.war.StampFilter\n"
            + "warDir: " + dir + "/wars\napplication.name: shop\napplication.shop.url: /shop\n"
            + "application.shop.jarFile: " + war + "\napplication.shop.authParam.file: " + dir + "/users.txt\n");
        // Lets new InitialContext() in the JNDI test reach the server's context.
        System.setProperty("java.naming.factory.initial", "obvetor.server.jndi.ServerContextFactory");
        ServerConfig config = new ServerConfig(new String[] {"-c", dir + "/web.ini"});
        assertTrue(config.validateIniFile(System.out));
        HttpStreamTest.startServer(config);
    }

    @AfterClass
    public static void stop() {
        ServerThread.initiateShutdown();
    }

    static String get(String path, String headers) throws IOException {
        return HttpStreamTest.send(new Socket("127.0.0.1", port), "GET " + path + " HTTP/1.0\r\n" + headers + "\r\n");
    }

    /**
     * The trim drops line breaks around the page text, so bodies compare as plain strings.
     */
    static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4).trim();
    }

    /**
     * Turns a Set-Cookie value into a request header line holding only name=value.
     */
    static String cookie(String response) {
        String c = HttpStreamTest.header(response, "Set-Cookie");
        return "Cookie: " + c.substring(0, c.indexOf(';')) + "\r\n";
    }

    @Test
    public void webXmlServletsFilterListenerAndEnvEntry() throws Exception {
        String r = get("/shop/catalog/fruit/apples", "");
        // The filter's header on a servlet response shows the WAR's filter ran before the servlet.
        assertEquals("stamp", HttpStreamTest.header(r, "X-Shop-Filter"));
        // a pattern mapping, the typed env-entry and two classes of a WEB-INF/lib jar
        assertEquals("servletPath=/catalog pathInfo=/fruit/apples\nanswer=42 (java.lang.Integer)\n"
            + "Welcome to the CORNER SHOP!", body(r));
        // load-on-startup ran init before any request; the listener ran at the start
        assertEquals("init after 0 requests, listener: contextInitialized, servletPath=/startup", body(get("/shop/startup", "")));
        // the named dispatcher, by the name's own case, keeps the caller's servlet path
        assertEquals("init after 0 requests, listener: contextInitialized, servletPath=/catalog", body(get("/shop/catalog/startup", "")));
        // The /hidden path is served by a page the test reaches only through its mapping.
        assertEquals("hidden page at /hidden", body(get("/shop/hidden", "")));
    }

    @Test
    public void jndiListBindingsGivesTheBoundNames() throws Exception {
        // Listing the root with an empty name must include the java:comp/env subcontexts.
        javax.naming.NamingEnumeration e = new javax.naming.InitialContext().listBindings("");
        java.util.Vector names = new java.util.Vector();
        while (e.hasMore())
            names.add(((javax.naming.Binding) e.next()).getName());
        assertTrue(names.toString(), names.contains("java:comp/env/jdbc") && names.contains("java:comp/env/ejb"));
    }

    @Test
    public void exceptionErrorPageAndMimeMapping() throws Exception {
        // An exception thrown at /shop/boom must be rendered by the error page.
        assertEquals("Sorry: out of stock", body(get("/shop/boom", "")));
        // The .note extension maps to its own content type.
        assertEquals("text/x-note", HttpStreamTest.header(get("/shop/notes/readme.note", ""), "Content-type"));
    }

    @Test
    public void warPagesUseItsClassesTldsAndRelativePathsAndCompileOnce() throws Exception {
        String r = body(get("/shop/", ""));
        assertTrue(r, r.contains("<h1>Welcome to the CORNER SHOP!</h1>") && r.contains("Apples: 3 EUR"));
        assertEquals("page in sub, then: part of sub", body(get("/shop/sub/page.jsp", "")));
        // Compiled pages land under jspDir, then the application name, then the page's own path.
        File page = new File(dir, "jsp/shop/sub/page_jsp.class"), index = new File(dir, "jsp/shop/index_jsp.class");
        long compiled = page.lastModified(), indexCompiled = index.lastModified();
        assertTrue(compiled > 0 && indexCompiled > 0);
        // A short pause, so a recompile would leave a later modification time.
        Thread.sleep(20);
        assertEquals("page in sub, then: part of sub", body(get("/shop/sub/page.jsp", "")));
        assertTrue(body(get("/shop/", "")).contains("Apples: 3 EUR"));
        assertEquals(compiled, page.lastModified());
        assertEquals(indexCompiled, index.lastModified());
    }

    @Test
    public void directoryApplicationClassesPagesAndReload() throws Exception {
        // The listener still runs although its class sits under WEB-INF outside classes.
        assertEquals("init after 0 requests, listener: contextInitialized, servletPath=/startup", body(get("/dirapp/startup", "")));
        assertEquals("Welcome to the DIR!", body(get("/dirapp/lib.jsp", "")));
        // each application compiles its pages apart
        assertEquals("default page", body(get("/lib.jsp", "")));
        String r = get("/plain/lib.jsp", "");
        assertEquals("plain page", body(r));
        // the filter of the ini, from server.classDir
        assertEquals("stamp", HttpStreamTest.header(r, "X-Shop-Filter"));
        assertEquals("page in sub, then: part of sub", body(get("/dirapp/sub/page.jsp", "")));
        // GET on the reloadUrl rebuilds the application context; the page after it must still load
        // its library class.
        assertTrue(get("/dirapp/reload", "").contains("The application context has been reloaded"));
        assertEquals("Welcome to the DIR!", body(get("/dirapp/lib.jsp", "")));
    }

    @Test
    public void formLoginInTheWarAndBasicLoginInTheIni() throws Exception {
        String r = get("/shop/secure/account.jsp", "");
        // An unauthenticated request gets the login form in place of the page, along with a
        // session cookie.
        assertTrue(r, body(r).contains("action=\"j_security_check\""));
        String c = cookie(r);
        r = get("/shop/secure/j_security_check?j_username=alice&j_password=nothing", c);
        // A wrong password redirects to the form-error page.
        assertEquals("/shop/loginerr.html", HttpStreamTest.header(r, "Location"));
        // Requesting the protected page again before the next try makes it the target the
        // successful login redirects to.
        r = get("/shop/secure/account.jsp", c);
        r = get("/shop/secure/j_security_check?j_username=alice&j_password=wonderland", c);
        assertEquals("/shop/secure/account.jsp", HttpStreamTest.header(r, "Location"));
        // The page reports the user, the FORM auth type, membership in buyer and no membership in
        // nobody.
        assertEquals("account of alice (FORM), buyer: true, nobody: false", body(get("/shop/secure/account.jsp", c)));

        // No Authorization header gives 401; a wrong password gives 401 too.
        assertTrue(get("/private/report.html", "").startsWith("HTTP/1.0 401 "));
        String eve = "Authorization: Basic " + Base64.getEncoder().encodeToString("bob:guess".getBytes()) + "\r\n";
        assertTrue(get("/private/report.html", eve).startsWith("HTTP/1.0 401 "));
        // Basic credentials are user:password in Base64, checked against the default application's
        // users file.
        String bob = "Authorization: Basic " + Base64.getEncoder().encodeToString("bob:builder".getBytes()) + "\r\n";
        assertEquals("staff report", body(get("/private/report.html", bob)));
    }

    @Test
    public void adminRefreshServesTheReplacedWar() throws Exception {
        assertTrue(body(get("/shop/", "")).contains("Version v1"));
        buildWar(new File(dir, "app"), "v2");
        // Moves the modification time two seconds ahead, so the rebuilt file counts as newer even
        // where file times are coarse.
        war.setLastModified(war.lastModified() + 2000);
        Socket s = new Socket("127.0.0.1", adminPort);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The first UTF string logs in with the Base64 of admin.password; a true reply accepts the
        // session.
        out.writeUTF("6E" + Base64.getEncoder().encodeToString("secret".getBytes()));
        assertTrue(in.readBoolean());
        out.writeUTF("refresh");
        assertTrue(in.readBoolean());
        // The refresh reply counts redeployed WARs; only shop.war changed.
        assertEquals("1 WAR file was (re)deployed", in.readUTF());
        out.writeUTF("close");
        s.close();
        assertTrue(body(get("/shop/", "")).contains("Version v2"));
        // the new context checks logins too
        String c = cookie(get("/shop/secure/account.jsp", ""));
        get("/shop/secure/j_security_check?j_username=alice&j_password=wonderland", c);
        // The same form login must work against the redeployed context.
        assertEquals("account of alice (FORM), buyer: true, nobody: false", body(get("/shop/secure/account.jsp", c)));
    }
}
