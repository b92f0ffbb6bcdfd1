/*
 * Connects to the Calc server over CSW or ION, plain or SSL, as chosen by the first argument, then
 * calls add and countTo on the proxy that lookup returns. The client registers itself as the
 * CalcListener only when the url is "calc", so only then are countTo's steps printed here.
 */
package examples;

import obvetor.dsap.Csw;
import obvetor.dsap.CswSsl;
import obvetor.dsap.Ion;
import obvetor.dsap.IonSsl;

/**
 * Calls the example through CSW or ION: CalcClient csw|cswssl|ion|ionssl host port [url].
 * The url defaults to "calc", which calls back this client; others are called without call-back.
 */
public class CalcClient implements CalcListener {
    public void step(int i) {
        System.out.println("  call-back: step " + i);
    }

    public static void main(String[] args) throws Exception {
        String mode = args[0];
        String url = args.length > 3 ? args[3] : "calc";
        int port = Integer.parseInt(args[2]);
        CalcClient listener = new CalcClient();
        Calc calc;
        // Any mode starting with "csw" takes this branch, and every other mode, including a
        // mistyped one, falls to ION; only the exact values "cswssl" and "ionssl" select SSL.
        if (mode.startsWith("csw")) {
            Csw csw = mode.equals("cswssl") ? new CswSsl() : new Csw();
            if (url.equals("calc"))
                csw.setCallback(listener, CalcListener.class);
            csw.setAuthorization("demo", "secret");
            calc = (Calc) csw.lookup(args[1], port, url, Calc.class);
        } else {
            Ion ion = mode.equals("ionssl") ? new IonSsl() : new Ion();
            if (url.equals("calc"))
                ion.setCallback(listener, CalcListener.class);
            ion.setAuthorization("demo", "secret");
            calc = (Calc) ion.lookup(args[1], port, url, Calc.class);
        }
        System.out.println(mode + ": add(2, 3) = " + calc.add(2, 3));
        System.out.println(mode + ": countTo(3) = " + calc.countTo(3));
    }
}
