package obvetor.ejb;

import obvetor.deploy.AuthCheck;
import obvetor.ejb.client.LinkedCtx;
import obvetor.ejb.client.Misc;
import obvetor.ejb.client.Timecheck;
import obvetor.ejb.server.ServerContext;
import obvetor.ejb.utils.XmtEncode;

import java.rmi.RemoteException;

import javax.ejb.RemoveException;

public class EjbObjectBase implements Timecheck {
  // Transactions
  public static final int TX_NOT_SUPPORTED = 1;
  public static final int TX_REQUIRED = 2;
  public static final int TX_SUPPORTS = 3;
  public static final int TX_REQUIRES_NEW = 4;
  public static final int TX_MANDATORY = 5;
  public static final int TX_NEVER = 6;
  
  static AuthCheck _ds_authcheck;
  static XmtEncode _ds_encoder;
  HomeObject _ds_homeObject;
  String _ds_refstr;
  static int _ds_refinc = 1000;
  static Object refLock = new Object();
  
  protected int _ds_tcount = 0;
  protected int _ds_tmax;
  // create/remove context management
  LinkedCtx _ds_ctxlist = null;

  static ServerContext _ds_ctx;
  
  public static void _ds_setAuthCheck(AuthCheck authCheck) { _ds_authcheck = authCheck; }
  public static void _ds_setEncoder(XmtEncode encoder) { _ds_encoder = encoder; }
  
  /**
   * set the static context that applies to the current JVM
   */
  public static void _ds_setCtx(ServerContext ctx) {
    _ds_ctx = ctx; 
  }
    
  /**
   * Stores the home object and registers the bean.
   */
  protected EjbObjectBase(HomeObject ho) throws RemoteException {
    _ds_homeObject = ho;
    _ds_initBean();
  }
  
  /**
   * Finds a reference to another bean for the current context.
   */
  public static Object _ds_lookupBean(String refid) {
    if (_ds_ctx == null) return null;
    return _ds_ctx.lookupBean(refid);
  }
  
  /**
   * Registers a unique ID that can be used for lookups by other
   * objects, and registers for timeouts if configured.
   */
  public void _ds_initBean() {
    int num;
    synchronized (refLock) {
      // The static counter is shared by all beans, so the lock keeps IDs unique; the first is
      // 1000.
      num = _ds_refinc++;
    }
    this._ds_refstr = String.valueOf(num);
    _ds_tcount = 0;
    // _ds_setCtx must be called before any bean is built, or this throws NullPointerException.
    _ds_ctx.addBean(_ds_refstr, this);
    
    int timeout = Misc.getIntProperty("Timeout");
    int interval = Misc.getIntProperty("Interval");
    if (timeout > 0 && interval > 0) {
      // Number of checks before timeout, at least 1: timeout 90 with interval 30 gives 3, timeout
      // 10 gives 1.
      _ds_tmax = timeout / interval;
      if (_ds_tmax == 0) _ds_tmax = 1;
      
      Misc.registerTimeouts(this);
    }
  }
  
  /**
   * Sets the ID of this object.  The reference is managed by _ds_ methods.
   */
  public void _ds_setRefstr(String refstr) { _ds_refstr = refstr; }
  
  /**  Access the ID of this object. */
  public String _ds_getRefstr() { return _ds_refstr; }
  
  public Object _ds_getBeanCtx() throws RemoteException {
    return _ds_getBeanCtx(EjbTls.getAuthString(), EjbTls.getCtxString());
  }
  
    /*
     * Returns the bean context for the given auth and context strings;
     * none in this base class.
     */
  public Object _ds_getBeanCtx(String authString, String ctxString) throws RemoteException {
    return null;
  }
  
  /***********************/
  /* Bean Methods        */
  /***********************/
  
  public void remove() throws RemoteException, javax.ejb.RemoveException {
  }
  
  protected void _ds_remove(boolean unregisterTimeouts) { 
  }
  
  public synchronized void _ds_removeRefs(boolean unregisterTimeouts) {
    _ds_ctx.removeBean(_ds_refstr);
    if (unregisterTimeouts) {
      Misc.unregisterTimeouts(this);
    }

    LinkedCtx lctx = _ds_ctxlist;
    while (lctx != null) {
      // The next link is read before the link is cleared, or the walk would stop here.
      LinkedCtx next = (LinkedCtx)lctx._ds_getLink();
      lctx._ds_onRemove();
      lctx._ds_setLink(null);
      lctx = next;
    }
    _ds_ctxlist = null;
  }

  public Object getPrimaryKey() throws RemoteException {
    throw new RemoteException("Primary key is not available in session beans");
  }
  
  public void _ds_referenced() { _ds_tcount = 0; }
  
  /**
   * Timecheck called periodically once registered for timeouts.
   * Returns true if there is work remaining to be done,
   * or false if everything is done and the timeout should quit.
   */
  public boolean _ds_timecheck() {
    // _ds_referenced resets the count; after _ds_tmax checks without use the bean is removed and
    // checks stop.
    if (++_ds_tcount >= _ds_tmax) {
      try {
        _ds_remove(false);
      }
      catch (Exception ex) {
        // A failed removal is only logged; timeouts still stop for this bean.
        ex.printStackTrace();
      }
      return false;
    }
    
    synchronized (this) {
      LinkedCtx prev = null;
      LinkedCtx lctx = _ds_ctxlist;
      while (lctx != null) {
        LinkedCtx next = (LinkedCtx)lctx._ds_getLink();
        // Contexts that report no remaining work are unlinked; prev stays put so the chain stays
        // whole.
        if (!lctx._ds_timecheck()) {
          if (prev != null) prev._ds_setLink(next);
          else _ds_ctxlist = next;
        }
        // keep it in the list
        else {
          prev = lctx;
        }
        lctx = next;
      }
    }
    return true;
  }
  
  protected boolean _ds_notInRole(String role) { 
    String user = (String)_ds_encoder.getObject(EjbTls.getAuthString());
    // Returns true when the current user lacks the role.
    if (_ds_authcheck.isUserInRole(_ds_homeObject._ds_ejbName, user, role)) return false;
    return true;
  }
  
  public String _ds_getUsername() { 
    return (String)_ds_encoder.getObject(EjbTls.getAuthString()); 
  }
  
  public void _ds_reset() { }
  
  public void ejbPassivate() throws RemoteException { }
  
  public synchronized void _ds_registerContext(LinkedCtx lctx) {
    // New contexts go at the head of the list.
    lctx._ds_setLink(_ds_ctxlist);
    _ds_ctxlist = lctx;
  }
  
  /** Removes the context from our context list. */
  public synchronized void _ds_unregisterContext(LinkedCtx lctx) {
    LinkedCtx prev = null;
    LinkedCtx cur = _ds_ctxlist;
    while (cur != null) {
      if (cur == lctx) {
        if (prev != null) {
          prev._ds_setLink(cur._ds_getLink());
        }
        else {
          _ds_ctxlist = (LinkedCtx)cur._ds_getLink();
        }
        // Only the first match is removed; an unknown context leaves the list unchanged.
        return;
      }
      prev = cur;
      cur = (LinkedCtx)cur._ds_getLink();
    }
  }
  
}
