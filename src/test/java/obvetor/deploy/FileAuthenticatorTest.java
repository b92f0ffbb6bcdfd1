/*
 * Writes a small user file and checks how FileAuthenticator reads it. Each line holds a realm, a
 * user, an optional password and roles. User names, passwords and roles match regardless of case,
 * and a user without roles is in every role. A '*' line is not used for realm bank but is used for
 * realm other. A user added with addAuthorization is found by a new authenticator. The second test
 * checks that EjbFileAuthenticator without a file gives a null user no role.
 */
package obvetor.deploy;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import org.junit.Test;

public class FileAuthenticatorTest {
    @Test
    public void checksPasswordsAndRolesFromTheUserFile() throws Exception {
        // deleteOnExit removes the file when the JVM ends, not after this test.
        File f = File.createTempFile("users", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("# users\nbank,Alice,Secret,teller,admin\nbank,bob\n*,carol,pw\n");
        w.close();
        FileAuthenticator auth = new FileAuthenticator();
        Hashtable props = new Hashtable();
        props.put("file", f.getPath());
        auth.initialize(props);

        // The file has Alice and Secret, so name and password match regardless of case.
        assertTrue(auth.authorize("bank", "alice", "secret", null));
        assertFalse(auth.authorize("bank", "alice", "wrong", null));
        // bob has no password in the file, and a null password is accepted for him.
        assertTrue(auth.authorize("bank", "bob", null, null));
        // carol is listed only under '*', which the assertions show is not applied to realm bank
        // but is applied to realm other.
        assertFalse(auth.authorize("bank", "carol", "pw", null));
        assertTrue(auth.authorize("other", "carol", "pw", null));
        assertFalse(auth.authorize("other", "", "pw", null));
        assertTrue(auth.isUserInRole("bank", "alice", "ADMIN"));
        assertFalse(auth.isUserInRole("bank", "alice", "auditor"));
        // A user listed without roles is in any role asked for.
        assertTrue(auth.isUserInRole("bank", "bob", "anything"));
        assertTrue(auth.isUserInAnyRole("bank", "alice", new String[] {"x", "teller"}));

        // addAuthorization is static; the new user is seen by a freshly initialized authenticator
        // reading the same file.
        FileAuthenticator.addAuthorization("bank", "dave", null, new String[] {"auditor"});
        auth = new FileAuthenticator();
        auth.initialize(props);
        assertTrue(auth.authorize("bank", "dave", null, null));
        assertTrue(auth.isUserInRole("bank", "dave", "auditor"));
        assertFalse(auth.isUserInRole("bank", "dave", "teller"));
    }

    @Test
    public void ejbAuthenticatorGivesANullUserNoRoleWithoutAFile() {
        // Initialized with no properties, so there is no user file.
        EjbFileAuthenticator auth = new EjbFileAuthenticator();
        auth.initialize(new Hashtable());
        assertFalse(auth.isUserInRole("bank", null, "teller"));
        assertFalse(auth.isUserInAnyRole("bank", null, new String[] {"teller"}));
    }
}
