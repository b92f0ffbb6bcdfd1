/*
 * Admin server for the cluster's session backup server: newInstance gives each copy the same
 * server, and a shutdown request logs the time and calls exitServer, ignoring any exception.
 */
package obvetor.cluster;

import obvetor.server.utils.AdminServer;

import java.util.Date;

public class ClusterAdmin extends AdminServer {

	SessionBackupServer server;
	public ClusterAdmin(SessionBackupServer server) {
		this.server = server;
	}

	public AdminServer newInstance() {
		return new ClusterAdmin(server);
	}

	// called to shutdown server
	public void startShutdown() {
		System.out.println("Shutdown initiated by administrator at " +
			new Date());
		
		System.out.println("Shutting down server");
		try {
			server.exitServer();
		} catch (Exception ignore) {
		}
	}
}
