/*
 * Static helpers that run a Dispatcher's doService against a fresh HttpResponse, either replacing
 * the current output (doForward) or adding to it (doInclude), plus a URL decoder that appends into
 * a StringBuffer. Both dispatch methods need the server's own Request and Response objects, not
 * wrappers.
 */
package obvetor.server.common;

import obvetor.jsp.JspRequestHandler;
import obvetor.server.servlets.HttpResponse;
import obvetor.server.servlets.Request;
import obvetor.server.servlets.Response;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestHandler {
    static JspRequestHandler jspRequestHandler = null;

    // Decode a URL-encoded string: '+' becomes a space, %XX becomes the character with that hex value
    static void decodeUri(StringBuffer dest, String uri, int len) {
        char ch;
        for (int i = 0; i < len; ) {
            ch = uri.charAt(i++);
            if (ch == '+')
                ch = ' ';
            else if (ch == '%' && i <= len - 2) {
                int v1 = Character.digit(uri.charAt(i), 16);
                int v2 = Character.digit(uri.charAt(i + 1), 16);
                if (v1 != -1 && v2 != -1) {
                    // Each escape yields one char from 0 to 255, so multi-byte sequences are not
                    // combined into one character.
                    ch = (char) (v1 * 16 + v2);
                    i += 2;
                }
            }
            dest.append(ch);
        }
    }

    public static void discardServlet(Dispatcher sd) {
    }

    public static void doForward(Dispatcher sd, ServletRequest req, ServletResponse res, String path, String pathInfo, String queryString)
            throws ServletException, IOException {
        Response r;
        Request q;
        try {
            r = (Response) res;
            q = (Request) req;
        } catch (ClassCastException x) {
            throw new ServletException("RequestDispatch not given the original request/response objects");
        }
        HttpStream hs = r.getStream();
        if (hs.isCommitted())
            throw new IllegalStateException("Response is already committed (use larger buffer or forward early)");
        // Buffered output not yet sent is dropped so only the forwarded target's output reaches
        // the client.
        hs.discardWriteBuffer();
        HttpResponse hr = new HttpResponse();
        hr.init(hs);
        // The original response is pointed away from hs, so the caller's later writes no longer
        // reach it.
        r.setStream(NullStream.getInstance());
        q.setPath(path, pathInfo, queryString);
        sd.doService(q, hr);
        hr.flushAll();
    }

    public static void doInclude(Dispatcher sd, ServletRequest req, ServletResponse res) throws ServletException, IOException {
        Response r;
        Request q;
        try {
            r = (Response) res;
            q = (Request) req;
        } catch (ClassCastException x) {
            throw new ServletException("RequestDispatch was not given the original request/response object");
        }
        // What the caller has written so far is flushed before the included output is produced
        // through hr, which initInclude binds to r.
        r.flushAll();
        HttpResponse hr = new HttpResponse();
        hr.initInclude(r);
        sd.doService(q, hr);
        hr.flushAll();
    }
}
