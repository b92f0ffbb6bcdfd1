package examples.war;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Notes in the application that it was started. */
public class ShopListener implements ServletContextListener {
    public void contextInitialized(ServletContextEvent e) {
        e.getServletContext().setAttribute("listener", "contextInitialized");
    }

    public void contextDestroyed(ServletContextEvent e) {
    }
}
