/*
 * Implements Calc for one connection: setCallback stores the client's listener, and countTo
 * reports each step to that listener, when one is set, while summing the steps.
 */
package examples;

import obvetor.dsap.CswServer;
import obvetor.dsap.IonServer;

/** One instance serves one CSW or ION connection of the example. */
public class CalcServer implements Calc, CswServer, IonServer {
    CalcListener listener;

    public void onConnect() {
    }

    public void setCallback(Object callback) {
        listener = (CalcListener) callback;
    }

    public void onClose() {
    }

    public int add(int a, int b) {
        return a + b;
    }

    public long countTo(int n) {
        long sum = 0;
        // With n of 3 this calls step 1, 2 and 3 and returns 6; an n below 1 returns 0 without any
        // call-back.
        for (int i = 1; i <= n; i++) {
            if (listener != null)
                listener.step(i);
            sum += i;
        }
        return sum;
    }
}
