/*
 * Sends session backup calls either to the socket-based manager or to a file-based one, chosen by
 * init from the cluster configuration. In file mode fileSessionManager stays null until init runs,
 * so init comes first. File mode also turns off Session.smartBalancer, so lookups ask the store
 * even when a local copy exists.
 */
package obvetor.server.servlets;

import obvetor.cluster.ClusterConfig;
import obvetor.server.utils.ServerConfig;

public class SessionManager {

	static boolean bLiveSessionManager = true;
	static boolean smartBalancer = true;
	static SessionManager instance = null;

	static FileSessionManager fileSessionManager = null;

	public static SessionManagerInterface getSessionManager(boolean hasDispatcher) {
		if (bLiveSessionManager) {
			return SockSessionManager.getSessionManager(hasDispatcher);
		} else {
			return fileSessionManager;
		}
	}

	public static Session findSession(String id, int generation) {
		if (bLiveSessionManager) {
			return SockSessionManager.findSession(id, generation);
		} else {
			return fileSessionManager.findSession(id, generation);
		}
	}

	public static void init(ServerConfig serverConfig, ClusterConfig clusterConfig) {
		bLiveSessionManager = clusterConfig.getLiveSessionManager();
		if (bLiveSessionManager) {
			System.out.println("Clustering: server-based");
			SockSessionManager.init(serverConfig, clusterConfig);
		} else {
			fileSessionManager = new FileSessionManager(serverConfig, clusterConfig);
			Session.smartBalancer = false;
		}
	}
}
