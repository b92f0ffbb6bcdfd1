/*
 * Dispatcher that answers with a fixed string, optionally with a content type, or with an
 * exception's toString text; the request passed to each constructor is not kept. forward and
 * include route it through RequestHandler with empty path, path info and query string.
 */
package obvetor.server.common;

import obvetor.server.servlets.Request;
import obvetor.server.servlets.Response;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class StringDispatcher implements Dispatcher {
    String str;
    String contentType = null;

    public StringDispatcher(String s, ServletRequest req) {
        str = s;
    }

    public StringDispatcher(String s, String ct, ServletRequest req) {
        str = s;
        contentType = ct;
    }

    public StringDispatcher(Exception x, ServletRequest req) {
        str = x.toString();
    }

    public void doService(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        Request q = (Request) req;
        Response r = (Response) res;
        // Length counts bytes in the platform default charset, not chars, and is set only when
        // nonzero, so an empty string leaves the content length unset.
        int len = str.getBytes().length;
        if (len > 0)
            r.setContentLength(len);
        if (contentType != null)
            r.setContentType(contentType);
        try {
            r.getStream().write(str.getBytes());
        } catch (ClassCastException x) {
            // Reached when getStream throws ClassCastException; the same bytes then go to
            // getOutputStream().
            r.getOutputStream().write(str.getBytes());
        }
    }

    public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        RequestHandler.doForward(this, req, res, "", "", "");
    }

    public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        RequestHandler.doInclude(this, req, res);
    }
}
