package obvetor.jms;

import obvetor.jms.client.JmsQueue;
import obvetor.jms.client.JmsTemporaryQueue;
import obvetor.jms.client.JmsTemporaryTopic;
import obvetor.jms.client.JmsTopic;

import javax.jms.Destination;

public class Dest implements Destination {
    /// varie proprietà per un destination
    
    // type 0=queue 1=topic 2=tempqueue 3=temptopic
    public byte ttype = 0;
    // tableid identifica il record della tabella usada per la coda
    public int tableid = 0;
    public String name = "";
    public int creationTime = 0;
    
    public 
	Dest(int tableid, String name, byte ttype, int creationTime) {
	this.tableid = tableid;
	this.name = name;
        this.ttype = ttype;
        this.creationTime = creationTime;
    }
    
    /**
     * Types 0 to 3 map to the queue, topic, temporary queue and temporary topic classes. The
     * temporary ones get null as their first argument. Any other value (-1 is written for a
     * missing destination) yields null. Argument order differs from the constructor's.
     */
    static Dest create(byte type, int tableid, String name, int creationTime) {
	switch (type) {
	case 0:
	    return new JmsQueue(tableid, name, type, creationTime);
	case 1:
	    return new JmsTopic(tableid, name, type, creationTime);
	case 2:
	    return new JmsTemporaryQueue(null, tableid, name, creationTime);
	case 3:
	    return new JmsTemporaryTopic(null, tableid, name, creationTime);
	}
	return null;
    }
}
