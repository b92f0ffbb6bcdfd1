/*
 * Builds a TLS server socket from a JKS keystore file, using one password both to open the
 * keystore and to unlock its keys. Any failure, from opening the file to creating the socket,
 * prints a stack trace and returns null.
 */
package obvetor.server.conn;


import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class HttpsServer {
    
    public HttpsServer() { }
    
    public static ServerSocket createSslServerPort(int port,
                                                   InetAddress bindaddr, 
                                                   String keystore,
                                                   String password,
                                                   int listenQueueLen) {
        // The file is opened in its own try, so a missing or unreadable keystore returns null
        // before any TLS setup is attempted.
        FileInputStream in = null;
        try {
            in = new FileInputStream(keystore);
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            // The same passphrase is passed to ks.load and kmf.init, so the keystore and its
            // private key must share one password.
            char[] passphrase = password.toCharArray();
    
            SSLContext context = SSLContext.getInstance("TLS");
           KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
           KeyStore ks = KeyStore.getInstance("JKS");
           ks.load(in,passphrase);
           kmf.init(ks,passphrase);
           in.close();
                         
           // Null trust managers and a null random source make the context fall back to the
           // installed defaults; the server presents only the key from this keystore.
           context.init(kmf.getKeyManagers(), null,null);
            
            System.out.println("Enabling SSL on port "+port);
            SSLServerSocketFactory factory = 
                         context.getServerSocketFactory();
            // A null bindaddr binds the port on all local addresses.
            if (bindaddr==null)
                return factory.createServerSocket(port,listenQueueLen);
            else 
                return factory.createServerSocket(port,listenQueueLen,bindaddr);
        }
        catch(Exception e) {
            // Callers must check for a null result.
            e.printStackTrace();
            try { in.close(); } catch(Exception ce) { }
            return null;
        }
    }
}
