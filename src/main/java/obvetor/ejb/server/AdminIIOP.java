package obvetor.ejb.server;

import obvetor.server.utils.AdminServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Remote administration of the IIOP EJB server; "refresh" and "checkdir" are the EjbServer's.
 */
public class AdminIIOP extends AdminServer {
  EjbServerIIOP server;

  public AdminIIOP(EjbServerIIOP server) {
    this.server = server;
  }

  protected AdminServer newInstance() {
    return new AdminIIOP(server);
  }

  // shutDown waits and then exits, so it runs on a thread of its own
  protected void startShutdown() {
    System.out.println("Shutdown initiated by administrator at " + new Date());
    new Thread() {
      public void run() {
        server.shutDown();
      }
    }.start();
  }

  protected File getUploadDir(String type, String[] error) {
    return server.server.getUploadDir(error);
  }

  protected boolean processLine(String line, DataInputStream in, DataOutputStream out) throws IOException {
    return server.server.processAdminLine(line, in, out);
  }
}
