/*
 * What a backup store offers Session: its server id for new ids, deletion and saving.
 */
package obvetor.server.servlets;

public interface SessionManagerInterface {
	public String getServerId();
	public void deleteSession(String id);
	public boolean saveSession(Session s);
}
