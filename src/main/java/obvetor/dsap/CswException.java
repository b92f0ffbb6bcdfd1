package obvetor.dsap;

public class CswException extends RuntimeException{
/** 
 * <p>The root exception and its message are kept aside: they are not passed
 * to super, so they are not in the standard exception trace.
 */
  String rootMessage=null;
  Throwable rootException=null;
  public CswException(){
    super();
  }
  public CswException(String message){
    super(message);
  }
  public CswException(Exception chainedException){
    super(chainedException.getMessage());
    rootException=chainedException;
    rootMessage=chainedException.getMessage();
  }
  
  public CswException(Throwable chainedException,String message){
    super(message);
    rootException=chainedException;
    rootMessage=chainedException.getMessage();
  }
  /**
   * the message of the root exception
   */
  public String getRootMessage(){
    return rootMessage;
  }
  public void setRootMessage(String message){
    rootMessage=message;
  }
  /**
   * the root exception
   */
  public Throwable getRootException(){
    return rootException;
  }
  public void setRootException(Throwable cause){
    rootException=cause;
  }
  
  public void printStackTrace(java.io.PrintWriter writer){
    super.printStackTrace(writer);
    if(rootException!=null){
      writer.print("Root Exception: ");
      writer.println(rootException.toString());
    }
  }
  public void printStackTrace(java.io.PrintStream stream){
    super.printStackTrace(stream);
    if(rootException!=null){
      stream.print("Root Exception: ");
      stream.println(rootException.toString());
    }
  }
  public void printStackTrace(){
    super.printStackTrace();
    if(rootException!=null){
      System.err.print("Root Exception: ");
      System.err.println(rootException.toString());
    }
  }
}
