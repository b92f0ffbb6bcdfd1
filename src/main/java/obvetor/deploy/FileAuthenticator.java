package obvetor.deploy;

import obvetor.server.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Validate that a client is a legal client, enabled for the 
 * services required.
 * 
 * <p>The FileAuthenticator reads the file given by the "file" parameter.
 * Each line is "beanName,username[,password[,role...]]", where an empty password
 * means none; empty lines and
 * lines starting with '#' or ';' are ignored.
 * The service is identified with the bean name.
 * 
 * This is the algorithm for the validation:<br>
 * *. If no file has been read, the validation is successful.
 * *. For the requested bean, the bean name is searched in the file. If the bean is not found,
 *    the search continues on the special bean '*'. If the '*' bean is not found too,
 *    the validation is successful.
 * *. The username is searched. If it is not found, the validation fails.
 * *. authorize validates the password (ignoring case), unless the user has no password.
 * *. isUserInRole and isUserInAnyRole check the roles: a user without roles
 *    is valid for any role.
 */
public class FileAuthenticator implements AuthCheck{
  static FileAuthenticator instance=null;
  Hashtable authList=null;  // bean name -> (username -> password and roles)
  File       authFile=null;

  long authTime=0;    // authfile last modification time
  public FileAuthenticator(){
    instance=this;
  }
  /**
   * Return true if the user can access. It is based on the file.
   *
   * If no file has been read, or if neither the bean nor '*' is in the file, any user may access.
   *
   * @param beanName requested bean.
   * @param username user to validate
   * @param pwd password of the user.
   * @param request the request.
   * @return true if the user can access.
   */

  public boolean authorize(String beanName, String username, String pwd, javax.servlet.ServletRequest request) {
    refresh();
    if(authList==null)
      return true;
    Hashtable users=(Hashtable)authList.get(beanName);
    if(users==null)
      users=(Hashtable)authList.get("*");
    if(users==null)
      return true;

    if (username == null || username.equals(""))
      return false;
    String[] value = (String[]) users.get(username.toLowerCase());
    if (value == null) // the user doesn't exists
      return false;
    if (value[0] == null) // no password
      return true;
    if (pwd == null)
      return false;
    return pwd.equalsIgnoreCase(value[0]);
    }


  /**
   * Return true if the username has the specified role.
   *
   * If no file has been read, or if neither the bean nor '*' is in the file, any user may access.
   *
   * @param beanName requested bean.
   * @param username user to validate
   * @param roleName role to validate.
   * @return true if the user has the role.
   */
  public boolean isUserInRole(String beanName,String username,String roleName){
    refresh();
    if(authList==null)
      return true;
    Hashtable users=(Hashtable)authList.get(beanName);
    if(users==null)
      users=(Hashtable)authList.get("*");
    if(users==null)
      return true;

    if(username==null || username.equals(""))
      return false;
    String[]value=(String[])users.get(username.toLowerCase());
    if(value==null) // the user doesn't exists
      return false;
    if(value.length==1)  // no roles
      return true;
    for(int i=1;i < value.length;i++)
      if(roleName.equalsIgnoreCase(value[i]))
        return true;
    return false;
  }
  /**
   * Return true if the username has at least one of the specified roles
   * @param beanName requested bean.
   * @param username user to validate
   * @param roleNames roles to validate
   * @return true if the user has at least one of the roles.
   */
   public boolean isUserInAnyRole(String beanName,String username,String[] roleNames){
    refresh();
    if(authList==null)
      return true;
    Hashtable users=(Hashtable)authList.get(beanName);
    if(users==null)
      users=(Hashtable)authList.get("*");
    if(users==null)
      return true;

    if(username==null || username.equals(""))
      return false;
    String[]value=(String[])users.get(username.toLowerCase());
    if(value==null) // the user doesn't exists
      return false;
    if(value.length==1)  // no roles
      return true;
    for(int i=1;i < value.length;i++)
      for(int j=0;j < roleNames.length;j++)
        if(roleNames[j].equalsIgnoreCase(value[i]))
          return true;
    return false;
  }
  /**
   * Return the authorization table, creating it if missing.
   *
   * For each bean the table has a hashtable with the username as key, containing an array.
   * The element 0 contains the password, or null if password is not defined.
   * Next elements contains the roles for the user.
   */
  Hashtable getAuthTable(){
    if(authList!=null)
      return authList;
    synchronized(this){
      if(authList==null)
        authList=new Hashtable();
    }
    return authList;
  }
  Hashtable getBeanTable(String beanName){
    Hashtable beanList=(Hashtable)getAuthTable().get(beanName);
    if(beanList==null){
      synchronized(this){
        beanList=(Hashtable)getAuthTable().get(beanName);
        if(beanList==null){
          beanList=new Hashtable();
          getAuthTable().put(beanName,beanList);
        }
      }
    }
    return beanList;
  }
  
  Hashtable readFile(File file) throws java.io.IOException{
    BufferedReader reader=new BufferedReader(new FileReader(file));
    String line=null;
    Hashtable newList=new Hashtable();
    try{
      while((line=reader.readLine())!=null ){
        line=line.trim();
        if(line.equals(""))
          continue;
        if(line.startsWith("#") || line.startsWith(";"))
          continue;
        StringTokenizer st=new StringTokenizer(line,",");
        String beanName=st.nextToken();
        String userName=st.nextToken().toLowerCase();
        String pwd=null;
        String[] currentUserRoles=null;
        if(st.hasMoreTokens()){
          // an empty password field, as in "bean,user,,role", leaves the user without a password
          if(!line.startsWith(",,",line.indexOf(',',line.indexOf(',')+1)))
            pwd=st.nextToken().toLowerCase();
          if(st.hasMoreTokens()){
            Vector roles=new Vector();
            while(st.hasMoreTokens()){
              roles.addElement(st.nextToken().toLowerCase());
            }
            currentUserRoles=new String[1+roles.size()];
            for(int i=0;i < roles.size();i++)
              currentUserRoles[1+i]=(String)roles.elementAt(i);
          }
        }
        if(currentUserRoles==null)  // no roles for the current user.
          currentUserRoles=new String[1];

        currentUserRoles[0]=pwd;

        Hashtable beanList=(Hashtable)newList.get(beanName);
        if(beanList==null){
           beanList=new Hashtable();
           newList.put(beanName,beanList);
        }
        beanList.put(userName,currentUserRoles);
      }
      reader.close();
      reader=null;
    }catch(java.util.NoSuchElementException nse){
      throw new java.io.IOException("Incorrect Line: "+line);
    }finally{
      if(reader!=null)
        try{reader.close();}catch(Throwable th){}
    }
    return newList;
  }
  
  void refresh(){
    if(authFile==null) 
      return;
    if(authFile.lastModified()==authTime)
      return;
    if(!authFile.exists())
      return;
    
    synchronized(authFile){
      if(authFile.lastModified()==authTime)
        return;  // someone else has refreshed it
      authTime=authFile.lastModified();

      try{
        authList=readFile(authFile);
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }
  /**
   * Append an authorization entry to the authorization file.
   *
   * @param beanName the name of the bean; null means '*'
   * @param username  the username that must be added.
   * @param pwd the password
   * @param roles roles
   */
  public static void addAuthorization(String beanName,String username,String pwd,String[] roles) throws java.io.IOException{
    instance.addEntry(beanName,username,pwd,roles);
  }
synchronized void addEntry(String beanName,String username,String pwd,String[] roles) throws java.io.IOException{
    StringBuffer sb=new StringBuffer();
    if(beanName==null)
      beanName="*";
    sb.append(beanName);
    sb.append(",");
    sb.append(username);
    if(pwd!=null || (roles!=null && roles.length>0)){
      sb.append(",");
      if(pwd!=null)
        sb.append(pwd);
        
      if(roles!=null && roles.length>0){
        for(int i=0;i < roles.length;i++){
          sb.append(",");
          sb.append(roles[i]);
        }
      }
    }
    String line=sb.toString();
    PrintWriter writer=new PrintWriter(new FileWriter(authFile.getAbsolutePath(),true));
    writer.println(line);
    writer.close();
  }
  /**
   * Initialize the module and verify for valid parameters.
   * Only the "file" parameter is accepted.
   */
public void initialize(Hashtable props){
    // Validate the parameters
    Enumeration enu=props.keys();
    String param;
    while(enu.hasMoreElements()){
      param=(String)enu.nextElement();
      if(!param.equalsIgnoreCase("file")){
        System.out.println("Configuration error: "+" \"authParam."+param+"\" is invalid for default file authenticator");
        Logger.closeLogger();
        System.exit(1);        
      }
    }
    String fileName=(String)props.get("file");
    if(fileName==null)
      return;
    File f=null;
    authFile=new File(fileName);
  
    try{
      authList=readFile(authFile);
      authTime=authFile.lastModified();
    }catch(Exception e){
      System.err.println("Error reading authorization file "+authFile.getAbsolutePath());
      e.printStackTrace();
      Logger.closeLogger();
      System.exit(1);
    }
  }

}
