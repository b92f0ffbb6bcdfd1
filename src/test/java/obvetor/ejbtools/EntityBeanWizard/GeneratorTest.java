/*
 * Drives the entity bean wizard by code: TableFrame reads the ITEM table's columns from an H2
 * pool, the test sets key, type, finder and setter choices on them, and the Finishup page and
 * Generator then write home, remote, bean and key classes, ejb-jar.xml and a build command. The
 * sources are compiled with the system compiler and the home is checked by reflection for the
 * generated finder. compile is static and public so the session wizard's test reuses it.
 */
package obvetor.ejbtools.EntityBeanWizard;

import static org.junit.Assert.*;

import obvetor.jdbc.DsConnectionPool;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

/** The wizard's pages are frames: needs a display. */
public class GeneratorTest {
    TableFrame tf;

    @After
    public void closeWindows() {
        for (java.awt.Frame f : java.awt.Frame.getFrames())
            f.dispose();
    }

    /** A table read through TableFrame, two key columns and a finder: the sources and build.cmd compile. */
    /** Compiles a wizard's sources into dir and gives a loader of the classes. */
    public static ClassLoader compile(File dir, File[] sources) throws Exception {
        // Layout: -d dir, -cp the test's class path, -proc:none, then the sources from index 5, so
        // four sources make an array of nine.
        String[] args = new String[sources.length + 5];
        args[4] = "-proc:none";
        args[0] = "-d"; args[1] = dir.getPath(); args[2] = "-cp"; args[3] = System.getProperty("java.class.path");
        for (int i = 0; i < sources.length; i++) args[i + 5] = sources[i].getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        // The loader's parent is the system class loader, so the generated classes resolve library
        // types from the test class path.
        return new java.net.URLClassLoader(new java.net.URL[] {dir.toURI().toURL()});
    }

    @Test
    public void generatedSourcesCompile() throws Exception {
        DsConnectionPool ds = new DsConnectionPool("org.h2.Driver", "jdbc:h2:mem:wizard;DB_CLOSE_DELAY=-1");
        Connection con = ds.getConnection();
        con.createStatement().execute("CREATE TABLE ITEM (SHOP INTEGER NOT NULL, CODE VARCHAR(20) NOT NULL,"
            + " PRICE DOUBLE, NOTE VARCHAR(80), PRIMARY KEY (SHOP, CODE))");
        con.close();
        tf = new TableFrame(null);
        assertTrue(tf.setDataSource(ds, "", ""));
        tf.tableText.setText("ITEM");
        // Acts as the Next button; it reads the table's columns, four here.
        tf.next_ActionPerformed(null);
        assertEquals(4, tf.nColumns);
        tf.columns[0].pkey.setState(true);
        tf.columns[1].pkey.setState(true);
        tf.columns[2].propType.select("double");
        // The Between finder on PRICE is what gives the home findPriceBetween, checked at the end.
        tf.columns[2].finderList = new java.util.Vector();
        tf.columns[2].finderList.addElement("Between");
        tf.columns[3].includeSetter.setState(true);
        File dir = Files.createTempDirectory("entity").toFile();
        Finishup fin = tf.finishup;
        // The bean name follows the table name, ITEM giving Item.
        assertEquals("Item", fin.getBeanName());
        fin.directory.setText(dir.getPath());
        fin.pKeyClass.setText("ItemKey");
        assertTrue(tf.generator.validate(fin));

        Generator g = tf.generator;
        // The generate methods read these fields, so they are copied from the Finishup page before
        // any file is written.
        g.beanName = fin.getBeanName();
        g.packageName = fin.getPackageName();
        g.dir = dir;
        g.pKeyClassName = fin.pKeyClass.getText();
        File[] sources = {g.generateHomeClass(), g.generateRemoteClass(), g.generateBeanClass(),
            g.generatePrimaryKeyClass()};
        String xml = new String(Files.readAllBytes(g.generateEjbJar().toPath()));
        assertTrue(xml.contains("<prim-key-class>item.ItemKey</prim-key-class>"));
        assertTrue(xml.contains("<cmp-field><field-name>note</field-name></cmp-field>"));
        String cmd = new String(Files.readAllBytes(g.generateBldCmd(sources).toPath()));
        // In the build command the key class file is followed directly by the blxejbc line turning
        // Item.jar into ItemEjb.jar.
        assertTrue(cmd, cmd.contains("\"item/ItemKey.class\"\nblxejbc Item.jar ItemEjb.jar"));
        Class home = compile(dir, sources).loadClass("item.ItemHome");
        home.getMethod("findPriceBetween", double.class, double.class);
    }
}
