/*
 * Opens a socket to a DSAP server and performs a text handshake: a CONNECT request line with the
 * target, an optional Basic authorization header and a blank line, then a four-byte reply whose
 * second byte says whether the connection was accepted. After a successful connect, the raw socket
 * streams are handed to the caller, who uses them until close. Subclasses can change the default
 * port and run one-time setup through initialize, which both constructors call last.
 */
package obvetor.dsap;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;

/**
  * Client side of a DSAP connection.
  */
public class Client {
  String username=null;
  String pwd=null;
  public Client(){
    initialize();
  }
  /**
   * Create a DsapClient that will authenticate when connecting
   */
  public Client(String username,String pwd){
    this.username=username;
    this.pwd=pwd;
    initialize();
  }
  /**
   * the dummy version that can be overriden by subclasses that must
   * do things once.
   */
  protected void initialize(){
    
  }
  /**
   * Credentials only affect later connects, since protocol reads them when it builds the request.
   */
  void setAuthorization(String username,String pwd){
    this.username=username;
    this.pwd=pwd;
  }
  protected int getDefaultPort(){
    return 80;
  }
  
  /**
   * The port is taken from the text after the last colon, so "server:8080" connects to "server" on
   * 8080; if that text is not a number, the whole string is used as the host with the default
   * port.
   */
  public void connect(String host,String target) throws java.io.IOException{
    int colon=host.lastIndexOf(':');
    if(colon>=0){       // I have a port number
      try{
        int port=Integer.parseInt(host.substring(colon+1));
        connect(host.substring(0,colon),port,target);
        return;
      }catch(NumberFormatException ignore){}
    }
    connect(host,getDefaultPort(),target);
  }
  
  public void connect(String host,int port,String target) throws java.io.IOException{
    // Only a refused connection is rewrapped with host and port in its message; other I/O errors
    // reach the caller unchanged.
    try{
      Socket sock=new Socket(host,port);
      protocol(sock,target);
    }
    catch(java.net.ConnectException ce){
      throw new java.io.IOException("Could not connect to "+host+":"+port);
    }
  }
  public void connect(java.net.InetAddress hostIp,int port,String target) throws java.io.IOException{
    try{
      Socket sock=new Socket(hostIp,port);
      protocol(sock,target);
    }
    catch(java.net.ConnectException ce){
      throw new java.io.IOException("Could not connect to "+hostIp.getHostAddress()+":"+port);
    }
  }
  Socket sock=null;
  InputStream in=null;
  OutputStream out=null;
  public InputStream getInputStream(){
    return in;
  }
  public OutputStream getOutputStream(){
    return out;
  }
  public Socket getSocket(){
    return sock;
  }
  /**
   * Each stream and the socket are closed separately, ignoring failures, and nulled so that a
   * second close does nothing.
   */
  public void close(){
    if(in!=null){
      try{in.close();}catch(Throwable ignore){}
      in=null;
    }
    if(out!=null){
      try{out.close();}catch(Throwable ignore){}
      out=null;
    }
    if(sock!=null){
      try{sock.close();}catch(Throwable ignore){}
      sock=null;
    }

  }
  protected void finalize() throws Throwable{
    close();
  }
  void protocol(Socket sock,String target) throws java.io.IOException{
    this.sock=sock;
    in=sock.getInputStream();
    out=sock.getOutputStream();

    StringBuffer sb=new StringBuffer();
    sb.append("CONNECT ");
    // encode the target if it contains spaces or tabs
    
    if(target.indexOf(' ')>=0 || target.indexOf('\t')>=0){ // delimiter, must encode
      // Encoding splits at the first '?' and keeps it literal, so only the path and query parts
      // are URL-encoded.
      int q=target.indexOf('?');
      if(q>=0){
        sb.append(URLEncoder.encode(target.substring(0,q)));
        sb.append('?');
        sb.append(URLEncoder.encode(target.substring(q+1)));
      }
      else
        sb.append(URLEncoder.encode(target));
    }
    else  // no delimiter .. just send that
      sb.append(target);
      
    sb.append(" DSAP/1.0\r\n");
    if(username!=null && !username.equals("")){
      sb.append("Authorization: Basic ");
      String usr=username;
      if(pwd!=null&& !pwd.equals("")){
        usr=usr+":";
        usr=usr+pwd;
      }
      // Without a password the header carries only the username, with no colon.
      sb.append(java.util.Base64.getEncoder().encodeToString(usr.getBytes()));
      
      sb.append("\r\n");
    }
    sb.append("\r\n");  // blank line
    out.write(sb.toString().getBytes());
    out.flush();

    // the server answers with '_', a status byte ('1' is accepted) and CR LF
    int b0=in.read();
    int b1=in.read();
    int b2=in.read();
    int b3=in.read();
    if(b0!='_' || b2!='\r' || b3!='\n'){
      throw new java.io.IOException("Server does not support DSAP protocol");
    }
    if(b1=='1')
      return;
    sb.setLength(0);
    sb.append("Connection failed, reason is: ");
    int c;
    // The reason text runs until CR, LF or end of stream; a zero byte also stops it.
    while((c=in.read())>0){
      if(c == '\r' || c == '\n')
        break;
      sb.append((char)c);
    }

    throw new java.io.IOException(sb.toString());
  
  }
}
