package obvetor.server.common;

import obvetor.server.servlets.Request;
import obvetor.server.servlets.Response;
import obvetor.server.utils.Dispatcher;
import obvetor.server.utils.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/********************************************************************************
 * JspDebugFileHandler is a dispatcher that serves a single file from disk,
 * honouring the If-Modified-Since header.
 *
 * @see ServerConfig
 ********************************************************************************
 */

public class JspDebugFileHandler
    implements Dispatcher {

    File file;
    String uri;

    public JspDebugFileHandler(File file, String uri) {
        this.file = file;
        this.uri = uri;
    }

    /*
     * Serves up a static file fairly efficiently.
     */

    public void doService(ServletRequest request, ServletResponse response)
        throws IOException, ServletException {
        Request req = (Request)request;
        Response resp = (Response)response;

        // Set the default HTTP response headers.

        int contentLength = (int) file.length();
        String contentTypeStr;

        // Check for client-cache headers.

        String ifModifiedSince = req.getHeader("If-Modified-Since");
        long lastModified = file.lastModified();
        if (ifModifiedSince != null) {
            // First, check for a date.
            int semicolon = ifModifiedSince.indexOf(';');
            int ifModifiedLength = -1;
            if (semicolon != -1) {
                // Three-part header.  First part is the date, second part
                // is the keyword 'length', and the third part is as integer
                // indicating the content length.
                int index = ifModifiedSince.indexOf("length=", semicolon);
                if (index != -1) {
                    try {
                        ifModifiedLength = Integer.parseInt(
                            ifModifiedSince.substring(index + 7).trim());
                    } catch (Exception e) {
                    }
                }
                ifModifiedSince = ifModifiedSince.substring(0, semicolon).trim();
            }
            try {
                long ifModifiedDateMillis = FmtUtils.parseDate(ifModifiedSince);
                if (ifModifiedDateMillis == lastModified / 1000 * 1000 &&
                    (ifModifiedLength == -1 ||
                     ifModifiedLength == contentLength)) {
                    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
            } catch (Exception e) { }
        }

        // Set the Content-Length header.
        if (contentLength > 0) {
            resp.setContentLength(contentLength);
        }

        // Set the 'Last-Modified' header.
        resp.setDateHeader("Last-Modified", lastModified);

        // Figure out the content-type.
        int lastDot = uri.lastIndexOf('.');
        contentTypeStr = "text/plain";
        if (lastDot >= 0) {
            String extension = uri.substring(lastDot + 1);
            String temp = ServerConfig.getInstance().getMimeType(
                extension);
            if (temp != null) {
                contentTypeStr = temp;
            }
        }

        resp.setContentType(contentTypeStr);

        // At this point, if it's a HEAD request, don't bother to actually return the data.
        if (req.getMethod().equalsIgnoreCase("HEAD")) {
            return;
        }

        // Return a file stream.

        byte[] tempBuffer = CommData.getByteBuffer();
        int bytesRead;
        InputStream fis = null;
        try {
            // Try for an efficient write to a packet stream, if it's supported by the
            // underlying server.
            HttpStream fos = resp.getStream();
            fis = new FileInputStream(file);
            while ( (bytesRead = fis.read(tempBuffer)) > 0) {
                fos.write(tempBuffer, 0, bytesRead);
            }
            fis.close();
            fis = null;
        } catch (ClassCastException ee) {
            OutputStream fos = resp.getOutputStream();
            fis = new FileInputStream(file);
            while ( (bytesRead = fis.read(tempBuffer)) > 0) {
                fos.write(tempBuffer, 0, bytesRead);
            }
            fis.close();
            fis = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ee) {}
            }
        }
    }

    public void forward(ServletRequest req, ServletResponse response)
        throws ServletException, IOException {
        RequestHandler.doForward(this, req, response, "", uri, "");
    }

    public void include(ServletRequest req, ServletResponse response)
        throws ServletException, IOException {
        RequestHandler.doInclude(this, req, response);
    }
}
