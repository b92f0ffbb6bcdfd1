/*
 * Holds one server's resolved address, port and reported load; JmsContext keeps these ascending by
 * load.
 */
package obvetor.jms.main;

import java.net.InetAddress;

public class ServerInfo {
  public InetAddress  addr;
  public int          port;
  public int          load;

  public ServerInfo(InetAddress addr, int port, int load) {
    this.addr = addr;
    this.port = port;
    this.load = load;
  }
}
