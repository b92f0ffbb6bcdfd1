/*
 * Dispatcher that answers every request with HTTP 404 and logs the URI given to setUri, which is
 * used only for that log line.
 */
package obvetor.server.common;

import obvetor.server.utils.Dispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class NotFoundHandler
    implements Dispatcher {

    String uri;

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * If setUri was never called, the log line shows null.
     */
    public void doService(ServletRequest request, ServletResponse response)
        throws IOException, ServletException {
        System.out.println("URI not found: " + uri);
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void forward(ServletRequest req, ServletResponse response)
        throws ServletException, IOException {
        // Forwards with empty path parts, since this handler serves no resource.
        RequestHandler.doForward(this, req, response, "", "", "");
    }

    public void include(ServletRequest req, ServletResponse response)
        throws ServletException, IOException {
        RequestHandler.doInclude(this, req, response);
    }

}
