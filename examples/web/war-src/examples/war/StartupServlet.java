/*
 * On init, records in the context attribute "startup" how many requests StampFilter had counted by
 * then; GET reports that note, the "listener" attribute that ShopListener sets, and the servlet
 * path.
 */
package examples.war;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Loaded at start-up (load-on-startup): init notes how many requests the filter had seen. */
public class StartupServlet extends HttpServlet {
    public void init() throws ServletException {
        getServletContext().setAttribute("startup", "init after " + StampFilter.requests + " requests");
        System.out.println("StartupServlet: init");
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        // An attribute that was never set prints as null.
        resp.getWriter().println(getServletContext().getAttribute("startup") + ", listener: "
            + getServletContext().getAttribute("listener") + ", servletPath=" + req.getServletPath());
    }
}
