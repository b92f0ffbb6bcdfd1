package obvetor.server.common;

import java.io.IOException;

/********************************************************************************
 * The NullStream is compatible with HttpStream, but all output is discarded.
 *
 * A shared instance is returned by the getInstance() factory method.
 ********************************************************************************
 */

public class NullStream
    extends HttpStream {

    public NullStream(int realm, int packetSize) {
        super(1, 1);
    }

    public void write(byte[] bytes)
    throws IOException {}

    public void write(byte[] bytes, int start, int len)
    throws IOException {}

    public void write(int v)
    throws IOException {}

    public void flush()
    throws IOException {}

    public void close()
    throws IOException {}

    public void commit()
    throws IOException {}

    static NullStream instance = null;

    public static NullStream getInstance() {
        if (instance == null) {
            instance = new NullStream(1, 1);
        }
        return instance;
    }
}
