/*
 * Runs one request through a FilterChainBase list and then hands it to the target Dispatcher. Each
 * doFilter call from a filter moves the chain on by one node, and once the list is used up the
 * target's doService runs. forward and include skip the filters and go straight to the target.
 */
package obvetor.server.servlets;

import obvetor.server.utils.Dispatcher;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FilterExec implements Dispatcher, FilterChain {
    
    
    /**
     * Current position in the list; it changes as filters run, so one object serves a single pass
     * through the chain.
     */
    FilterChainBase	filterChain;
    Dispatcher		target;

    FilterExec(FilterChainBase filterChain, Dispatcher target) {
	    this.target=target;
	    this.filterChain = filterChain;
    }

    // FilterChain

    public void doFilter(ServletRequest req, 
			 ServletResponse res) 
	throws IOException, 
		ServletException {
	    doService(req, res);
    }

    // Dispatcher

    public void doService(ServletRequest req, 
			  ServletResponse res) 
	throws IOException, 
		ServletException {
	if (filterChain==null) {
	    target.doService(req, res);
	}
	else {
	    FilterChainBase f = filterChain;
	    // Change current filter chain before we call next filter
	    filterChain = filterChain.link;
	    // The filter gets this object as its FilterChain, so its own doFilter call re-enters
	    // doService at the next node.
	    f.filter.instance.doFilter(req, res, this);
	}
    }

    public void forward(ServletRequest req, 
			ServletResponse res)
	throws ServletException, IOException {
	target.forward(req, res);
    }

    public void include(ServletRequest req, 
			ServletResponse res)
	throws ServletException, IOException {
	target.include(req, res);
    }

}
