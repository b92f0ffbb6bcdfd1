/*
 * Background thread that sleeps for a set number of seconds and, on each wake, runs the jobs
 * chosen at construction: session cleanup, socket cleanup and one step of the shutdown sequence.
 */
package obvetor.server.servlets;

import obvetor.server.conn.ServerThread;

public class ResourceMaintenance extends Thread {
    long interval;
    boolean cleanupSessions, cleanupSockets, shutdown;
    int count;
    
    
    public ResourceMaintenance(int secondsInterval, boolean cleanupSessions,
            boolean cleanupSockets, boolean shutdown) {
        // The 1000L makes the product a long, so large second counts don't overflow int.
        interval = secondsInterval*1000L;
        this.cleanupSessions = cleanupSessions;
        this.cleanupSockets = cleanupSockets;
        this.shutdown = shutdown;
        if (shutdown)
            count = 0;
    }
    
    /**
     * Leaves every job flag false, so the loop only sleeps.
     */
    public ResourceMaintenance(int secondsInterval) {
        interval = secondsInterval*1000L;
    }
    
    public void run() {
        while(true) {
            try {
                sleep(interval);
            } catch(InterruptedException iex){ ; }
            if (cleanupSessions)
                Session.runCleanup();
            if (cleanupSockets)
                ServerThread.socketCleanup();
            if (shutdown)
                ServerThread.shutdownSequence (count++);
        }
    }
}
