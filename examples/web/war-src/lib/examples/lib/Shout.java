/*
 * Returns the string upper-cased with "!" appended; Greeting uses it.
 */
package examples.lib;

public class Shout {
    public static String loud(String s) {
        return s.toUpperCase() + "!";
    }
}
