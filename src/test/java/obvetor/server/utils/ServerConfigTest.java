/*
 * Tests ServerConfig by writing ini text to a temporary file, loading it through command-line
 * arguments, and checking both validateIniFile, which writes its findings to a print stream, and
 * validate. The first test uses only known keys and expects both checks to pass. The second
 * expects both to fail for a bad port, a stray servlet key and an unknown key, and also for a
 * config file that does not exist.
 */
package obvetor.server.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class ServerConfigTest {
    static ServerConfig load(String text) throws Exception {
        File f = File.createTempFile("web", ".ini");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        // The temp file comes last, after "-C" names another file, and the first test expects the
        // settings of this last file to be the ones read.
        return new ServerConfig(new String[] {"-noConsole", "-C", "missing.ini", "/c", f.getPath()});
    }

    @Test
    public void readsTheLastConfigFileAndValidatesItsKeys() throws Exception {
        ServerConfig cfg = load("server.port: 8123\n# comment\napplication.name: app1\n"
            + "application.app1.url: /app1\napplication.app1.dir: /tmp\nservlet.name: s1\n"
            + "servlet.s1.className: X\nmimeType.foo: text/x-foo\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the result is checked here; the report written to the stream is ignored.
        assertTrue(cfg.validateIniFile(new PrintStream(out)));
        assertTrue(cfg.validate());
    }

    @Test
    public void rejectsUnknownKeysAndBadValues() throws Exception {
        // Three faults: a port that is not a number, a url for servlet s2 with no servlet.name
        // line, and a key nobody registers.
        ServerConfig cfg = load("server.port: eighty\nservlet.s2.url: /x\nbogus.key: 1\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertFalse(cfg.validateIniFile(new PrintStream(out)));
        // The report must name the offending key and say it is not registered.
        assertTrue(out.toString().contains("bogus.key"));
        assertTrue(out.toString().contains("not registered"));
        assertFalse(cfg.validate());
        assertFalse(new ServerConfig(new String[] {"-c", "/nonexistent/web.ini"}).validateIniFile(new PrintStream(out)));
    }
}
