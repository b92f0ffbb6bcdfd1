/*
 * Lookups and getProperty answer null and getIntProperty answers 0. The thread and registration
 * calls do nothing, so callers get empty results rather than errors.
 */
package obvetor.ejb.client;

// No-op implementation of ContextInterface.

public class DefaultContextInterface implements ContextInterface {
  /**
   * Created when the class loads; getInstance always hands out this one object.
   */
  static DefaultContextInterface instance = new DefaultContextInterface();
  
  public static ContextInterface getInstance() { return instance; }

	public void initThreadCtx(String username, String password) {
  }

	public void resetThreadCtx() {
  }

  public Object lookupHome(int hn) {
    return null;
  }
  
	public Object lookupBean(String en) {
    return null;
  }

	public void registerTimeouts(Timecheck t) {
  }

	public void unregisterTimeouts(Timecheck t) {
  }

  public int getIntProperty(String reason) {
    return 0;
  }
  
  public String getProperty(String reason) {
    return null;
  }

  public void registerContext(Object ctxThis, LinkedCtx ctx) {
  }

  public void unregisterContext(Object ctxThis, LinkedCtx ctx) {

  }

}
