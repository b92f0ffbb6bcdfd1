/*
 * Fills a SessionMain form by code, lets SessionGenerator write a session bean's home, remote and
 * bean sources, ejb-jar.xml and build command, and compiles the sources with GeneratorTest.compile
 * to check the home's create method.
 */
package obvetor.ejbtools.SessionBeanWizard;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import obvetor.ejbtools.EntityBeanWizard.GeneratorTest;

import org.junit.After;
import org.junit.Test;

/** SessionMain is a frame: needs a display. */
public class SessionGeneratorTest {
    @After
    public void closeWindows() {
        for (java.awt.Frame f : java.awt.Frame.getFrames())
            f.dispose();
    }

    /**
     * Builds one form field: its name, Java type and whether a setter is generated for it.
     */
    static FieldData field(String id, String type, boolean setter) {
        FieldData f = new FieldData();
        f.id = id;
        f.type = type;
        f.includeSetter = setter;
        return f;
    }

    /** A stateful bean with two members and bean-managed transactions: sources compile, ejb-jar says so. */
    @Test
    public void generatedSourcesCompile() throws Exception {
        SessionMain main = new SessionMain();
        main.fields.addElement(field("Count", "int", true));
        main.fields.addElement(field("label", "String", false));
        // Bean-managed transactions show up as transaction-type Bean in ejb-jar.xml.
        main.beanTransactions.setState(true);
        File dir = Files.createTempDirectory("session").toFile();
        SessionGenerator g = new SessionGenerator(main);
        g.beanName = "Cart";
        g.packageName = "shop.cart";
        g.dir = dir;
        File[] sources = {g.generateHomeClass(), g.generateRemoteClass(), g.generateBeanClass()};
        String xml = new String(Files.readAllBytes(g.generateEjbJar().toPath()));
        assertTrue(xml.contains("<session-type>Stateful</session-type>"));
        assertTrue(xml.contains("<transaction-type>Bean</transaction-type>"));
        String cmd = new String(Files.readAllBytes(g.generateBldCmd(sources).toPath()));
        assertTrue(cmd, cmd.contains(" \"shop/cart/CartBean.class\"\n\nblxejbc Cart.jar CartEjb.jar"));
        Class home = GeneratorTest.compile(dir, sources).loadClass("shop.cart.CartHome");
        // create takes one parameter per field in the order added, the int before the String.
        home.getMethod("create", int.class, String.class);
    }
}
