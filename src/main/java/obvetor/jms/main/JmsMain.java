package obvetor.jms.main;

import obvetor.cluster.ClusterConfig;
import obvetor.jdbc.DataSourceMapper;
import obvetor.server.ServerMain;
import obvetor.server.utils.Logger;
import obvetor.tools.WindowsServiceHandler;

/**
 * Main Jms Server
 *
 * Run by Java when user gives Jms name on the command line
 */
public class JmsMain {

  /**
   * Close logger and exit
   */
  public static void exit(int status) {
    DataSourceMapper.closeAll();
    Logger.closeLogger();
    // When ServerMain asks for it, waits 10 seconds before exiting.
    if (ServerMain.getSleepBeforeExit()) {
      try { Thread.sleep(10000); } catch(Exception ignore) {}
    }
    System.exit(status);
  }

  /**
   * Main program
   */
  public static void main(String[] args) {
    // Check for jms jar file in CLASSPATH
    boolean foundJms = true;
    try {
      // Uses the system class loader, so JMS classes visible only to another loader count as
      // missing.
      ClassLoader.getSystemClassLoader().loadClass("javax.jms.Message");
    }
    catch(Exception ignore) { foundJms = false; }
    if (!foundJms) {
      System.err.println("JMS classes not found in system classpath");
      System.err.println("Make sure to add jms classes to the classpath");
      exit(1);
    }

    // Start logging as requested on the command line
    try {
      Logger.startLogging(args, "Jmslog");
    }
    catch(Exception ex) {
      ex.printStackTrace();
      // Exits directly with status 1 after a 10-second pause, without going through exit(),
      // because logging did not start.
      try { Thread.sleep(10000); } catch(Exception ignore) {}
      System.exit(1);
    }

    // Check whether running as a Windows service
    WindowsServiceHandler.checkForService(args);

    // Print copyright info
    System.out.println("Blazix JMS Server 1.2");
    System.out.println("Copyright (C) Example Software, 2001-2006");
    System.out.println("All rights reserved");
    System.out.println();

    // Load the JMS configuration
    JmsConfig parameters = new JmsConfig(args);

    // Validate configuration file
    if (!parameters.validateIniFile(System.err)) {
      System.err.println("Initialization file errors");
      exit(1);
    }

    // Validate parameters initialization
    if (!parameters.validate()) {
      System.err.println("Configuration errors");
      exit(1);
    }

    // Check parameters
    if (!parameters.checkParams(parameters, new ClusterConfig(args), true)) {
      exit(1);
    }

    // Start JMS Server
    String serverArgs[] = new String[4 + args.length];
    serverArgs[0] = "JMS";
    serverArgs[1] = String.valueOf(parameters.getPort());
    for (int i = 0; i < args.length; i++) serverArgs[2 + i] = args[i];
    serverArgs[2 + args.length] = "-c";
    serverArgs[3 + args.length] = "webjms.ini";
    ServerMain.main(serverArgs);
  }
}
