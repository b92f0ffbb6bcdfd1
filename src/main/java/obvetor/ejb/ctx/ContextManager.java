/*
 * Keeps the server's registries, handed in by setParams: home objects indexed by number, beans
 * keyed by a uid string, and Timecheck entries. It answers lookups on them and sets or clears
 * per-thread auth and context strings through EjbTls. setParams must run before any lookup: it
 * fills the fields, resolves the server address, and starts a background thread on run(). Every
 * interval seconds that thread asks each registered Timecheck whether to keep it and drops the
 * ones that return false. The constructor stores each new instance in the static instance field.
 */
package obvetor.ejb.ctx;

import obvetor.ejb.EjbObjectBase;
import obvetor.ejb.EjbTls;
import obvetor.ejb.client.LinkedCtx;
import obvetor.ejb.client.Timecheck;
import obvetor.ejb.config.EjbConfig;
import obvetor.ejb.server.EjbServer;
import obvetor.ejb.server.ServerContext;
import obvetor.server.common.Validation;
import obvetor.server.utils.Logger;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

public class ContextManager implements ServerContext {
    Vector homes;
    Hashtable beans;
    Vector timechecks;
    int timeout, interval;
    /**
     * Written by every constructor call, so it refers to the most recently created manager.
     */
    static ContextManager instance=null;
    EjbConfig config;
    String serverHost; //== host name or IP address
    InetAddress serverIp;
    /**
     * Time in epoch milliseconds after which run() exits the process; 0 means no stop time.
     */
    long stopat=0;

    public ContextManager() {
        instance = this;
    }

    /** Reports the end of an evaluation run
     */
    private static class EjbValidation extends Validation {
        private final ContextManager manager;
        public EjbValidation(ContextManager manager, String key) {
            super(key);
            this.manager = manager;
        }
    
        /**
         * Prints the expiry banner and sets EjbServer.evaluationExpired; it does not stop the
         * server here.
         */
        public void onRunExpiration() {
            System.out.println("****************************************************");
            System.out.println("*** This Blazix EJB Server is an evaluation version.");
            System.out.println("*** This trial run has now expired.");
            System.out.println("*** The server must now be stopped and restarted.");
            System.out.println("****************************************************");
            EjbServer.evaluationExpired = true;
        }
    }


    public void setParams(Vector homes, Hashtable beans, Vector timechecks, EjbConfig con) {
        this.homes=homes;
        this.beans=beans;
        this.timechecks=timechecks;
        this.config=con;
        // Read from unuse.timeout and unuse.interval, falling back to 720 and 120 when these are
        // unset.
        timeout=con.getUnuseTimeout();
        interval=con.getUnuseInterval();

        // server.address may be a host name or an IP address; when it is absent, the local host is
        // used instead.
        serverHost = con.getParameters().lookup("server.address");

        if (serverHost!=null) {
            try {
                serverIp=InetAddress.getByName(serverHost);
            }
            catch (Exception e) {
                // An unresolvable address closes the logger and ends the process with status 0, so
                // setParams never returns in that case.
                System.out.println("Unknown host "+serverHost);
                Logger.closeLogger();
                System.exit(0);
            }
        } else {
            try {
                serverIp=InetAddress.getLocalHost();
            } catch (Exception e) {
                System.out.println("No IP address could be found for the local host");
                Logger.closeLogger();
                System.exit(0);
            }
            // Only this branch replaces serverHost; a configured address is kept exactly as it was
            // written.
            serverHost = serverIp.getHostName();
        }

        int interval = 1;
        // After this, haveNaming() on the same config reports true, whatever the file said.
        config.getParameters().getProps().add("naming.enabled", "true");

        // The thread is started last because run() reads interval and timechecks as soon as it
        // begins.
        new Thread(this).start();
    }


    public String initEjbServer() {
        return serverHost;
    }


    public void addBean(String name, Object o) {
        beans.put(name, o);
    }


    public void removeBean(String name) {
        beans.remove(name);
    }


    public void initThreadCtx(String authData, String txData) {
        EjbTls.setAuthString(authData);
        EjbTls.setCtxString(txData);
    }

    public void resetThreadCtx() {
        EjbTls.setAuthString(null);
        EjbTls.setCtxString(null);
    }

    /**
     * nr is a position in homes; an out-of-range value throws ArrayIndexOutOfBoundsException from
     * Vector.elementAt.
     */
    public Object lookupHome(int nr) {
        return homes.elementAt(nr);
    }


    /**
     * Unknown uids give null; each successful lookup of an EjbObjectBase also calls _ds_referenced
     * on it.
     */
    public Object lookupBean(String uid) {
        Object bean=beans.get(uid);
        if (bean==null) return null;
        if (bean instanceof EjbObjectBase) {
            ((EjbObjectBase)bean)._ds_referenced();
        }
        return bean;
    }

    public void registerTimeouts(Timecheck tc) {
        timechecks.addElement(tc);
    }

    public void unregisterTimeouts(Timecheck tc) {
        // This is the same lock run() holds while it sweeps, so a removal never interleaves with
        // the sweep.
        synchronized(timechecks) {
            timechecks.remove(tc);
        }
    }

    /**
     * The match is case-sensitive; any other name gives 0.
     */
    public int getIntProperty(String name) {
        if (name.equals("Timeout"))
            return timeout;
        if (name.equals("Interval"))
            return interval;
        return 0;
    }


    public String getProperty(String name) {
        return null;
    }

    public void run() {
        while (true) {
            try {
                // interval is in seconds: the default 120 gives a 120000 ms sleep. An interrupt is
                // ignored and the loop goes on.
                Thread.sleep(interval*1000);
            } catch (Exception e) {}
            if (stopat != 0 && stopat < System.currentTimeMillis()) {
                System.exit(0);
            }
            synchronized(timechecks) {
                int a = 0;
                while (a < timechecks.size()) {
                    // Drop expired entries; the next one moves into this slot
                    if (!((Timecheck)timechecks.elementAt(a))._ds_timecheck()) {
                        timechecks.remove(a);
                        continue;
                    }
                    a++;
                }
            }
        }
    }

    /**
     * obj must be an EjbObjectBase, or the cast throws ClassCastException.
     */
    public void registerContext(Object obj, LinkedCtx ctx) {
        ((EjbObjectBase)obj)._ds_registerContext(ctx);
    }

    public void unregisterContext(Object obj, LinkedCtx ctx) {
        ((EjbObjectBase)obj)._ds_unregisterContext(ctx);
    }
}
