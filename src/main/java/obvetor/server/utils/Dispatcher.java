/*
 * A RequestDispatcher that adds doService, which takes a request and response and may throw
 * IOException or ServletException.
 */
package obvetor.server.utils;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface Dispatcher extends RequestDispatcher {
   void doService(ServletRequest req, ServletResponse res) throws IOException, ServletException;
}
