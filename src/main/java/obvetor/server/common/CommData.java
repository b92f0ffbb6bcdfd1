package obvetor.server.common;

import obvetor.cluster.DataXfer;
import obvetor.cluster.SessionBytes;
import obvetor.jsp.PageContext;
import obvetor.server.conn.ServerThread;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.Request;
import obvetor.server.servlets.SessionDeserialize;
import obvetor.server.servlets.SessionSerialize;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Stores reusable buffers and helper objects in thread-specific locations
 * and recycles them as necessary.
 * 
 */
public class CommData {

	// used for primary data accesses
	byte[] byteBuffer = null;
	StringBuffer stringBuffer = null;
	PageContext jspcx = null;
	NotFoundHandler notFoundHandler = null;
	FileHandler fileHandler = null;
	ByteArrayOutputStream bs = null;
	Request currentRequest = null;
	String currentUri = null;
	SessionSerialize ss = null;
	SessionDeserialize sd = null;
	SessionBytes sb = null;
	Date dtobj = null;
	GregorianCalendar gcal = null;
	DataXfer clusterData = null;

	/**
	 * Get the current data set if running as a server. Otherwise, return null.
	 * 
	 * @return the current data set
	 */
	static CommData getCommData() {
		Thread thr = Thread.currentThread();
		if (thr instanceof ServerThread)
			return ((ServerThread) thr).getTls();
		else
			return null;
	}

	/**
	 * Get a Byte buffer for use in the current context.
	 * 
	 * @return a Byte Buffer
	 */
	public static byte[] getByteBuffer() {
		CommData curd = getCommData();

		if (curd != null) {
			if (curd.byteBuffer == null)
				curd.byteBuffer = new byte[4000];
			return curd.byteBuffer;
		} else {
			return new byte[4000];
		}
	}

	/**
	 * Replace the byte buffer of the current thread.
	 * 
	 * @param ibytes
	 *            the new byte buffer
	 */
	public static void setByteBuffer(byte[] ibytes) {
		CommData curd = getCommData();
		if (curd != null)
			curd.byteBuffer = ibytes;
	}

	/**
	 * @return Get a StringBuffer for internal purposes during the request.
	 */
	public static StringBuffer getStringBuffer() {
		CommData curd = getCommData();
		StringBuffer sb;
		if (curd != null) {
			if (curd.stringBuffer == null)
				curd.stringBuffer = new StringBuffer(512);
			sb = curd.stringBuffer;
		} else
			sb = new StringBuffer(256);
		sb.setLength(0);
		return sb;
	}

	/**
	 * @return Get a ByteArrayOutputStream for internal purposes during the
	 *         request
	 */
	public static ByteArrayOutputStream getByteArrayOutputStream() {
		ByteArrayOutputStream bb;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.bs == null)
				curd.bs = new ByteArrayOutputStream();
			else
				curd.bs.reset();
			bb = curd.bs;
		} else
			bb = new ByteArrayOutputStream();
		return bb;
	}

	/**
	 * @param uri
	 *            the resource that was not found
	 * @return the ERROR_404 NotFound handler. Allows us to recycle this entry.
	 */
	public static NotFoundHandler getNotFoundHandler(String uri) {
		if (ServerThread.isJspDebug)
			throw new RuntimeException(uri + ": Not found");
		else {
			NotFoundHandler bb;
			CommData curd = getCommData();
			if (curd != null) {
				if (curd.notFoundHandler == null)
					curd.notFoundHandler = new NotFoundHandler();
				bb = curd.notFoundHandler;
			} else
				bb = new NotFoundHandler();
			bb.setUri(uri);
			return bb;
		}
	}

	/**
	 * @param ctx
	 *            the running context
	 * @param uri
	 *            the resource being called
	 * @param req
	 *            the request being handled
	 * @return a Filehandler
	 */
	public static FileHandler getFileHandler(Context ctx, String uri, Request req) {
		FileHandler bb;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.fileHandler == null)
				curd.fileHandler = new FileHandler();
			bb = curd.fileHandler;
		} else
			bb = new FileHandler();
		bb.setFile(ctx, uri);
		bb.setReq(req);
		return bb;
	}

	/**
	 * @return a pageContext reference
	 */
	public static PageContext getJspPageContext() {
		PageContext cp;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.jspcx == null)
				curd.jspcx = new PageContext();
			cp = curd.jspcx;
		} else
			cp = new PageContext();
		return cp;
	}

	/**
	 * @return the current request for errors
	 */
	public static Request getCurrentRequest() {
		CommData cd = getCommData();
		if (cd != null)
			return cd.currentRequest;
		return null;
	}

	/**
	 * set the current request for errors
	 * 
	 * @param req
	 *            the current request
	 */
	public static void setCurrentRequest(Request req) {
		CommData cd = getCommData();
		if (cd != null)
			cd.currentRequest = req;
	}

	/**
	 * set the current servlet uri
	 * 
	 * @param uri
	 *            the current uri
	 */
	public static void setCurrentUri(String uri) {
		CommData cd = getCommData();
		if (cd != null)
			cd.currentUri = uri;
	}

	/**
	 * get the current servlet uri
	 * 
	 * @return the current uri, or null when not running in a server thread
	 */
	public static String getCurrentUri() {
		CommData cd = getCommData();
		if (cd != null)
			return cd.currentUri;
		return null;
	}

	/**
	 * @return a SessionSerialize
	 */
	public static SessionSerialize getSessionSerialize() {
		SessionSerialize ds;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.ss == null) {
				curd.ss = new SessionSerialize();
				curd.ss.init(getByteBuffer());
			}
			ds = curd.ss;
		} else {
			ds = new SessionSerialize();
			ds.init(getByteBuffer());
		}
		return ds;
	}

	/**
	 * @return a SessionDeserialize
	 */
	public static SessionDeserialize getSessionDeserialize() {
		SessionDeserialize ds;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.sd == null)
				curd.sd = new SessionDeserialize();
			ds = curd.sd;
		} else
			ds = new SessionDeserialize();
		return ds;
	}

	/**
	 * @return a SessionBytes reference
	 */
	public static SessionBytes getSessionBytes() {
		SessionBytes cp;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.sb == null) {
				curd.sb = new SessionBytes();
				curd.sb.setBytes(getByteBuffer(), 0);
			}
			cp = curd.sb;
		} else {
			cp = new SessionBytes();
			cp.setBytes(getByteBuffer(), 0);
		}
		return cp;
	}

	/**
	 * @return a DateTime object for use in the current thread context
	 */
	public static Date getDateObj() {
		Date dt;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.dtobj == null)
				curd.dtobj = new Date();
			dt = curd.dtobj;
		} else
			dt = new Date();
		return dt;
	}

	/**
	 * 
	 * @return return a reference to the cluster DataXfer instance.
	 */
	public static DataXfer getClusterData() {
		DataXfer cp;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.clusterData == null) {
				curd.clusterData = new DataXfer();
			}
			cp = curd.clusterData;
		} else
			cp = new DataXfer();
		return cp;
	}

	/**
	 * @return a GregorianCalendar
	 */
	public static GregorianCalendar getGCal() {
		GregorianCalendar ds;
		CommData curd = getCommData();
		if (curd != null) {
			if (curd.gcal == null)
				curd.gcal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			ds = curd.gcal;
		} else
			ds = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		return ds;
	}
}
