/*
 * Holds one filter declaration (name, class name, init parameters) and acts as that filter's
 * FilterConfig. loadInstance loads the class through the context, calls init with this object, and
 * only then stores the instance. If init throws, instance stays null and a later call tries again.
 * Init parameters are answered from the Hashtable.
 */
package obvetor.server.servlets;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class Filter implements FilterConfig {

    Hashtable		initParameters;
    Context		servletCtx;
    String		filterName;
    String		filterClass;
    javax.servlet.Filter		instance=null;

    public Filter(Context servletCtx,
		  String  filterName,
		  String  filterClass,
		  Hashtable initParameters) {
		this.servletCtx = servletCtx;
		this.filterName = filterName;
		this.filterClass = filterClass;
		this.initParameters = initParameters;
    }

    void loadInstance()
	throws ClassNotFoundException, 
	       InstantiationException, 
	       IllegalAccessException, 
	       ClassCastException, 
	       ServletException {
		// The filter is created and initialized at most once per Filter object.
		if (instance!=null) return;
		Object o = servletCtx.loadClass(filterClass).newInstance();
		((javax.servlet.Filter)o).init(this);
		instance = (javax.servlet.Filter)o;	
    }

    public javax.servlet.Filter getInstance() {
        return instance;
    }

    // FilterConfig implementation

    public String getFilterName() {
        return filterName;
    }

    public ServletContext getServletContext() {
        return servletCtx;
    }

    public String getInitParameter(String name) {
		if (initParameters==null) {
		    return null;
		}
		if (name==null)  {
		    return null;
		}
		Object o=initParameters.get(name);
		if (o==null) {
		    return null;
		}
		// Values are returned through toString, so non-String entries still come back as text.
		return o.toString();
    }

    public Enumeration getInitParameterNames() {
		if (initParameters==null) {
		    // Without a table, an empty enumeration is returned instead of null.
		    return new Vector().elements();
		}
		return initParameters.keys();
    }
}
