/*
 * Answers GET and POST alike with a plain-text line naming the HTTP method and the "name"
 * parameter, which prints as null when the parameter is absent.
 */
package examples;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Greets the name given as a query or form parameter. */
public class HelloServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        out.println(req.getMethod() + ": hello, " + req.getParameter("name"));
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Because POST reuses doGet, a form body supplies the name as well.
        doGet(req, resp);
    }
}
