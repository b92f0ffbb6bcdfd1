/*
 * Keeps one user's attributes and expiry for an application, with each live session held in the
 * static sessions table under its id. createSession builds a random id, sends it as a cookie,
 * registers the session and sets its expiry from the context timeout. When precise termination is
 * configured it also starts a thread running run, which sleeps until expiry; otherwise the
 * periodic runCleanup removes expired entries. Each access moves the expiry forward through
 * refresh, which interrupts that thread so it sleeps anew. With backup on, a manager stores copies
 * with a rising generation, and lookupSession may fetch one and rebind it through acquire.
 */
package obvetor.server.servlets;

import obvetor.server.common.CommData;
import obvetor.server.conn.ServerThread;
import obvetor.server.utils.EmptyEnumeration;
import obvetor.server.utils.ServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/***
* Stores session attributes and usage information for a particular
* user

* @see Context
* @see SessionTerminator
* @see SessionManager

*/
public class Session implements HttpSession, Serializable, Runnable {

	public static final String sessionCookieName = "JSESSIONID";
	public static final String sessionCookieStart = sessionCookieName + "=";

	/**
	 * Records which context owns a session id learned from elsewhere, until its cleanupTime
	 * passes; acquire prefers this context over a lookup by name.
	 */
	private static class RemoteSession {
		transient Context ctx;
		transient String id;
		transient long cleanupTime;
	}

	/**
	 * Writes a session for a backup, naming with each class the application whose loader defined it.
	 */
	static class Out extends ObjectOutputStream {
		Out(OutputStream out) throws IOException { super(out); }

		protected void annotateClass(Class c) throws IOException {
			ClassLoader l = c.getClassLoader();
			// Classes not loaded by a ContextLoader get an empty name. In reads one string per
			// class, so both sides must write and read them in the same order.
			writeUTF(l instanceof ContextLoader ? ((ContextLoader)l).ctx.ctxName : "");
		}
	}

	/**
	 * Reads a session back, resolving each class through the loader of the application named with it.
	 */
	static class In extends ObjectInputStream {
		In(InputStream in) throws IOException { super(in); }

		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			String name = readUTF();
			// An empty name, or one that no context answers to, falls back to the default
			// resolution.
			Context c = name.length() == 0 ? null : Context.lookupContextByName(name);
			return c == null ? super.resolveClass(desc) : Class.forName(desc.getName(), false, c.loader);
		}
	}

	private static final SecureRandom idRandom = new SecureRandom();

	/**
	 * Builds "ds", the host thread reference, 32 hex digits from 16 random bytes, one letter from
	 * g to v chosen by the low four bits of t, then the manager's server id if there is a manager;
	 * for example, a t ending in binary 0101 adds 'l'.
	 */
	static String createId(long t, SessionManagerInterface mgr) {
		StringBuffer buf = CommData.getStringBuffer();
		buf.append("ds");
		buf.append(ServerThread.getHostThreadRef());
		byte[] rnd = new byte[16];
		idRandom.nextBytes(rnd);
		for (int i = 0; i < rnd.length; i++) {
			buf.append(Character.forDigit((rnd[i] >> 4) & 0x0f, 16));
			buf.append(Character.forDigit(rnd[i] & 0x0f, 16));
		}
		buf.append((char)('g'+(t&0x0f)));
		if (mgr != null) {
			buf.append(mgr.getServerId());
		}
		return buf.toString();
	}
	
	long creationTime;
	String id;
	long accessedTime, cleanupTime;
	/**
	 * Created on the first setAttribute; null means no attribute was ever set.
	 */
	Hashtable attrs = null;
	transient Thread cleanupThread = null;
	boolean newSession = true;
	String pwd = null;
	transient Context ctx = null;
	RequestParams prevReq = null;
	boolean valid = true;
	String ctxName = null;
	/**
	 * Seconds; a value of zero or below at creation gives cleanupTime -1, which never expires.
	 */
	int inactiveInterval = -1;

	/**
	* Generation is the version number of the session, a
	* session to be saved over the network is incremented
	* by 1 and then saved
	*/
	int generation = 1;

	static Hashtable sessions = new Hashtable();
	static Hashtable remoteSessions = new Hashtable();
	static boolean useBackup = false;
	static boolean smartBalancer = true;
	
	transient SessionManagerInterface mgr = null;

	static final long maxSleepTime = 10*60000; /* 10 minutes */
	
	public static void setUseBackup(boolean val) {
		useBackup = val;
	}
	
	transient boolean writable = true;

	public void setNotWritable() { writable = false; if (ctx != null) ctx.sessionNotWritableWarning(); }

	public static Session createSession(Request req, Context ctx) {

		long t = System.currentTimeMillis();
		Session s = new Session();
		s.creationTime = t;
		s.mgr = null;
		if (useBackup)
			s.mgr = SessionManager.getSessionManager(true);

		String idString = createId(t, s.mgr);
		s.id = idString;
		// The cookie path is the context URL, so the browser returns the id only for that
		// application.
		req.stream.addHeader("Set-Cookie",sessionCookieStart+s.id+";PATH="+ctx.ctxUrl);
		s.ctx = ctx;
		s.ctxName = ctx.ctxName;
		sessions.put(idString, s);
		req.setSession(s);

		s.inactiveInterval = ctx.getSessionTimeout();
		if (s.inactiveInterval > 0) {
			s.cleanupTime = System.currentTimeMillis()+s.inactiveInterval*1000L;
		} else
			s.cleanupTime = -1;
		if (ServerConfig.getInstance().getPreciseSessionTermination()) {
			s.cleanupThread = new Thread(s);
			s.cleanupThread.start();
		} else
			s.cleanupThread = null;

		ctx.onSessionEvent(true,s);

		return s;
	}
	
	/**
	 * Because ctx is transient, it is rebound after a copy arrives from the manager, and this copy
	 * becomes the local one for the id.
	 */
	void acquire() {
		RemoteSession rs = (RemoteSession)remoteSessions.get(id);
		if (rs != null)
			ctx = rs.ctx;
		else
			ctx = Context.lookupContextByName(ctxName);
		sessions.put(id,this);
	}

	public void run() {
		// Interrupts from refresh or setMaxInactiveInterval end the sleep early so the loop
		// re-reads cleanupTime; a -1 expiry keeps sleeping in ten-minute steps.
		while (valid && ((cleanupTime < 0) || (System.currentTimeMillis() < cleanupTime))) {
			try {
				if (cleanupTime < 0)
					Thread.sleep(maxSleepTime);
				else
					Thread.sleep(cleanupTime-System.currentTimeMillis());
			} catch (InterruptedException e) {
				// invalidate clears valid before interrupting, so the thread returns here without
				// deleting a second time.
				if (!valid)
					return;
			}
		}
		if (valid)
			deleteSession();
	}

	/**
	 * Removes the session locally and from the manager, sends valueUnbound to each listener
	 * attribute, then marks it invalid and tells the context.
	 */
	void deleteSession() {
		sessions.remove(id);
		if (mgr != null)
			mgr.deleteSession(id);
		if (attrs != null) {
			Enumeration e = attrs.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				Object o = attrs.get(key);
				if (o instanceof HttpSessionBindingListener)
					((HttpSessionBindingListener)o).valueUnbound(new HttpSessionBindingEvent(this,key));
			}
		}
		valid = false;
		ctx.onSessionEvent(false,this);
	}
	
	public void updateTime() {
		long t = System.currentTimeMillis();
		accessedTime = t;
		refresh(t);
	}

	/**
	 * Same as updateTime for callers that hold only an id; unknown ids are ignored.
	 */
	public static void updateSessionTime(String id) {
		Session s = (Session)sessions.get(id);
		if (s != null) {
			long t =System.currentTimeMillis(); 
			s.accessedTime = t;
			s.refresh(t);
		}
	}

	/**
	 * With backup on, the manager is asked when there is no local copy or smartBalancer is off,
	 * and it is passed the local generation, or -1 when there is none. A returned copy replaces
	 * the local result and is registered by acquire; otherwise the local session, possibly null,
	 * is returned.
	 */
	public static Session lookupSession(String id) {
		Session ss = (Session)sessions.get(id);
		Session s = ss;
		if (useBackup && ((s == null) || !smartBalancer)) {
			int gen = -1;
			if (s != null) gen = s.generation;
			s = SessionManager.findSession(id,gen);
			if (s != null) {
				ss = s;
				ss.acquire();
			}
		}
		return ss;
	}
	
	public void saveSession() {
		if (mgr != null && valid) {
			// The number is raised before saving so the stored copy carries the newer generation.
			// Without a manager, or once invalidated, nothing happens.
			generation++;
			mgr.saveSession(this);
		}
	}

	public void markOld() { newSession = false; }

	// HttpSession methods

	public long getCreationTime() {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		return creationTime;
	}

	public String getId() { return id; }

	public long getLastAccessedTime() { return accessedTime; }

	/** not a portable calls */
	public long getExpiry() { return cleanupTime; }

	public HttpSessionContext getSessionContext() { return null; }

	public Object getValue(String name) {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		return getAttribute(name);
	}

	/**
	 * Returns null, not an empty array, when no attribute was ever set.
	 */
	public String[] getValueNames() {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		if (attrs == null)
			return null;
		else {
			String[] ret = new String[0];
			return (String[])attrs.keySet().toArray(ret);
		}
	}

	/**
	 * A second call throws because valid is already false.
	 */
	public void invalidate() {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		valid = false;
		if (cleanupThread != null)
			cleanupThread.interrupt();
		deleteSession();
	}

	public boolean isNew() {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		return newSession;
	}

	public void putValue(String name, Object value) {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		if (value == null)
			throw new NullPointerException("Attribute value may not be null");
		setAttribute(name,value);
	}

	public void removeValue(String name) {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		removeAttribute(name);
	}

	public Enumeration getAttributeNames() {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		if (attrs == null)
			return EmptyEnumeration.getInstance();
		else
			return attrs.keys();
	}

	/**
	 * The new value is bound before the old one is unbound, and storing the same object again
	 * sends no unbound event; replaced tells the context that an earlier value existed.
	 */
	public void setAttribute(String name,Object value) {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		if (value == null)
			throw new NullPointerException("Attribute value may not be null");
		synchronized(this) {
			if (attrs == null)
				attrs = new Hashtable();
		}
		// Taken from put so listeners learn whether a value was replaced.
		Object old = attrs.put(name,value);
		boolean replaced = old != null;
		if (value instanceof HttpSessionBindingListener)
			((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this,name));
		if (old != value && old instanceof HttpSessionBindingListener)
			((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this,name));
		ctx.onSessionAttribute(true,replaced,this,name,value);
	}

	public Object getAttribute(String name) {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		if (attrs == null)
			return null;
		return attrs.get(name);
	}

	public void removeAttribute(String name) {
		if (!valid)
			throw new IllegalStateException("Session invalid");
		if (attrs != null) {
			Object o = attrs.remove(name);
			if (o instanceof HttpSessionBindingListener)
				((HttpSessionBindingListener)o).valueUnbound(new HttpSessionBindingEvent(this,name));
			// The context hears of a removal even when the name was absent, in which case the
			// value passed is null.
			ctx.onSessionAttribute(false,false,this,name,o);
		}
	}

	/**
	 * Zero invalidates at once; a negative value stores -1 so the session never expires; either of
	 * the other cases interrupts the thread so it picks up the new time.
	 */
	public void setMaxInactiveInterval(int interval) {
		this.inactiveInterval = interval;
		if (interval == 0) {
			invalidate();
		} else {
			if (interval > 0)
				cleanupTime = System.currentTimeMillis()+interval*1000L;
			else
				cleanupTime = -1;
			if (cleanupThread != null)
				cleanupThread.interrupt();
		}
	}

	/**
	 * Only positive intervals move the expiry: with 1800 seconds, cleanupTime becomes now plus
	 * 1,800,000 ms.
	 */
	public void refresh(long now) {
		if (inactiveInterval > 0) {
			cleanupTime = now+inactiveInterval*1000L;
			if (cleanupThread != null)
				cleanupThread.interrupt();
		}
	}

	public int getMaxInactiveInterval() { return inactiveInterval; }

	public static void addRemoteSession(String id, Context ctx, long t) {
		RemoteSession rs = new RemoteSession();
		rs.id = id;
		rs.ctx = ctx;
		// A lifetime of zero or below defaults to two minutes, 120000 ms.
		if (t <= 0) t = 2*60*1000;
		rs.cleanupTime = System.currentTimeMillis()+t;
		remoteSessions.put(id,rs);
	}

	public Context getCtx() { return ctx; }

	public ServletContext getServletContext() { return ctx; }

	// static support methods

	public static Enumeration getSessions() {
		return sessions.elements();
	}

	/**
	 * The cleanupTime > 0 test skips sessions with no expiry (-1); remote entries are dropped by
	 * their own cleanupTime.
	 */
	public static void runCleanup() {
		Enumeration e = sessions.elements();
		long now = System.currentTimeMillis();
		while (e.hasMoreElements()) {
			Session s = (Session)e.nextElement();
			if ((s.cleanupTime > 0) && (s.cleanupTime < now))
				s.deleteSession();
		}
		e = remoteSessions.elements();
		while (e.hasMoreElements()) {
			RemoteSession s = (RemoteSession)e.nextElement();
			if (s.cleanupTime < now)
				remoteSessions.remove(s.id);
		}
	}

}
