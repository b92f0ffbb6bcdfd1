package obvetor.cluster;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Implements a data transfer protocol on a socket
 */
public class DataXfer {

    int buflen = 800;
    byte[] buffer = new byte[buflen];

    Socket sock = null;
    InputStream in;
    OutputStream out;

    /**
     * Called to set the socket connection - to get the streams
     */
    public void setSocket(Socket s) throws IOException {
        sock = s;
        in = sock.getInputStream();
        out = sock.getOutputStream();
    }

    /**
     * Called to close the connection
     */
    public void close() {
        if (sock == null) return;
        try {
            in.close();
        } catch (Throwable x) {
        }
        try {
            out.close();
        } catch (Throwable x) {
        }
        try {
            sock.close();
        } catch (Throwable x) {
        }
        sock = null;
    }

    /**
     * Called to read a byte
     */
    public int readByte() throws IOException {
        return in.read();
    }

    /**
     * Called to write a byte
     */
    public void writeByte(int b) throws IOException {
        out.write(b);
    }

    /**
     * Called to flush output
     */
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Called to read a string
     */
    public String readString() throws IOException {
        if (!readBytes(2)) return null;
        int len = (buffer[0] & 0xff) * 256 + (buffer[1] & 0xff);
        checkBuffer(len);
        if (!readBytes(len)) return null;
        return new String(buffer, 0, len);
    }

    /**
     * Called to write a string
     * @param s The string to write
     */
    public void writeString(String s) throws IOException {
        int len = s.length();
        checkBuffer(len + 2);
        buffer[0] = (byte) (len / 256);
        buffer[1] = (byte) (len % 256);
        for (int i = 0; i < len; i++) {
            buffer[i + 2] = (byte) s.charAt(i);
        }
        out.write(buffer, 0, len + 2);
    }

    /**
     * Called to read a large chunk of data into the data buffer
     * @return The length of the data read
     */
    public int readData() throws IOException {
        if (!readBytes(3)) throw new EOFException();
        int len = (buffer[0] & 0xff) * 256 + (buffer[1] & 0xff);
        len = len * 256 + (buffer[2] & 0xff);
        checkBuffer(len);
        if (!readBytes(len)) throw new EOFException();
        return len;
    }

    /**
     * Called to get data buffer (use for writing)
     */
    public byte[] getDataBuffer() {
        return buffer;
    }

    /**
     * Called to write a large chunk of data
     * @param buff The data
     * @param len Length of data
     */
    public void writeData(byte[] buff, int len) throws IOException {
        buffer[2] = (byte) (len % 256);
        int high = len / 256;
        buffer[1] = (byte) (high % 256);
        buffer[0] = (byte) (high / 256);
        out.write(buffer, 0, 3);
        out.write(buff, 0, len);
    }

    /**
     * Ensure that the buffer is of a certain length
     */
    void checkBuffer(int len) {
        if (len <= buflen) return;
        while (buflen < len) buflen = buflen * 3 / 2;
        buffer = new byte[buflen];
    }

    /**
     * Read a known number of bytes into the buffer
     */
    boolean readBytes(int length) throws IOException {
        int done = 0;
        int r;
        while (length > 0) {
            r = in.read(buffer, done, length);
            if (r <= 0) return false;
            length -= r;
            done += r;
        }
        return true;
    }
}
