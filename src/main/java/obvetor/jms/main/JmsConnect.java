/*
 * Contract that JmsConfig forwards its parameter checks, factory lookups and JNDI table inserts
 * to.
 */
package obvetor.jms.main;

import obvetor.cluster.ClusterConfig;

public interface JmsConnect {
  public boolean checkParams(JmsConfig jmsCfg, ClusterConfig clsCfg, boolean useClsParams);
  public Object getFactory(String resource);
  public boolean addParam(Object map, String name, int id, String str, byte type);
  /**
   * JmsContext passes slaveTbl as null when the server sent no 'S' records.
   */
  public boolean addParam(Object map, String hostname, int port, ServerInfo slaveTbl[]);
}
