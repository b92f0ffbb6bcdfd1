/*
 * Request used for JSP debugging, where parameter names can be matched with case. Its settings
 * come from ServerThread.jspDebugData; when that is null, names are matched without case and no
 * exception is thrown. Parsing always stores lowercased names in params and, when case matters,
 * also stores the exact names in caseParams.
 */
package obvetor.server.servlets;

import obvetor.jsp.JspDebugData;
import obvetor.server.common.HttpStream;
import obvetor.server.conn.ServerThread;
import obvetor.server.utils.ValueList;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class JspDebugRequest extends HttpRequest {

    Hashtable		caseParams;
    boolean		ignoreCase = true;
    boolean		generateException = false;

    public JspDebugRequest(String path, HttpStream ipc) {
	super(path, ipc);
	JspDebugData dd = ServerThread.jspDebugData;
	if (dd == null) {
	    return;
	}
	ignoreCase = dd.ignoreFormCase;
	generateException = dd.formCaseMismatchException;
    }

    protected void parseParamString(String queryString) {
	if (queryString==null || queryString.equals("")) {
	    return;
	}
	StringTokenizer st = new StringTokenizer(queryString, "&");
	while (st.hasMoreTokens()) {
	    String param = st.nextToken();
	    int eq = param.indexOf('=');
	    // eq>0 skips tokens with no '=' and tokens with an empty name such as "=x".
	    if (eq>0) {
		if (params==null) {
		    params = new ValueList();
		}
		String k = urlDecode(param.substring(0,eq));
		String v = urlDecode(param.substring(eq+1));
		params.add(k.toLowerCase(), v);
		if (!ignoreCase) {
		    if (caseParams==null) {
			caseParams = new Hashtable();
		    }
		    // A repeated exact name keeps its last value: "a=1&a=2" leaves caseParams holding "2"
		    // for "a".
		    caseParams.put(k, v);
		}
	    }
	}
    }
 
    public String getParameter(String k) {
	if (!paramsRead) {
	    readParameters();
	}
	if (params==null) {
	    return null;
	}
	if (ignoreCase) {
	    return params.get(k.toLowerCase());
	}
	// Example: for the query "Name=x", getParameter("name") misses in caseParams but finds "name"
	// in params. It then throws when generateException is set, and otherwise returns null.
	String rc = (String)caseParams.get(k);
	if (generateException && rc==null && params!=null && 
	    params.get(k.toLowerCase())!=null) {
	    throw new RuntimeException("Parameter name \""+k+
				       "\" is in the wrong case");
	}
	return rc;
    }

}
