/*
 * Starts the server process: main checks the Java version, starts logging, prints a banner, loads
 * and validates the configuration, then hands control to the native network layer or a pure Java
 * one through the shared JniConnect object. debugInit and debugMain split the same setup for a JSP
 * debug run, with setJspDebugClasses called between them. The static fields hold the state these
 * steps share, so config and jConnect must be set before jniMain, javaMain or setJspDebugClasses
 * run.
 */
package obvetor.server;

import obvetor.cluster.ClusterConfig;
import obvetor.server.jni.JniNetwork;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.JniConnect;
import obvetor.server.utils.ServerConfig;

/**
 * Main class. This class is the main entry point for the server.
 */

public class ServerMain extends Thread
{
   public static JniNetwork jniMain = null;
   public static ServerConfig config = null;
   public static Callbacks mainCallbacks = null;
   public static boolean haveJni = false;
   public static JniConnect jConnect;

   /**
    Initialize the network layer
   */
   static void jniMain() 
   {
	   jniMain = new JniNetwork();
	   mainCallbacks = new Callbacks();
	   // Send JniNetwork callbacks object to native code
	   jniMain.init(mainCallbacks);
	   jConnect.jniMain(config);
   }
   
   static boolean sleepBeforeExit = true;
   
   
   public static void setSleepBeforeExit(boolean state) {
      sleepBeforeExit = state;
   }
   
   public static boolean getSleepBeforeExit() {
      return sleepBeforeExit;
   }
   
   /**
    * Closes all mapped data sources and the logger, then waits ten seconds before ending the
    * process unless setSleepBeforeExit(false) was called.
    */
   public static void exit(int n) {
	   obvetor.jdbc.DataSourceMapper.closeAll();
      obvetor.server.utils.Logger.closeLogger();
      if (sleepBeforeExit) {
         try {
            sleep(10000);
         }
         catch (Exception e) {}
         
      }
	   System.exit(n);
   }
   
    static void checkVersion() 
    {
       String ver = System.getProperty("java.version");
       // A prefix test on the java.version property, so "1.1.8" exits with status 1 after a
       // five-second pause while "1.2.2" passes.
       if (ver.startsWith("1.0") || ver.startsWith("1.1")) {
          System.err.println("Blazix requires at least Java version 1.2.2");
          System.err.println("Please update your Java installation and restart Blazix");
          try {
             Thread.sleep(5000);
          }
          catch (Exception e) {}
          System.exit(1);
       }
    }

    /**
    main entry point
   @param args  Command line arguments 
   */
    public static void main(String args[]) 
    {
       checkVersion();
       obvetor.tools.WindowsServiceHandler.checkForService(args);
       try {
          obvetor.server.utils.Logger.startLogging(args, "Weblog");
       }
       catch (Exception e) {
          e.printStackTrace();
          // Exits at once with status 1, without the data source and logger shutdown that exit
          // performs.
          System.exit(1);
       }
	   System.out.println("Blazix Web Server 1.2");
	   System.out.println("Copyright (C) Desiderata Software, 2001-2006");
	   System.out.println("All rights reserved");
	   System.out.println();
       config = new ServerConfig(args);
	   if (!config.validateIniFile(System.err)) {
         System.err.println("Initialization file errors");
         // From here on, failures go through exit, which closes data sources and the logger first.
         exit(1);
	   }
       if (!config.validate()) {
          System.err.println("Configuration errors");
          exit(1);
       }
       try {
          // The native library picks the network layer: if it loads, jniMain runs; otherwise the
          // UnsatisfiedLinkError leaves haveJni false and javaMain runs.
          System.loadLibrary("DesiWebServer");
          haveJni = true;
       }
       catch (java.lang.UnsatisfiedLinkError e) {
          haveJni = false;
       }
       // --------------------------------------
       // Use the server's JNDI context factory unless one is already set
       // --------------------------------------
       java.util.Properties props = System.getProperties();
       // Set only when absent, so a factory given with -Djava.naming.factory.initial is kept;
       // InitialContext instances, such as the one SqlGet creates, fall back to this property.
       if (props.get("java.naming.factory.initial") == null) {
          props.put("java.naming.factory.initial", "obvetor.server.jndi.ServerContextFactory");
          System.setProperties(props);
       }
       jConnect = Callbacks.getJConnect();
       // In normal startup the context configuration is set up before the factory, the reverse of
       // debugInit.
       jConnect.initContextConfig();
       jConnect.initFactory(config, new ClusterConfig(args));
       try {
          if (haveJni)
             jniMain();
          else
             javaMain();
       }
       catch (Exception e) {
          // Any exception while starting the network layer ends the process with status 1.
          obvetor.utils.Utils.printStackTrace(e, System.err);
          exit(1);
       }
    }

   static void javaMain() 
   {
      jConnect.javaMain(config);
   }

   public static void debugInit(String[] args)
   {
      obvetor.server.conn.ServerThread.isJspDebug = true;
      config = new ServerConfig(args);
      // Unlike main, a missing initialization file is fatal here, and failures call System.exit
      // directly, skipping the shutdown and pause that exit performs.
      if (config.getParameters().noConfigFile()) {
         System.err.println("Could not find initialization file, exiting");
         System.exit(1);
      }
      if (!config.validateIniFile(System.err)) {
       System.err.println("Initialization file errors");
       System.exit(1);
      }
      if (!config.validate()) {
        System.err.println("Configuration errors");
       System.exit(1);
     }
      try {
         System.loadLibrary("DesiWebServer");
         haveJni = true;
      }
      catch (java.lang.UnsatisfiedLinkError e) {
         haveJni = false;
      }
      // --------------------------------------
      // Use the server's JNDI context factory unless one is already set
      // --------------------------------------
      java.util.Properties props = System.getProperties();
      if (props.get("java.naming.factory.initial") == null) {
         props.put("java.naming.factory.initial", "obvetor.server.jndi.ServerContextFactory");
         System.setProperties(props);
      }
      jConnect = Callbacks.getJConnect();
      // the factory's jspDebugInit comes first, so the contexts are made in JspDebug mode
      jConnect.initFactory(config, null);
      jConnect.initContextConfig();
   }

   public static void setJspDebugClasses(Object[] cl)
   {
      // Needs jConnect from main or debugInit; called before either, it throws
      // NullPointerException.
      jConnect.debugLoad(cl);
   }

   /**
    * Must follow debugInit, which sets config, jConnect and haveJni.
    */
   public static void debugMain()
   {
      if (haveJni)
         jniMain();
      else
         javaMain();
   }
}
