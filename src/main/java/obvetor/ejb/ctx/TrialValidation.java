/*
 * A Validation subclass for the key passed to its constructor; on run expiration it prints a
 * banner and sets the static EjbServer.evaluationExpired flag without stopping anything itself.
 */
package obvetor.ejb.ctx;

import obvetor.ejb.server.EjbServer;
import obvetor.server.common.Validation;

/** Reports the end of an evaluation run
 */
final class TrialValidation extends Validation {
    TrialValidation(String key) {
        super(key);
    }

    public void onRunExpiration() {
        System.out.println("****************************************************");
        System.out.println("*** This Blazix EJB Server is an evaluation version.");
        System.out.println("*** This trial run has now expired.");
        System.out.println("*** he server must now be stopped and restarted");
        System.out.println("****************************************************");
        EjbServer.evaluationExpired = true;
    }

}
