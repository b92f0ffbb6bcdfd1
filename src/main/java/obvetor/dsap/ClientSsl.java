/*
 * Variant of the DSAP client that wraps the connection in TLS, defaults to port 443, and verifies
 * the server certificate against the host name before the DSAP handshake is sent over the
 * encrypted socket.
 */
package obvetor.dsap;

public class ClientSsl extends Client {

  static boolean sslInitialized=false;

  /**
   * The static flag makes this setup run once per class, at the first constructed instance;
   * failures are printed rather than thrown, so construction still succeeds.
   */
  protected synchronized void initialize(){
    if(sslInitialized)
      return;
    sslInitialized=true;
    try{
      javax.net.ssl.SSLContext.getInstance("TLS").init(null,null,null);
      javax.net.ssl.SSLContext.getInstance("SSL").init(null,null,null);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  protected int getDefaultPort(){
    return 443;
  }
  /**
   * Checks that the certificate names the host connected to; the socket is closed if it fails.
   */
  static void handshake(javax.net.ssl.SSLSocket sslSocket) throws java.io.IOException{
    try{
      javax.net.ssl.SSLParameters sslParams=sslSocket.getSSLParameters();
      // Setting the HTTPS identification algorithm is what makes the handshake check the host
      // name; without it only the certificate chain would be checked.
      sslParams.setEndpointIdentificationAlgorithm("HTTPS");
      sslSocket.setSSLParameters(sslParams);
      sslSocket.startHandshake();
    }catch(java.io.IOException he){
      sslSocket.close();
      throw he;
    }
  }
  public void connect(String host,int port,String target) throws java.io.IOException{
    try{
      javax.net.ssl.SSLSocketFactory sslFactory=(javax.net.ssl.SSLSocketFactory)javax.net.ssl.SSLSocketFactory.getDefault();
      javax.net.ssl.SSLSocket sslSocket=(javax.net.ssl.SSLSocket)sslFactory.createSocket(host,port);
      // The handshake runs before protocol, so the CONNECT line and any credentials are sent only
      // after the server is verified.
      handshake(sslSocket);
      protocol(sslSocket,target);
    }
    catch(java.net.ConnectException ce){
      throw new java.io.IOException("Could not connect to "+host+":"+port);
    }
  }
  public void connect(java.net.InetAddress hostIp,int port,String target) throws java.io.IOException{
    try{
      javax.net.ssl.SSLSocketFactory sslFactory=(javax.net.ssl.SSLSocketFactory)javax.net.ssl.SSLSocketFactory.getDefault();
      javax.net.ssl.SSLSocket sslSocket=(javax.net.ssl.SSLSocket)sslFactory.createSocket(hostIp,port);
      handshake(sslSocket);
      protocol(sslSocket,target);
    }
    catch(java.net.ConnectException ce){
      throw new java.io.IOException("Could not connect to "+hostIp.getHostAddress()+":"+port);
    }
  }
}
