/*
 * Holds the settings of a JSP debugging setup: root folders, a root URL, the debug package and
 * folder, a temporary folder, a port, and flags that control case matching, GET, on and empty
 * values and whether mismatches raise exceptions. An object is filled either by the all-arguments
 * constructor or by the no-argument constructor, which reads key=value lines from JspDebug.ini in
 * the user's home folder through parse. save writes the same keys back to that file. It leaves out
 * null strings and any value equal to its default, so reloading the file gives the defaults back
 * through the field initializers.
 */
package obvetor.jsp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

public class JspDebugData
{
   /**
    * appRootURL starts as "/", and the other strings stay null until they are set.
    */
   public String jspRoot,appRoot,appRootURL="/",htmlRoot,debugPackage,debugFolder;
   /**
    * Neither parse nor save reads or writes this field.
    */
   public Vector additionalApps=null;
   public String jspTempFolder;
   public int portNumber=80;
   /**
    * These defaults must match resetAdvanced and the defValue arguments in save, or else a saved
    * file would reload with different values.
    */
   public boolean ignoreFormCase=false,ignoreFileCase=false,getRequired=true,acceptOnValue=false,acceptEmpty=false;
   public boolean  formCaseMismatchException=true,
                   fileCaseMismatchException=true,
                   getMissingException=true,
                   onValueException=true;

   public JspDebugData(String jspRoot,String appRoot,String appRootURL,String htmlRoot,String debugPackage,String debugFolder,
                                         String jspTempFolder,int portNumber,boolean ignoreFormCase,boolean ignoreFileCase,boolean getRequired,boolean acceptOnValue,boolean acceptEmpty,
                                         boolean formCaseMismatchException,
                                         boolean fileCaseMismatchException,
                                         boolean getMissingException,
                                         boolean onValueException)
   {
      this.jspRoot=jspRoot;
      this.appRoot=appRoot;
      this.appRootURL=appRootURL;
      this.htmlRoot=htmlRoot;
      this.debugPackage=debugPackage;
      this.debugFolder=debugFolder;
      this.jspTempFolder=jspTempFolder;
      this.portNumber=portNumber;
      this.ignoreFormCase=ignoreFormCase;
      this.ignoreFileCase=ignoreFileCase;
      this.getRequired=getRequired;
      this.acceptOnValue=acceptOnValue;
      this.acceptEmpty=acceptEmpty;
		this.formCaseMismatchException=formCaseMismatchException;
		this.fileCaseMismatchException=fileCaseMismatchException;
		this.getMissingException=getMissingException;
		this.onValueException=onValueException;
   }

   /**
    * Restores the port and every flag to its initializer default and leaves the path, URL and
    * package strings as they are.
    */
   public void resetAdvanced()
   {
      portNumber=80;
      ignoreFormCase=false;
      ignoreFileCase=false;
      getRequired=true;
      acceptOnValue=false;
      acceptEmpty=false;
      formCaseMismatchException=true;
      fileCaseMismatchException=true;
      getMissingException=true;
      onValueException=true;
   }

   void parse(String line)
   {
      // The line is split at the first '=', so a value may itself contain '=': "AppRootURL=/a?b=c"
      // gives the key AppRootURL and the value "/a?b=c".
      int idx=line.indexOf('=');
      // idx is -1 when there is no '=' and 0 when the line starts with '='; both are skipped, and
      // so are blank lines.
      if(idx<=0) return;  // No key, or no = sign.
      String key=line.substring(0,idx);
      String value=line.substring(idx+1);
      if(key.equals("JspRoot")) jspRoot=value;
      // Key matching is case-sensitive, and unknown keys are ignored. A boolean becomes true only
      // for the exact text "true", so "True" or "yes" gives false. A non-numeric PortNumber throws
      // NumberFormatException, which the constructor catches, and the rest of the file is then not
      // read.
      if(key.equals("AppRoot")) {appRoot=value;}
      else if(key.equals("AppRootURL")) {appRootURL=value;}
      else if(key.equals("HtmlRoot")) {htmlRoot=value;}
      else if(key.equals("DebugPackage")) {debugPackage=value;}
      else if(key.equals("DebugFolder")) {debugFolder=value;}
      else if(key.equals("JspTempFolder")) {jspTempFolder=value;}
      else if(key.equals("PortNumber")) {portNumber=Integer.parseInt(value);}
      else if(key.equals("IgnoreFormCase")) {ignoreFormCase=value.equals("true");}
      else if(key.equals("IgnoreFileCase")) {ignoreFileCase=value.equals("true");}
      else if(key.equals("GetRequired")) {getRequired=value.equals("true");}
      else if(key.equals("AcceptOnValue")) {acceptOnValue=value.equals("true");}
      else if(key.equals("AcceptEmpty")) {acceptEmpty=value.equals("true");}
      else if(key.equals("FormCaseMismatchException")) {formCaseMismatchException=value.equals("true");}
      else if(key.equals("FileCaseMismatchException")) {fileCaseMismatchException=value.equals("true");}
      else if(key.equals("GetMissingException")) {getMissingException=value.equals("true");}
      else if(key.equals("OnValueException")) {onValueException=value.equals("true");}
   }


   /**
    * Only the no-argument constructor sets this, and save needs it to know where to write.
    */
   File initFile;
   public JspDebugData()
   {
      // The file is always JspDebug.ini in the folder named by the user.home system property.
      initFile=new File(new File(System.getProperty("user.home")),"JspDebug.ini");
      // If the file is missing or cannot be read, every field keeps its initializer default.
      if(!initFile.canRead()) return;
      BufferedReader rdr=null;
      try
      {
         // Each line is trimmed before parsing, but spaces around '=' stay in place: "PortNumber =
         // 8" gives the key "PortNumber ", which matches nothing.
         rdr=new BufferedReader(new FileReader(initFile));
         String line;
         while((line=rdr.readLine())!=null) parse(line.trim());
      }
      catch(Exception e) {e.printStackTrace();}
      finally
      {
         // The reader is closed even when reading fails, and any error from close is ignored.
         try {if(rdr!=null) rdr.close();} catch(Exception ig) {}
      }
   }

   void saveString(PrintWriter wr,String key,String value)
   {
      // A null string is left out. On reload the field then keeps its initializer value, so a null
      // appRootURL comes back as "/".
      if(value==null) return;
      wr.println(key+"="+value);
   }
   
   // Values equal to their default are not written.
   void saveBoolean(PrintWriter wr,String key,boolean value,boolean defValue)
   {
      // For example, getRequired with its default of true writes nothing, while false writes
      // "GetRequired=false".
      if(value==defValue) return;
      wr.print(key);
      wr.print("=");
      if(value) wr.println("true"); else wr.println("false");
   }

   public void save()
   {
      PrintWriter wr=null;
      try
      {
         // FileWriter replaces the whole file. Any failure, including initFile being null, is
         // printed and not passed on.
         wr=new PrintWriter(new FileWriter(initFile));
         saveString(wr,"JspRoot",jspRoot);
         saveString(wr,"AppRoot",appRoot);
         saveString(wr,"AppRootURL",appRootURL);
         saveString(wr,"HtmlRoot",htmlRoot);
         saveString(wr,"DebugPackage",debugPackage);
         saveString(wr,"DebugFolder",debugFolder);
         saveString(wr,"JspTempFolder",jspTempFolder);
         // Port 80 is left out to match its initializer default, and other ports are written as
         // decimal text.
         if(portNumber!=80) saveString(wr,"PortNumber",String.valueOf(portNumber));
         saveBoolean(wr,"IgnoreFormCase",ignoreFormCase,false);
         saveBoolean(wr,"IgnoreFileCase",ignoreFileCase,false);
         saveBoolean(wr,"GetRequired",getRequired,true);
         saveBoolean(wr,"AcceptOnValue",acceptOnValue,false);
         saveBoolean(wr,"AcceptEmpty",acceptEmpty,false);
         saveBoolean(wr,"FormCaseMismatchException",formCaseMismatchException,true);
         saveBoolean(wr,"FileCaseMismatchException",fileCaseMismatchException,true);
         saveBoolean(wr,"GetMissingException",getMissingException,true);
         saveBoolean(wr,"OnValueException",onValueException,true);
      }
      catch(Exception e) {e.printStackTrace();}
         finally
         {
            // Closing the PrintWriter flushes the buffered lines to the file.
            try {if(wr!=null) wr.close();} catch(Exception ig) {}
         }
   }

}
