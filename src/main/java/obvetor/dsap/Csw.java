package obvetor.dsap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;

/**
 * Callback Service Wrappers.
 * <p>
 * The client looks up a service on the server; the server sends the classes
 * needed to call it, and can call back the client.
 */
public class Csw extends ClassLoader {
  static final String cswConnection="blazix:csw";
  static Class[] remoteConstructorType={
    java.io.ObjectInputStream.class,
    java.io.ObjectOutputStream.class,
    CswBase.class,
    Object.class
  };
  ObjectInputStream input;
  ObjectOutputStream output;
  Object callback=null;
  Class callbackIntf=null;
  String username=null;
  String pwd=null;
  
  Client client=null;
	protected Client newClient(){
	  return new Client();
  }
  public Csw(){
    client=newClient();
  }
  /**
   * Set the instance that will receive the CSW calls on the client side.
   *
   * @param callback the instance that will serve the CSW server calls.
   * @param callbackClass the interface of the calls; its name is sent to the server.
   */
  public void setCallback(Object callback,Class callbackClass){
    this.callback=callback;
    callbackIntf=callbackClass;
  }
  
  /**
   * Set the username and password of the service. The method must be called before
   * lookup. If the server refuses the lookup, a CswException is thrown.
   *
   * @param username the username for the authorization on the service
   * @param pwd the password for authorization.
   */
   public void setAuthorization(String username,String pwd){
    this.username=username;
    this.pwd=pwd;
  }
  public Object lookup(String hostName,Class sbClass) throws java.io.IOException{
    client.connect(hostName,cswConnection);
    return objectLookup(null,sbClass);
  }
  public Object lookup(String hostName,String sbName) throws java.io.IOException{
    client.connect(hostName,cswConnection);
    return objectLookup(sbName,null);
  }
  public Object lookup(String hostName,String sbName,Class sbClass) throws java.io.IOException{
    client.connect(hostName,cswConnection);
    return objectLookup(sbName,sbClass);
  }
public Object lookup(String hostName,int port,Class sbClass) throws java.io.IOException{
  client.connect(hostName,port,cswConnection);
  return objectLookup(null,sbClass);
}
public Object lookup(String hostName,int port,String sbName) throws java.io.IOException{
  client.connect(hostName,port,cswConnection);
  return objectLookup(sbName,null);
}
public Object lookup(String hostName,int port,String sbName,Class sbClass) throws java.io.IOException{
  client.connect(hostName,port,cswConnection);
  return objectLookup(sbName,sbClass);
}
public Object lookup(java.net.InetAddress hostIp,int port,Class sbClass) throws java.io.IOException{
  client.connect(hostIp,port,cswConnection);
  return objectLookup(null,sbClass);
}
public Object lookup(java.net.InetAddress hostIp,int port,String sbName) throws java.io.IOException{
  client.connect(hostIp,port,cswConnection);
  return objectLookup(sbName,null);
}
public Object lookup(java.net.InetAddress hostIp,int port,String sbName,Class sbClass) throws java.io.IOException{
  client.connect(hostIp,port,cswConnection);
  return objectLookup(sbName,sbClass);
}

  void writeString(String st) throws IOException{
    if(st==null)
        output.writeUTF("");
      else output.writeUTF(st);
  }
  byte[] readByteArray() throws IOException{
    int len=input.readInt();
    byte[] buf=new byte[len];
    input.readFully(buf);
    return buf;
  }
	Object objectLookup(String name,Class sbClass) throws java.io.IOException{
	  output=new ObjectOutputStream(new BufferedOutputStream(client.getOutputStream()));
	  output.flush();  // on the socket output
	  input=new ObjectInputStream(new BufferedInputStream(client.getInputStream()));
    writeString(name); // beanName or null for main interface
    if(sbClass==null)
      output.writeUTF("");
    else output.writeUTF(sbClass.getName());
    if(callbackIntf==null)
      output.writeUTF("");
    else output.writeUTF(callbackIntf.getName());
    writeString(username);
    writeString(pwd);
		output.flush();
    
    byte b1=input.readByte();
    if(b1 == '0'){
      String err=input.readUTF();
      throw new CswException(err);
    }
/* The return codes are
  '0' followed by the error message;
  '2' followed by the 2 classes and the callback implementation class;
  otherwise followed by the 2 classes.
*/
	byte[] clientBuf=readByteArray();
	byte[] ifaceBuf=readByteArray();
	byte[] callbackImplBuf=null;
	if(b1 == '2')  // the callbackImpl
		callbackImplBuf=readByteArray();
	
	try{
		resolveClass(defineClass(null,clientBuf,0,clientBuf.length));
		Class localCallbackClass=defineClass(null,ifaceBuf,0,ifaceBuf.length);
		resolveClass(localCallbackClass);
    Constructor constructor=localCallbackClass.getConstructor(remoteConstructorType);
		Object callbackImpl=null;
		if(b1=='2'){ // the callbackImpl
		  byte[] callbackImplBytecode=callbackImplBuf;		
			Class callbackImplClass=defineClass(null,callbackImplBytecode,0,callbackImplBytecode.length);
    	callbackImpl=callbackImplClass.newInstance();
		}
		return constructor.newInstance(this.input,this.output,callbackImpl,this.callback);
	}catch(Exception e){
		throw new CswException(e,"Error loading the necessary classes");
	}
  }
  public void close(){
    client.close();
  }
}
