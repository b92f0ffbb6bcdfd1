/*
 * Stamps each response that passes through the filter with an X-Shop-Filter header holding the
 * filter's configured name, and counts requests in a class-wide counter that StartupServlet reads.
 */
package examples.war;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/** Marks every response of the application with the header X-Shop-Filter and counts them. */
public class StampFilter implements Filter {
    static int requests;
    String name;

    public void init(FilterConfig config) {
        name = config.getFilterName();
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        // The counter is static and shared by every filter instance, so each increment is made
        // under the class lock.
        synchronized (StampFilter.class) { requests++; }
        ((HttpServletResponse) resp).setHeader("X-Shop-Filter", name);
        chain.doFilter(req, resp);
    }

    public void destroy() {
    }
}
