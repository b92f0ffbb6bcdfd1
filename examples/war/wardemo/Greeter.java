package wardemo;

/** The WEB-INF class of the packager's example (see README). */
public class Greeter {
    public String greet(String name) {
        return "Hello, " + (name == null ? "world" : name) + ", from a packaged class";
    }
}
