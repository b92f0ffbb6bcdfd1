package obvetor.jms.server;

import obvetor.server.utils.AdminServer;
import obvetor.server.utils.Logger;

import java.util.Date;

/**
 Extends the base Admin server to do additional JMS specific tasks.
*/

public class JmsAdmin extends AdminServer {

	// create an instance of this class.
	public AdminServer newInstance() {
		return new JmsAdmin();
	}

	// report the shutdown, close the logger and exit
	public void startShutdown() {
		// Without a known remote host the origin is left out.
		if (remote != null)
			System.out.println("Shutdown initiated by administrator from \"" + remote.toString() + "\" at " + new Date());
		else
			System.out.println("Shutdown initiated by administrator at " + new Date());

		Logger.closeLogger();

		// Exits with status 1 even for an administrator shutdown.
		System.exit(1);
	}
}
