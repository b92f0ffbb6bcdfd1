package obvetor.server.servlets;

/**
* Periodically checks to see which sessions are due for termination
* @see Session
*/

public class SessionTerminator extends Thread {

	long interval;

	/**
	 * The interval is given in seconds and kept in milliseconds.
	 */
	public SessionTerminator(int interval) { this.interval = ((long)interval)*1000; }

	public void run() {
		while (true) {
			try {
				sleep(interval);
			} catch (InterruptedException e) {}
			Session.runCleanup();
		}
	}
}
