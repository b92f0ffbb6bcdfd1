/*
 * Records how to reach a bean or home (transport flag, host string, home name, key) and resolves
 * it on demand through a remote EjbLocator. getEJBObject and getEJBHome each fetch a fresh locator
 * through getLocator and choose credentials: those set on the handle, else the process-wide ones
 * in Misc. They then pass the handle itself to the locator with a null session id. One object
 * serves as both Handle and HomeHandle; here the isHome and isStateless flags are only stored, and
 * isSession is read only by isSessionBean.
 */
package obvetor.ejb.client;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class EjbHandle implements Handle, HomeHandle
{
        /**
         * Selects the lookup path in getLocator: the RMI registry when true, an IIOP JNDI context
         * otherwise.
         */
        boolean protoJrmp = true;
        boolean isHome = false;
        boolean isSession = true;
        boolean isStateless = false;
        String homeHostString = null;
        String homeName = null;
        String key = null;
        String username = null;
        String password = null;
        /**
         * Fixed so serialized handles keep a stable stream identity.
         */
        static final long serialVersionUID = 7495327785699249997L;
        /**
         * Lazily filled cache of the EjbLocator Class passed to narrow, shared by all handles.
         */
        static Class ejbLocatorClass;

        public EjbHandle(boolean protoJrmp, boolean isHome,  
                        boolean isSession, boolean isStateless, 
                        String homeHost, String homeName, String key)
        {
                this.protoJrmp = protoJrmp;
                this.isHome = isHome;
                this.isSession = isSession;
                this.isStateless = isStateless;
                this.homeHostString = homeHost;
                this.homeName = homeName;
                this.key = key;
        }

        EjbLocator getLocator() throws RemoteException
        {
                try
                {
                        if (protoJrmp)
                        {
                                // homeHostString serves here as the whole RMI URL, but below it is
                                // prefixed with "iiop:" to form the provider URL.
                                return  (EjbLocator)Naming.lookup(homeHostString);
                        }
                        else
                        {
                                Hashtable hash = new Hashtable();
                                hash.put(Context.INITIAL_CONTEXT_FACTORY,"org.glassfish.jndi.cosnaming.CNCtxFactory");
                                hash.put(Context.PROVIDER_URL,"iiop:"+homeHostString);
                                // narrow is needed because an IIOP stub cannot simply be cast to
                                // EjbLocator.
                                return (EjbLocator)PortableRemoteObject.narrow(
                                                (new InitialContext(hash)).lookup("BlazixEjbServer"), 
                                                ejbLocatorClass == null ? ejbLocatorClass=loadClass("obvetor.ejb.client.EjbLocator") : ejbLocatorClass);
                        }
                }   
                catch(Exception e)
                {
                        // Failures are printed; a RemoteException then propagates unchanged and
                        // anything else, such as a naming or cast error, is wrapped with its
                        // toString text, so callers only see RemoteException.
                        e.printStackTrace();
                        if (e instanceof RemoteException)
                                throw (RemoteException)e;
                        throw new RemoteException(e.toString());
                }
        }


        public EJBObject getEJBObject()  throws RemoteException
        { 
                // Handle credentials win; if no username was set here, both username and password
                // come from Misc, replacing any password set here.
                String un = username;
                String pw = password;
                if (un == null)
                {
                        un = Misc.getUsername();
                        pw = Misc.getPassword();
                }
                return getLocator().locateEJBObject(this,un,pw,null);
        }

        public EJBHome getEJBHome()  throws RemoteException
        { 
                String un = username;
                String pw = password;
                if (un == null)
                {
                        un = Misc.getUsername();
                        pw = Misc.getPassword();
                }
                return getLocator().locateEJBHome(this,un,pw,null); 
        }

        /**
         * Get name of home we locate on
         */
        public String getHomeName() { return homeName; }

        /**
         * Get key for bean we locate on
         */
        public String getKey() { return key; }

        /**
         * Get type of bean
         */
        public boolean isSessionBean() { return isSession; }

        /**
         * Set the credentials used when locating the bean or home
         */
        public void setAuthorization(String username, String password)
        {
                this.username = username;
                this.password = password;
        }


        /**
         * Turns a missing class into NoClassDefFoundError so the inline lookup expression needs no
         * checked-exception handling.
         */
        static Class loadClass(String className)
        {
                try
                {
                        return Class.forName(className);
                }
                catch (ClassNotFoundException ex)
                {
                        throw new NoClassDefFoundError (ex.getMessage());
                }
        } 
}
