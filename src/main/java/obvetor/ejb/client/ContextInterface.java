/*
 * Per-thread client context hooks: setting and resetting credentials, looking up homes and beans,
 * registering timeouts and linked contexts, and reading string or integer properties chosen by a
 * reason.
 */
package obvetor.ejb.client;

public interface ContextInterface {
  void initThreadCtx(String username, String password);
	void resetThreadCtx();
  Object lookupHome(int refnum);
  Object lookupBean(String jndiName);
  void registerTimeouts(Timecheck t);
  void unregisterTimeouts(Timecheck t);

  int getIntProperty(String reason);
  String getProperty(String reason);

  void registerContext(Object ctxThis, LinkedCtx ctx);
  void unregisterContext(Object ctxThis, LinkedCtx ctx);

}
