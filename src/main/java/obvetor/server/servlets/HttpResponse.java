/*
 * Response that sets Content-type to text/html during init. The one-argument init uses the
 * stream's own header list. Both inits set the header after Response's own init has run.
 */
package obvetor.server.servlets;

import obvetor.server.common.HttpStream;
import obvetor.server.utils.ValueList;

import javax.servlet.http.HttpServletResponse;

public class HttpResponse extends Response implements HttpServletResponse {
    
    public HttpResponse() {
    }

    public void init(HttpStream httpStream) {
	    init(httpStream, httpStream.getHeaders());	    
    }
    
    public void init(HttpStream httpStream, ValueList responseHeaders) {
	    super.init(httpStream, responseHeaders);
	    responseHeaders.set("Content-type", "text/html");
    }

}
