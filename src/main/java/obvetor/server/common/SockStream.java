/*
 * ServletInputStream whose reads, line reads, direct writes, flush and close all delegate to the
 * Network given to setConnection, which must be called before any of them; the constructor keeps
 * no state.
 */
package obvetor.server.common;

import obvetor.server.jni.Network;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class SockStream extends ServletInputStream {

    protected Network net;
    long inRead;
    static final int lineSize = 512;

    public SockStream(int bufsize, int lineSize) {
    }

    final public void setConnection(Network net) {
        this.net = net;
    }

    final public Network getConnection() {
        return net;
    }

    final public int readBytes(byte[] b, int offs, int size) {
        return net.readBytes(b, offs, size);
    }

    final public String readLine() {
        return net.readLine();
    }

    final public void directWrite(byte b[], int off, int len) throws IOException {
        net.write(b, off, len);
    }

    final public void directWrite(int b) throws IOException {
        net.write(b);
    }

    final public void directFlush() throws IOException {
        net.flush();
    }

    /**
     * An IOException from closing the connection is ignored.
     */
    final public void closeStream() {
        try {
            net.close();
        } catch (IOException eaten) {
        }
    }

    public int read() throws IOException {
        return net.read();
    }

}
