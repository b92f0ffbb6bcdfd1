/*
 * HttpServletRequest type whose behaviour all comes from Request; the constructor passes the file
 * path and stream straight through.
 */
package obvetor.server.servlets;

import obvetor.server.common.HttpStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Methods exposed to the web app
 */

public class HttpRequest extends Request implements HttpServletRequest {

	public HttpRequest(String filePath, HttpStream httpStream)  {	    
	  super(filePath, httpStream);
         
    }

}
