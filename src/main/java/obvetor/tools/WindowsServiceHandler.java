package obvetor.tools;

/**
 * This class is used to Install the windows service handler.
 */

public class WindowsServiceHandler
{
  // Install the Windows Console CTRL event handler
  public static native void InstallServiceConsoleHandler();
  /**
   * Every Throwable is swallowed, including a missing native library, so startup carries on
   * without the console handler.
   */
  public static void InstallHandler() {
    try {
         System.loadLibrary("BlazixServiceConsoleHandler");
         InstallServiceConsoleHandler();
    }catch(Throwable t){}
  }

  /**
   * Installs the handler at most once, on the first -service or /service flag. The args array must
   * not be null.
   */
  public static void checkForService(String args[])
  {
  for(int i=0; i < args.length; i++)
  {
    if(args[i].equalsIgnoreCase("-service") || args[i].equalsIgnoreCase("/service")) {
        InstallHandler();
return;
    }
  }
  }
}
