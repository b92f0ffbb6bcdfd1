/*
 * Reports fixed JMS and provider version data for a connection; every getter returns a constant.
 */
package obvetor.jms.client;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

public class JmsMetaData implements ConnectionMetaData {
    Vector jmsx=null;
    
    public JmsMetaData() {
    }
    
    public String getJMSVersion() throws JMSException {
        return "1.0.2";
    }
    public int getJMSMajorVersion() throws JMSException {
        return 1;
    }
    public int getJMSMinorVersion() throws JMSException {
        return 0;
    }
    public String getJMSProviderName() throws JMSException {
        return "Blazix";
    }
    public String getProviderVersion() throws JMSException {
        return "1.2";
    }
    public int getProviderMajorVersion() throws JMSException {
        return 1;
    }
    public int getProviderMinorVersion() throws JMSException {
        return 2;
    }
    public Enumeration getJMSXPropertyNames() throws JMSException {
        // The name list is built lazily on first request under this object's monitor, so
        // concurrent first calls create it only once; each call then returns a fresh Enumeration
        // over the same three names.
        synchronized (this) {
            if (jmsx==null) {
                jmsx=new Vector();
                jmsx.addElement("JMSXGroupID");
                jmsx.addElement("JMSXGroupSeq");
                jmsx.addElement("JMSXRcvTimestamp");
            }
        }
        return jmsx.elements();
    }
}
