/*
 * Builds the server's utility responses: authentication challenges, redirects, error pages,
 * error-page header images and status pages. The response is picked by a numeric utility type
 * carried on the request. Callers reach one shared instance through getInstance. forward and
 * include both go to doService, which casts to the server's own Request and Response and switches
 * to one handler. Error pages open through initRespErrorHtml as either a WML card or an HTML body,
 * and sendExceptionStack trims and escapes a stack trace before printing it.
 */
package obvetor.server.servlets;

import obvetor.server.conn.ServerThread;
import obvetor.server.utils.Dispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

public class UtilServlet  implements Dispatcher {

    /**
     * Platform line separator used when sendExceptionStack rebuilds the filtered trace text, so
     * the trimmed trace keeps the server's native line endings.
     */
    static String nl = System.getProperty("line.separator");

    /**
     * Created when the class loads, so every getInstance call returns this same object.
     */
    static UtilServlet instance = new UtilServlet();

    static public UtilServlet getInstance() {
        return(instance);
    }

    // GIF image shown at the top of error pages
    static byte [] errorHeader = {
	    71,73,70,56,57,97,-112,1,54,0,-45,0,0,0,
	    0,0,-128,0,0,0,-128,0,-128,-128,0,0,0,-128,-128,0,-128,0,-128,-128,-64,
	    -64,-64,-128,-128,-128,-1,0,0,0,-1,0,-1,-1,0,0,0,-1,-1,0,-1,0,-1,-1,
	    -1,-1,-1,33,-7,4,1,0,0,15,0,44,0,0,0,0,-112,1,54,0,0,4,-2,-16,-55,73,
	    -85,-67,56,-21,-51,-69,-1,96,40,-114,100,105,-98,104,-86,-82,108,-21,-66,
	    112,44,-49,116,109,-33,120,-82,-17,124,-17,-1,-64,-96,112,72,44,26,-113,
	    -56,-92,-14,4,104,58,-97,-48,-88,116,74,-83,90,-81,-40,-84,118,-53,-19,
	    122,-65,-32,48,118,73,-2,-120,-49,-24,-76,122,-51,110,-69,-59,-27,-8,
	    -26,77,-81,-37,-17,-8,60,88,-50,-65,-24,-1,-128,-127,-126,-125,92,125,
	    -122,19,-124,-119,-118,-117,-116,110,-121,-121,-115,-111,-110,-109,-108,
	    81,-113,-122,-107,-103,-102,-101,127,-105,125,-100,-96,-95,-94,103,-98,
	    124,-93,-89,-88,-87,83,-91,114,-86,-82,-81,-94,-84,113,-80,-76,-75,-109,
	    -78,101,83,11,15,-74,-67,-66,117,-72,100,84,11,11,-65,-58,-57,-92,-63,
	    74,85,-60,-56,-50,-49,89,-54,-53,-52,-51,118,7,-41,-40,-40,83,-38,98,-36,
	    95,-39,-32,-34,-119,-31,-39,-65,-46,73,87,-60,-43,116,-27,0,-19,77,-32,
	    103,-30,94,-17,-18,-41,-115,-17,-13,-80,-25,72,89,-22,117,-30,-12,-35,
	    -109,55,16,-116,-64,72,-13,-12,-71,-30,119,68,-117,-70,98,110,2,22,-124,
	    55,81,-47,65,124,21,21,-86,98,104,100,-53,-61,-120,-2,19,19,86,28,23,
	    114,-110,-56,3,-67,56,22,-31,-14,113,-115,68,-108,80,70,106,-29,70,
	    -18,73,72,-104,20,113,74,9,-72,115,-96,-49,-97,49,79,82,-92,114,82,-25,
	    -52,-101,26,-19,37,117,-92,114,-120,-105,127,106,-68,9,68,-102,-45,
	    73,56,-85,52,-37,-43,-117,34,85,-89,-46,123,-28,80,118,-83,-6,85,-20,
	    72,-84,94,-69,-62,84,-69,54,33,-39,60,77,-99,118,121,8,-111,96,-68,
	    -98,56,-43,-26,20,-118,-42,-35,80,-94,53,-71,94,45,-5,-77,-83,-47,-63,
	    120,-47,-26,45,-104,-107,-15,-51,-66,122,-30,10,-15,72,23,106,-104,
	    -105,65,15,-37,-12,105,85,112,102,-81,-128,-115,110,-29,76,-42,48,-28,
	    -46,-95,17,-1,45,77,21,-21,91,-72,-110,-127,80,-85,92,55,106,-58,-42,
	    74,79,119,-50,44,24,-12,104,-47,-67,-45,-14,-51,-67,-9,-54,82,-67,
	    -81,-57,18,-17,20,-5,-121,46,-70,-42,110,31,94,-68,25,-76,117,-103,
	    103,19,-17,-26,-51,93,-15,-23,-91,-70,61,127,119,-68,120,107,-28,-26,
	    62,102,-81,107,51,-75,-4,-8,-116,61,-75,91,1,-1,-70,62,-14,-6,-14,-27,
	    -41,43,-20,62,17,-6,-12,86,64,-2,-57,30,118,-3,45,-73,95,126,-16,
	    16,-25,27,126,9,-30,-41,-34,123,88,28,71,-98,112,-61,13,-14,95,15,-2,
	    -76,100,27,-123,-43,-7,-43,-40,90,-10,36,70,83,110,11,50,56,93,111,
	    40,46,-89,98,104,85,124,-104,96,118,-55,-107,-8,-58,-123,60,80,102,89,
	    55,72,77,-57,-97,89,71,-127,-27,99,-113,-27,-107,-72,21,102,-35,65,38,
	    -99,113,18,2,-55,-93,66,97,5,66,-29,14,115,-35,-8,77,88,4,118,-8,85,
	    113,-115,-59,-72,32,-107,-5,85,-119,-41,117,50,18,6,-93,-117,98,-126,
	    9,-93,29,79,-22,0,-122,-108,-108,-4,8,-51,27,-122,-47,-25,100,-102,56,
	    -124,-63,-90,73,114,-66,-39,-59,-111,-73,-48,121,-61,25,119,-22,-87,
	    39,-97,-110,-8,-7,39,26,-127,10,-22,-116,68,-107,24,106,-61,26,-21,41,
	    58,-24,93,-108,56,90,-125,-92,-104,102,-38,-124,-91,52,104,-22,-87,
	    -96,-100,-50,-16,-23,-88,-49,-124,42,3,-87,-88,26,99,106,12,-87,-74,
	    106,-53,-86,48,-72,42,-21,43,-80,-66,48,-21,-83,-88,-44,-22,2,-82,-68,
	    -122,-94,107,11,-67,6,-85,-55,-81,44,8,107,108,-97,-60,-90,112,-20,-78,
	    -116,27,36,-85,2,-77,-48,18,-30,-84,-78,-47,86,-53,-36,-76,38,88,-85,45,
	    30,-40,50,-79,-19,-73,111,68,0,0,59
    };

    /**
     * Filled on the first sendJspdebugErrorHeader call and reused afterwards; null means not
     * loaded yet, and after a failed load it refers to the same array as errorHeader.
     */
    static byte [] jspDebugError = null;

    /**
     * Adds the WWW-Authenticate challenge only when both a context and its realm are set,
     * otherwise sends a bare 401; a realm of staff gives the header value Basic realm="staff".
     */
    void sendBasicAuth(Request req, Response resp) throws IOException {
        if ( req.ctx != null && req.ctx.authRealm != null )
            resp.setHeader("WWW-Authenticate", "Basic realm=\"" +
                                                req.ctx.authRealm + "\"");
        resp.sendError(javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED, "Authorization required");
    }

    /**
     * Sends the browser back to the URI saved in the session's prevReq, joined to the context
     * prefix. getSession(true) creates a session if none exists. When nothing was saved, no
     * redirect is sent and the response stays empty.
     */
    void sendFormRedirect(Request req, Response resp) throws IOException {
        Session ses = (Session)req.getSession(true);
        RequestParams prevReq = ses.prevReq;
        if ( prevReq != null )
            resp.sendRedirect(req.ctx.getCtxPrefix() + prevReq.uri);
    }

    /**
     * The login page path is used exactly as stored, with no context prefix, unlike the error page
     * in sendErrorRedirect.
     */
    void sendLoginRedirect(Request req, Response resp) throws IOException {
        resp.sendRedirect(req.ctx.formLoginPage);
    }

    /**
     * Appends a slash so a directory request such as /docs becomes /docs/ and relative links
     * inside it resolve under the directory.
     */
    void sendDirectoryRedirect(Request req, Response resp) throws IOException {
        resp.sendRedirect(req.getURI() + "/");
    }

    /**
     * The configured error page is taken as relative to the context, so the context prefix is put
     * in front of it.
     */
    void sendErrorRedirect(Request req, Response resp) throws IOException {
        resp.sendRedirect(req.ctx.getCtxPrefix() + req.ctx.formErrorPage);
    }

    /**
     * Serves the fixed errorHeader image. Any non-empty If-Modified-Since is answered with 304
     * without comparing dates, because the bytes never change while the server runs and any cached
     * copy matches.
     */
    void sendErrorHeader(Request req, Response resp) throws IOException {
        resp.setContentType("image/gif");
        String modified = req.getHeader("If-Modified-Since");
        if ( modified != null && !modified.equals("")) {
            // Last-Modified is set to now and the length to the image size before the 304 is sent.
            resp.setDateHeader("Last-Modified", System.currentTimeMillis());
            resp.setContentLength(errorHeader.length);
            resp.sendError(javax.servlet.http.HttpServletResponse.SC_NOT_MODIFIED, "Not modified");
        } else {
            resp.write(errorHeader);
        }
    }

    void sendJspdebugErrorHeader(Request req, Response resp) throws IOException {
        InputStream is;
        resp.setContentType("image/gif");
        // The first call reads the image resource into memory and always writes the full body,
        // skipping the conditional check that later calls make.
        if ( jspDebugError == null ) {
            try {
                is = getClass().getResourceAsStream("/images/JspDebugErrorHeader.jpg");
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int n;
                // The resource is copied in 4096-byte chunks until read returns no more bytes.
                byte [] buff = new byte [4096];
                while ( (n = is.read(buff)) > 0 ) os.write(buff, 0 , n);
                is.close();
                os.flush();
                jspDebugError = os.toByteArray ();
            } catch ( Exception e ) {
                // Any failure here falls back to errorHeader, including a missing resource:
                // getResourceAsStream then returns null and the read throws.
                jspDebugError = errorHeader;
            }
        } else {
            // Once cached, this behaves like sendErrorHeader: any non-empty If-Modified-Since gets
            // a 304 and returns before the body is written.
            String modified = req.getHeader("If-Modified-Since");
            if ( modified != null && !modified.equals("")) {
                resp.setDateHeader("Last-Modified", System.currentTimeMillis());
                resp.setContentLength(jspDebugError.length);
                resp.sendError(javax.servlet.http.HttpServletResponse.SC_NOT_MODIFIED, "Not modified");
                return;
            }
        }
        resp.write(jspDebugError);
    }

    /**
     * Opens an error page but leaves it unclosed, so callers must finish with </p></card></wml> or
     * </BODY></HTML>. The buffer is reset only while nothing has been committed. Otherwise the
     * markup is added after whatever was already sent.
     */
    void initRespErrorHtml(Request req, Response resp) throws IOException {
        if ( !resp.isCommitted ()) {
            resp.reset();
            // WAP clients get WML with its own content type; everyone else gets HTML.
            if ( req.isWapRequest() ) {
                resp.setContentType("text/vnd.wap.wml");
            } else {
                resp.setContentType("text/html");
            }
        }
        if ( req.isWapRequest() ) {
            resp.println("<?xml version=\"1.0\"?>");
            resp.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
                        "\"http://www.wapforum.org/DTD/wml\">");
            resp.print("<wml><card><p>");
        } else {
            resp.println("<HTML><HEAD><TITLE>Error in processing page" +
                        "</TITLE></HEAD>");
            resp.println("<BODY>");
            // The header image URL depends on ServerThread.isJspDebug, so debug and normal error
            // pages show different headers.
            if ( ServerThread.isJspDebug == true ) {
                resp.println("<IMG SRC=\"/_jspdebug_error_header.jsp\"><P>");
            } else {
                resp.println("<IMG SRC=\"/_blazix_error_header.jsp\"><P>");
            }
        }
    }

    /**
     * Wraps one message in a complete error page. The text is printed without escaping, and every
     * caller shown here passes a fixed literal.
     */
    void sendErrorText(Request req, Response resp, String text)
    throws IOException {
        initRespErrorHtml(req, resp);
        resp.println(text);
        if ( req.isWapRequest() ) {
            resp.println("</p></card></wml>");
        } else {
            resp.println("</BODY></HTML>");
        }
    }

    /**
     * Writes a fixed HTML notice about the context reload. Unlike identifySelf it does not reset
     * the buffer first.
     */
    void sendReloaded(Request req, Response resp) throws IOException {
        resp.setContentType("text/html");
        resp.println("<HTML><HEAD><TITLE>Blazix Java Web Server</TITLE></HEAD>");
        resp.println("<BODY>");
        resp.println("The application context has been reloaded.<P>");
        resp.println("Any changes to the classes used by the application");
        resp.println("will now be visible");
	    resp.println("<P><B>Note:</B> Any JSP pages or servlets that are using sessions");
	    resp.println("will continue to see the old classes!  Since JSP pages use sessions by default,");
	    resp.println("this applies to all JSP pages unless \"session\" has been set to false.<P>");
	    resp.println("This restriction is necessary so");
	    resp.println("that the same session object does not see two different set of classes.");
	    resp.println("<P>You can see the new classes in a JSP page by discarding the session.");
	    resp.println("This can be easily done by exiting all browser windows and restarting the browser.");
        resp.println("</BODY></HTML>");
    }

    /**
     * Reports which listeners are running; the HTTP and HTTPS lines appear only for the
     * ServerThread fields that are non-null.
     */
    void identifySelf(Request req, Response resp) throws IOException {
        if ( !resp.isCommitted ()) {
            resp.reset();
            resp.setContentType("text/html");
        }
        resp.println("<HTML><HEAD><TITLE>Blazix Java Web Server</TITLE></HEAD>");
        resp.println("<BODY>");
        resp.println("This page was generated by a Blazix Java Server<BR>");
        if ( ServerThread.serverMain != null )
            resp.println("HTTP Server At " + ServerThread.serverMain);
        if ( ServerThread.sslMain != null )
            resp.println("HTTPS Server At " + ServerThread.sslMain);
        resp.println("</BODY></HTML>");
    }

    /**
     * Writes a fixed notice page, clearing any uncommitted output first in the same way as
     * identifySelf.
     */
    void sendExpired(Request req, Response resp) throws IOException {
        if ( !resp.isCommitted ()) {
            resp.reset();
            resp.setContentType("text/html");
        }
        resp.println("<HTML><HEAD><TITLE>Blazix Java Web Server " +
                    "Evaluation Copy</TITLE></HEAD>");
        resp.println("<BODY>");
        resp.println("<FONT SIZE=\"+2\" COLOR=\"FF0000\">Evaluation " +
            "Trial Run expired</FONT><P>");
        resp.println("This page was generated by an evaluation " +
            "copy of the Blazix Java Web Server.<BR>");
        resp.println("This evaluation trial run has now expired.<P>");
        resp.println("The Blazix Web Server must be stopped and restarted " +
            "to continue the evaluation.");
        resp.println("</BODY></HTML>");
    }

    // Escapes markup characters so exception text is shown literally
    static String escapeMarkup(String text) {
        // The buffer starts at the input length and grows as escapes lengthen the text. For
        // example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, while single quotes pass through
        // unchanged.
        StringBuffer sb = new StringBuffer(text.length());
        for ( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt(i);
            switch ( c ) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    void sendExceptionStack(Request req, Response resp, Throwable e)
    throws IOException {
        // With no exception to show, a plain Unknown exception page is sent instead.
        if ( e == null ) {
            sendErrorText(req, resp, "Unknown exception");
            return;
        }
        // Unwraps nested ServletExceptions to the innermost root cause. It stops when the cause is
        // null or is the exception itself, so a self-referencing cause cannot spin forever.
        while ( e instanceof ServletException ) {
            Throwable n = ((ServletException)e).getRootCause();
            if ( n == e || n == null ) break;
            e = n;
        }
        // The full, untrimmed trace goes to standard error before the copy for the page is
        // filtered.
        e.printStackTrace();
        initRespErrorHtml(req, resp);
        // Captures the trace as text so it can be filtered line by line.
        StringWriter errSw = new StringWriter();
        PrintWriter errPw = new PrintWriter(errSw);
        e.printStackTrace(errPw);
        errPw.close();
        StringBuffer mb = new StringBuffer();
        BufferedReader br = new BufferedReader(new StringReader(errSw.toString()));
        String line;
        if ( ServerThread.isJspDebug == true ) {
            // Hide server frames, except the JSP page context
            mb.append(br.readLine()).append(nl);
            // Keeps every frame outside the server's packages, plus page-context frames. For
            // frames MyPage.run, obvetor.server.X.go and obvetor.jsp.PageContext.handle, the first
            // and third are kept.
            while ( (line = br.readLine()) != null ) {
                if ( line.indexOf("obvetor.") == -1 ||
                    line.indexOf("obvetor.jsp.PageContext") != -1 )
                    mb.append(line).append(nl);
            }
        } else {
            // Stop the trace after the second server frame
            int count = 0;
            while ( (line = br.readLine()) != null ) {
                // Keeps lines up to but not including the third one that mentions "obvetor.", so
                // at most two server frames appear. The first line counts too if the exception
                // text names a "obvetor." class. With trace lines user, obvetor.a, obvetor.b,
                // obvetor.c, the output is user, obvetor.a, obvetor.b.
                if ( line.indexOf("obvetor.") != -1 &&
                    ++count > 2 ) break;
                mb.append(line).append(nl);
            }
        }
        String ms = mb.toString();
        String msg = null;
        // The JSP line attribute is used only as an Integer. A positive value names the element's
        // line, -1 means declarations or initialization, and 0 or any other negative value yields
        // no message.
        Object lnObj = req.getAttribute("obvetor.jsp.lineNumber");
        if ( lnObj != null && lnObj instanceof Integer ) {
            int ln = ((Integer)lnObj).intValue();
            if ( ln > 0 ) {
                msg = "Error occurred in JSP element starting at line number " + ln;
            } else if ( ln == -1 ) {
                msg = "Error occurred during JSP declarations/initialization";
            }
        }
        // The location message is also logged to standard output whenever one was found.
        if ( msg != null ) System.out.println(msg);
        // WAP clients get only the exception's toString, not the trace, and the card opened by
        // initRespErrorHtml is closed here.
        if ( req.isWapRequest() ) {
            resp.println("Error: Java Exception</p>");
            resp.println("<p>" + escapeMarkup(e.toString()));
            resp.println("</p></card></wml>");
        } else {
            resp.println("A java exception has occurred during the processing " +
                "of this request.");
            if ( msg != null ) {
                resp.println("<BR>" + msg);
            }
            resp.println("<P><PRE>");
            // Escaping keeps angle brackets in the trace, such as <init> in constructor frames,
            // visible as text instead of being read as markup.
            resp.println(escapeMarkup(ms));
            resp.println("</PRE>");
            resp.println("</BODY></HTML>");
        }
    }

    /**
     * Prints a short HTML confirmation for a precompilation request.
     */
    void sendPrecompilationDone(Request req, Response resp) throws IOException {
        resp.println("<HTML><HEAD><TITLE>Precompilation Request</TITLE></HEAD>");
        resp.println("<BODY>");
        resp.println("Pre-compilation request processed.");
        resp.println("</BODY></HTML>");
    }

    /**
     * Turns the exception stored in the obvetor.servlet.exception attribute into a fixed message
     * for the common loading failures. Any other Throwable, including a plain ServletException,
     * gets the full trimmed trace from sendExceptionStack.
     */
    void servletLoadingErrorHandler(Request req, Response resp)
    throws IOException {
        Object ev = req.getAttribute("obvetor.servlet.exception");
        if ( ev == null ) {
            sendErrorText(req, resp, "Unknown exception");
        } else if ( ev instanceof ClassCastException ) {
            sendErrorText(req, resp, "Servlet of wrong type");
        } else if ( ev instanceof ClassNotFoundException ) {
            sendErrorText(req, resp, "Servlet class not found");
        } else if ( ev instanceof IllegalAccessException ) {
            sendErrorText(req, resp, "Servlet class is not accessible " +
                        "(missing \"public\" in class declaration?)");
        } else if ( ev instanceof InstantiationException ) {
            sendErrorText(req, resp, "Servlet class cannot be instantiated");
        } else if ( ev instanceof UnavailableException ) {
            sendErrorText(req, resp, "Servlet is not available");
        } else {
            sendExceptionStack(req, resp, (Throwable)ev);
        }
    }

    /**
     * The stored exception goes straight to sendExceptionStack; a missing attribute arrives as
     * null and produces the Unknown exception page.
     */
    void servletErrorHandler(Request req, Response resp) throws IOException {
        sendExceptionStack(req, resp, (Throwable)req.getAttribute("obvetor.servlet.exception"));
    }

    /**
     * Dispatches on getUtilType. A value with no case, such as 12 or 15 through 18, writes
     * nothing. The casts require the server's own Request and Response objects, and any other
     * implementation fails with a ClassCastException.
     */
    public void doService(ServletRequest req, ServletResponse resp)
    throws IOException, ServletException {
        Request jReq = (Request)req;
        Response jResp = (Response)resp;
        switch ( jReq.getUtilType() ) {
        case 1: sendBasicAuth(jReq, jResp); break;
        case 4: sendErrorHeader(jReq, jResp); break;
        case 2: sendFormRedirect(jReq, jResp); break;
        case 3: sendErrorRedirect(jReq, jResp); break;
        case 9: sendPrecompilationDone(jReq, jResp); break;
        case 7: identifySelf(jReq, jResp); break;
        case 5: servletLoadingErrorHandler(jReq, jResp); break;
        case 6: servletErrorHandler(jReq, jResp); break;
        case 8: sendLoginRedirect(jReq, jResp); break;
        case 11: sendDirectoryRedirect(jReq, jResp); break;
        case 19: sendExpired(jReq, jResp); break;
        // Type 10 sends a bare 500 status with no custom page.
        case 10: jResp.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR); break;
        case 13: sendReloaded(jReq, jResp); break;
        case 14: sendJspdebugErrorHeader(jReq, jResp); break;
        }
    }

    /**
     * Forwarding and including produce the same output, since both run doService unchanged.
     */
    public void forward (ServletRequest req, ServletResponse resp)
    throws ServletException, IOException {
        doService(req, resp);
    }

    /**
     * Included output is written by the same doService path, with no difference from forward.
     */
    public void include (ServletRequest req, ServletResponse resp)
    throws ServletException, IOException {
        doService(req, resp);
    }

}
