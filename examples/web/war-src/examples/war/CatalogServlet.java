package examples.war;

import examples.lib.Greeting;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Mapped by the pattern /catalog/*: shows its paths, the env-entry and a class from WEB-INF/lib. */
public class CatalogServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        // Comparing against the constant also copes with a null path info, and the check comes
        // before any output because forward needs an uncommitted response.
        if ("/startup".equals(req.getPathInfo())) {
            getServletContext().getNamedDispatcher("Startup").forward(req, resp);
            return;
        }
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        out.println("servletPath=" + req.getServletPath() + " pathInfo=" + req.getPathInfo());
        try {
            Object answer = new InitialContext().lookup("java:comp/env/answer");
            out.println("answer=" + answer + " (" + answer.getClass().getName() + ")");
        } catch (Exception e) {
            out.println("answer: " + e);
        }
        out.println(Greeting.greet(getServletContext().getInitParameter("shopName")));
    }
}
