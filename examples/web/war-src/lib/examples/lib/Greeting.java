package examples.lib;

/** In WEB-INF/lib/greeting.jar of the example WAR, with Shout. */
public class Greeting {
    public static String greet(String who) {
        return "Welcome to the " + Shout.loud(who);
    }
}
