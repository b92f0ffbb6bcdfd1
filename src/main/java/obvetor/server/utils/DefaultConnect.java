/*
 * Implements JniConnect with methods that do no work and return null or false. While the static
 * defaultLoad flag is set, each first calls checkForException; with a stored exception, that
 * prints an installation error and ends the process with exit status 1. backup, doForward and
 * doInclude are empty, and debugLoad runs the check regardless of the flag.
 */
package obvetor.server.utils;

import obvetor.cluster.ClusterConfig;
import obvetor.cluster.SessionBackupServer;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class DefaultConnect implements JniConnect {
   Exception ex = null;
   public String jniLib;
   /**
    * Shared switch: while true, the guarded methods call checkForException before returning.
    */
   public static boolean defaultLoad = true;

   public DefaultConnect() {
   }

   /**
    * Keeps the failure that checkForException reports.
    */
   public DefaultConnect(Exception e) {
      ex = e;
   }
   
   /**
    * With a stored exception, it tries to open jniLib as a zip, find the entry named by the
    * exception message and load a class of that name, ignoring any failure. It then prints the
    * installation message and exits with status 1. Without an exception, it prints "Unknown Error:
    * " followed by null.
    */
   void checkForException() {
      if (ex != null) {
         System.err.println("java.lang.ClassNotFoundException: ");
         if (ex instanceof ClassNotFoundException) {
         } else if (ex instanceof ClassCastException) {
         }
         try {
           ZipFile jarFile = new ZipFile(jniLib);
           ZipEntry classEntry = jarFile.getEntry(ex.getMessage());
           getClass().getClassLoader().loadClass(classEntry.getName());
         } catch (Exception zipE) {}
         System.err.println();
         System.err.println("\tAn internal error has occurred.");
         System.err.println("\tThe " + "Blazix.jar" + " file is corrupted or improperly installed.");
         System.err.println("\tCheck CLASSPATH and try re-installing the package.");
         System.exit(1);
      } else {
         System.out.println("Unknown Error: ");
         System.out.println(ex);
      }
   }

   public String getHostThreadRef() {
      if (defaultLoad)
         checkForException();
      return null;
   }

   public void initContextConfig() {
      if (defaultLoad)
         checkForException();
   }

   public void loader() {
      if (defaultLoad)
         checkForException();
   }

   public void updateSessionTime(String sessionId) {
      if (defaultLoad)
         checkForException();
   }

   public void initFactory(ServerConfig config, ClusterConfig cConfig) {
      if (defaultLoad)
         checkForException();
   }

   public void jniMain(ServerConfig config) {
      if (defaultLoad)
         checkForException();
   }

   public void javaMain(ServerConfig config) {
      if (defaultLoad)
         checkForException();
   }

   public Object getObject(String className, Object loader) {
      if (defaultLoad)
         checkForException();
      return null;
   }

   public boolean checkFileModified(Object loader, String fileName, long updateTime) {
      if (defaultLoad)
         checkForException();
      return false;
   }

   public File jcomp(File file, String pwd, File dest, String classPath, Vector errors) throws IOException {
      if (defaultLoad)
         checkForException();
      return null;
   }

   public void backup(String sessionId, int command, SessionBackupServer server) {
   }

   public void doForward(Object response, ServletRequest req, ServletResponse res) throws ServletException, IOException {
   }

   public void doInclude(Object response, ServletRequest req, ServletResponse res) throws ServletException, IOException {
   }

   /**
    * Unlike the other methods, it checks even when defaultLoad is false.
    */
   public void debugLoad(Object[] args) {
      checkForException();
   }
}
