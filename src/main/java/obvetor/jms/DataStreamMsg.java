/*
 * Keeps a message body as bytes in localbuffer, with index as the cursor and size as the limit:
 * the capacity while writing, the data length while reading. Writes flow through out into
 * DataCollector, which stores at index and grows the array. Reads flow through in from DataReader,
 * which yields -1 at size. onWrite publishes the array as Msg's buffer and dataSize; onRead takes
 * buffer back as localbuffer for reading.
 */
package obvetor.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

public class DataStreamMsg extends Msg {

    private static class DataReader extends InputStream {
	private final DataStreamMsg msg;
	private DataReader(DataStreamMsg msg) { this.msg = msg; }
	public int read() throws IOException {
	    if (msg.index >= msg.size)
		return -1;        
	    return msg.localbuffer[msg.index++] & 255;
	}
    }

    private static class DataCollector extends OutputStream {
	private final DataStreamMsg msg;
	private DataCollector(DataStreamMsg msg) { this.msg = msg; }
	public void write(int val) throws IOException {
	    if (msg.index >= msg.size) {
		grow();
	    }
	    msg.localbuffer[msg.index++] = (byte) (val & 0xFF);
	}
	void grow() {
	    // Grows by half again: 256, then 384, then 576; every written byte is kept, since size
	    // equals index whenever grow runs.
	    int newSize = (msg.size * 3) / 2;
	    byte[] newBuffer = new byte[newSize];
	    System.arraycopy(msg.localbuffer, 0, newBuffer, 0, msg.size);
	    msg.size = newSize;
	    msg.localbuffer = newBuffer;
	}
	void clearBytes() {
	    msg.index = 0;
	}
    }

    public DataStreamMsg(SessionBase session) throws JMSException {
	this.session = session;
	clearBody();
    }


    protected boolean
	readOnly = false,
	writeOnly = true;

    
    DataCollector dc = null;
    protected DataOutputStream out = null;
    static final int INITIAL_SIZE = 256;
    
    DataReader dr = null;
    protected DataInputStream in = null;

    byte[] localbuffer = null;
    int
	index = 0,
	size  = 0;

    public void reset() throws JMSException {
	if (writeOnly)
	    size = index;
	readOnly = true;
	writeOnly = false;
	index = 0;
    }

    public void clearBody() throws JMSException {
	super.clearBody();

	readOnly = false;
	writeOnly = true;

	// A fresh 256-byte array replaces one shared with buffer, so new writes never overwrite a body
	// already handed over by onWrite.
	if (localbuffer == null || size < INITIAL_SIZE || localbuffer == buffer) {
	    size = INITIAL_SIZE;
	    index = 0;
	    localbuffer = new byte[size];
	}
	
	if (out == null || dc == null) {
	    dc = new DataCollector(this);
	    out = new DataOutputStream(dc);
	}
	
	dc.clearBytes();
    }

    void onRead() {
	readOnly = true;
	writeOnly = false;
	index = 0;
	localbuffer = buffer;
	size = dataSize;

	if (dr == null) {
	    dr = new DataReader(this);
	    in = new DataInputStream(dr);
	} else if (in == null) {
	    in = new DataInputStream(dr);
	}
    }

    void onWrite()  {
	try {
	    out.flush();
	} catch(Exception ignore) {}
	buffer = localbuffer;
	// While still writing, only index bytes are valid; after reset, size already holds that count.
	dataSize = writeOnly ? index : size;
    }
}
