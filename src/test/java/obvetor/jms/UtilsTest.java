/*
 * Checks Utils' JMS value conversions: allowed widening and string conversions return the value,
 * forbidden ones throw MessageFormatException, and null gives false, null or an exception
 * depending on the target type.
 */
package obvetor.jms;

import static org.junit.Assert.*;

import javax.jms.MessageFormatException;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void convertsAsTheJmsTableSays() throws Exception {
        assertEquals(12, Utils.getInt("12"));
        assertEquals(3L, Utils.getLong(new Short((short) 3)));
        // Float 1.5 widens exactly to 1.5, hence the zero tolerance.
        assertEquals(1.5, Utils.getDouble(new Float(1.5f)), 0);
        assertTrue(Utils.getBoolean("TRUE"));
        assertFalse(Utils.getBoolean(null));
        assertEquals("5", Utils.getString(new Integer(5)));
        assertNull(Utils.getString(null));
        assertEquals('x', Utils.getChar(new Character('x')));
    }

    @Test
    public void refusesWhatTheTableForbids() throws Exception {
        Object[][] bad = {{"getInt", new Long(1)}, {"getBoolean", new Integer(1)}, {"getShort", new Integer(1)},
            {"getFloat", new Double(1)}, {"getChar", "x"}, {"getString", new byte[1]}};
        for (int i = 0; i < bad.length; i++) {
            try {
                // Called by reflection to loop over the cases, so the conversion's exception
                // arrives as the cause of InvocationTargetException.
                Utils.class.getMethod((String) bad[i][0], Object.class).invoke(null, bad[i][1]);
                fail(bad[i][0] + " of " + bad[i][1].getClass());
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertTrue(e.getCause() instanceof MessageFormatException);
            }
        }
        try {
            // A null read as int is parsed as a string, hence NumberFormatException.
            Utils.getInt(null);
            fail();
        } catch (NumberFormatException e) {}
        try {
            Utils.getChar(null);
            fail();
        } catch (NullPointerException e) {}
    }
}
