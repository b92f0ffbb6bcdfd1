/*
 * Holds process-wide state for the wizard, which is the shared configuration and the chosen data
 * source, and starts the wizard, exiting with status 1 on any Throwable.
 */
package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejb.config.EjbConfig;

import javax.sql.DataSource;

public class Main {
  /**
   * Null until the first window's Next button stores the selection.
   */
  static DataSource ds = null;
  static EjbConfig  config = new EjbConfig();
  static int        ejbVersion = 110;

  public static void setDs(DataSource ds)
  {
    Main.ds = ds;
  }

  public static EjbConfig getConfig()
  {
    return config;
  }

  public static DataSource getDs()
  {
    return ds;
  }

  public static void main(String[] args)
{
  try {
    new DataSourceFrame(args).setVisible(true);
  } catch (Throwable exception) {
    System.err.println(exception);
    exception.printStackTrace();
    System.exit(1);
  }
}
}
