/*
 * Declares the operations an implementation must provide, taking server and cluster configuration
 * objects, session ids, servlet request and response pairs, and files for a step that returns a
 * File. Several parameters are typed Object, so the caller and the implementation must agree on
 * their real types and cast them.
 */
package obvetor.server.utils;

import obvetor.cluster.ClusterConfig;
import obvetor.cluster.SessionBackupServer;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface JniConnect {

	public String getHostThreadRef();
	
	public	void	loader();
	
	public	void	initContextConfig();
	
	public	void	updateSessionTime( String sessionId );
	
	public	void	initFactory( ServerConfig config, ClusterConfig clusterConfig );
	
	public	void	jniMain( ServerConfig config );

	public	void	javaMain( ServerConfig config );

	public	Object	getObject( String id, Object objContext );
	
	public	boolean	checkFileModified( Object objServletArr, String fileName, long timeJspScanned );
	
	/**
	 * Both forward and include pass on ServletException and IOException, so callers must handle
	 * both.
	 */
	public	void	doForward( Object objServletArr , ServletRequest reqFacade, ServletResponse resFacade ) throws ServletException,IOException;

	public	void	doInclude( Object objServletArr, ServletRequest reqFacade, ServletResponse resFacade ) throws ServletException,IOException;
	
	public	void	backup( String sessionId, int port, SessionBackupServer backup );

	/**
	 * Returns a File and may throw IOException; the class path arrives as an untyped Vector.
	 */
	public	File	jcomp(File pageFile, String pageDirPath, File targetDir, String targetJavaFileName, Vector classPathEntities) throws IOException;
	
	public	void	debugLoad(Object[] parmArr);

	
}
