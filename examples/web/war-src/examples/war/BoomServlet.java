package examples.war;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Throws, so the web.xml error page for the exception type answers. */
public class BoomServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        throw new IllegalStateException("out of stock");
    }
}
