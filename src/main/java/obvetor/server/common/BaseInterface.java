package obvetor.server.common;

import obvetor.cluster.ClusterConfig;
import obvetor.cluster.SessionBackupServer;
import obvetor.ejb.ctx.ContextManager;
import obvetor.jms.server.JmsCheck;
import obvetor.jsp.JspFactory;
import obvetor.jsp.JspParser;
import obvetor.server.conn.ServerThread;
import obvetor.server.servlets.Config;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.Session;
import obvetor.server.servlets.SockSessionManager;
import obvetor.server.utils.Dispatcher;
import obvetor.server.utils.JniConnect;
import obvetor.server.utils.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Wrap common interface used between jni and jvm to avoid duplicates
 * in the jni interface.
 * 
 */
public class BaseInterface implements JniConnect {
	/**
	 * Create
	 * 
	 * @return this as an object
	 */
	public static Object initialize() {
		return new BaseInterface();
	}

	/**
	 * Check if a file has Modified. Required for jni support
	 * 
	 * @param ctx
	 *            the running context
	 * @param fn
	 *            the (uri) of the file to test
	 * @param timeStamp
	 *            (in millis) from the client (in the If-Modified-Since Header)
	 * 
	 * @return true if the file doesn't match the client
	 */
	public boolean checkFileModified(Object ctx, String fn, long timeStamp) {
		return ((Context) ctx).checkFileModified(fn, timeStamp);
	}

	/**
	 * Utility method for debugging.
	 * 
	 * @param args
	 *            arguments for the debug command
	 */
	@SuppressWarnings("all")
	public void debugLoad(Object args[]) {
		Context.debugLoad(args);
	}

	/**
	 * Get a reference to the calling thread.
	 * 
	 * @return reference to a calling thread
	 */
	public String getHostThreadRef() {
		return ServerThread.getHostThreadRef();
	}

	/**
	 * Initialize the context and configuration for the web applications.
	 * 
	 */
	public void initContextConfig() {
		Config.init(Context.init());
		Context.preload();
		Context.checkInititialization();
		Context.initJndi();
	}

	/**
	 * Initialize the configuration manager and related thread manager threads.
	 * 
	 * @param config
	 *            the master configuration parameters
	 * @param clus
	 *            the cluster parameters
	 * 
	 */
	public void initFactory(ServerConfig config, ClusterConfig clus) {
		JspFactory.initialize();
		HttpStream.initLogging(config);
		ServerThread.init(config, clus);
	}

	/**
	 * Java supplied main entry point which accepts application arguments
	 * through the {@code ServerConfig} parameter.
	 * 
	 * @param config
	 *            the configuration record
	 */
	public void javaMain(ServerConfig config) {
		ServerThread.javaMain(config);
	}

	/**
	 * Do an internal forward to a different resource. Does not send data back
	 * to the client.
	 * 
	 * @param disp
	 *            the dispatcher for the next resource
	 * @param req
	 *            the request object
	 * @param resp
	 *            the response object
	 * @throws javax.servlet.ServletException
	 *             on failure
	 * @throws java.io.IOException
	 *             on failure
	 */
	public void doForward(Object disp, ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		RequestHandler.doForward((Dispatcher) disp, req, resp, "", "", "");
	}

	/**
	 * Do an internal include from a different resource. Does not send data back
	 * to the client.
	 * 
	 * @param disp
	 *            the dispatcher for the next resource
	 * @param req
	 *            the request object
	 * @param resp
	 *            the response object
	 * @throws javax.servlet.ServletException
	 *             on failure
	 * @throws java.io.IOException
	 *             on failure
	 */
	public void doInclude(Object disp, ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		RequestHandler.doInclude((Dispatcher) disp, req, resp);
	}

	/**
	 * Utility call to compile a jsp file.
	 * 
	 * @param src
	 *            the jsp source file
	 * @param jspenc
	 *            the encoding for the jsp source file (can be null)
	 * @param cls
	 *            the target class file
	 * @param clsenc
	 *            the encoding for the target class file
	 * @param pkgs
	 *            the imported libraries
	 * @return java source file
	 * @throws java.io.IOException
	 *             on failure
	 */
	public File jcomp(File src, String jspenc, File cls, String clsenc, Vector pkgs) throws IOException {
		return JspParser.compileJspFile(src, jspenc, cls, clsenc, pkgs);
	}

	/**
	 * Get one of the resources defined by key value. Can only return ejb.ini(a
	 * ContextManager instance) or jms.ini(JmsCheck instance) resources.
	 * 
	 * @param key
	 *            which resource
	 * @param val
	 *            not used
	 * @return the requested result, or null for any other key
	 */
	public Object getObject(String key, Object val) {
		if (key.equals("ejb.ini"))
			return new ContextManager();
		if (key.equals("jms.ini"))
			return new JmsCheck();
		return null;
	}

	/**
	 * Start the backup server to back up this instance.
	 * 
	 * @param myserver
	 *            server IP
	 * @param myport
	 *            server port
	 * @param backupServer
	 *            backup server instance
	 * 
	 */
	public void backup(String myserver, int myport, SessionBackupServer backupServer) {
		SockSessionManager.server(myserver, myport, backupServer);
	}

	/**
	 * Main entry point from Java when specific args are not defined.
	 * 
	 * @param config
	 *            the configuration record defining args.
	 * 
	 */
	public void jniMain(ServerConfig config) {
		ServerThread.jniMain(config);
	}

	/**
	 * Utility method for jni; does nothing here.
	 * 
	 */
	public void loader() {
	}

	/**
	 * Utility method to BaseInterface for jni.
	 * 
	 * Updates the session's access time.
	 * 
	 * @param sessionId
	 *            the session id of the remote stream (which could be shared
	 *            with others)
	 * 
	 */
	public void updateSessionTime(String sessionId) {
		Session.updateSessionTime(sessionId);
	}

}
