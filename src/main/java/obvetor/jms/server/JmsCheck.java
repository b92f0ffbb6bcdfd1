package obvetor.jms.server;

import obvetor.cluster.ClusterConfig;
import obvetor.jms.client.ConnectionFactory;
import obvetor.jms.client.JmsQueue;
import obvetor.jms.client.JmsTopic;
import obvetor.jms.main.JmsConfig;
import obvetor.jms.main.JmsConnect;
import obvetor.jms.main.ServerInfo;

import java.util.Hashtable;

public class JmsCheck implements JmsConnect
{

    /**
     * Start the JMS server with the given configuration.
     * Always returns false.
     */

    public boolean checkParams(JmsConfig cfg, ClusterConfig clusterCfg, boolean bcluster) {

	// start the server up.
	JmsServer.start(cfg, clusterCfg);

	// The server is started and false is returned in every case.
	return(false);
    }

    /**
     * No connection factory is provided here; always returns null.
     */

    public Object getFactory(String name) {
	return(null);
    }

    /**
     * Add a Queue parameter into the Hashtable.
     * If successful, return true, and add the object
     * to the hashtable. Else, return false.
     */

    public boolean addParam(Object qList, String qName, int mbatch,
			    String qUrl, byte qType) {

	if(qName == null)
	    return(false);
	if(qList == null)
	    return(false);
	// A list of any other type is refused with false instead of an exception.
	if(!(qList instanceof java.util.Hashtable))
	    return(false);

	java.util.Hashtable q = (java.util.Hashtable) qList;

	// type 0 is a queue, anything else a topic
	if(qType == 0)
	    q.put(qName, new JmsQueue(mbatch, qUrl, qType, 0));
	else
	    q.put(qName, new JmsTopic(mbatch, qUrl, qType, 0));

	return(true);
    }

    /**
     * Add the connection Factory parameters into the Hashtable
     * If successful, return true. Else, return false.
     */

    public boolean addParam(Object fList, String qHeader, int qPort, ServerInfo[] qList) {

	if(qHeader == null)
	    return(false);
	if(fList == null)
	    return(false);
	if(!(fList instanceof java.util.Hashtable))
	    return(false);

	java.util.Hashtable hash = (java.util.Hashtable) fList;
	// Built only after all three checks pass, so nothing is added on a refusal.
	ConnectionFactory fact = new ConnectionFactory(qHeader, qPort, qList);

	// One factory instance is registered under both names, so queue and topic lookups return the
	// same object.
	hash.put("QueueConnectionFactory", fact);
	hash.put("TopicConnectionFactory", fact);

	return(true);
    }
}
