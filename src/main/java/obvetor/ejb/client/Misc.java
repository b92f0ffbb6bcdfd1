/*
 * Static facade shared by the whole process: it holds default credentials, a DynamicAuthorization,
 * and a ContextInterface that starts as DefaultContextInterface.getInstance(). Home and bean
 * lookups, property reads, timeout registration and thread-context setup all delegate to whatever
 * ContextInterface is current. EjbHandle reads getUsername and getPassword when a handle carries
 * no credentials of its own. The static fields have no synchronization.
 */
package obvetor.ejb.client;

import obvetor.deploy.DynamicAuthorization;

public class Misc
{
        /**
         * Each delegating method reads this field at call time, so setContext redirects every
         * later call from any thread.
         */
        static ContextInterface ctx = DefaultContextInterface.getInstance();
        static String username = null;
        static String password = null;
        static DynamicAuthorization dauth = null;

        /**
         * Sets the process-wide default credentials, which EjbHandle falls back to when a handle
         * has no username.
         */
        public static void setAuthorization(String user, String pw)
        {
                username = user;
                password = pw;
        }

        public static void setDynamicAuth(DynamicAuthorization da)
        {
                dauth = da;
        }

        public static DynamicAuthorization getDynamicAuth()
        {
                return  dauth;
        }

        public static void initThreadCtx(String appRoot, String user)
        {
                ctx.initThreadCtx(appRoot, user);
        }

        public static void resetThreadCtx()
        {
                ctx.resetThreadCtx();
        }

        public static void setContext(ContextInterface ci)
        {
                ctx = ci;
        }

        public static Object lookupHome(int ejbNum)
        {
                return ctx.lookupHome(ejbNum); 
        }

        public static Object lookupBean(String url)
        {
                return ctx.lookupBean(url);   
        }

        public static void registerTimeouts(Timecheck a)
        {
                ctx.registerTimeouts(a);
        }

        public static void unregisterTimeouts(Timecheck a)
        {
                ctx.unregisterTimeouts(a);
        }

        public static int getIntProperty(String name)
        { 
                return  ctx.getIntProperty(name); 
        }

        public static String getProperty(String name)
        { 
                return ctx.getProperty(name); 
        }

        public static String getUsername()
        {
                return username;
        }

        public static String getPassword()
        {
                return password;
        }
}
