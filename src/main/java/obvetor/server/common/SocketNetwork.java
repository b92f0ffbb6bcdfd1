/*
 * Implements Network over a java.net socket, either taken by accept from the listening socket or
 * supplied through setSocket. getCh refills readBuffer through getMoreBytes, and read and readLine
 * consume from it, while readBytes drains that buffer first and otherwise reads straight from the
 * socket. inRead holds the start time of a blocking read, or 0 when none is underway, which lets
 * checkTimeout close a socket whose read has lasted too long and so end that read with an error.
 */
package obvetor.server.common;

import obvetor.server.jni.Network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketNetwork implements Network {
    Socket sock;
    ServerSocket mainSock;
    InputStream input;
    OutputStream output;
    int readBufsize;
    int readIndex, readSize;
    byte[] readBuffer;
    byte[] lineBuffer;
    long inRead = 0;

    public SocketNetwork(ServerSocket mainSock, int readBufsize, int readLineBufsize) {
        this.mainSock = mainSock;
        this.readBufsize = readBufsize;
        readBuffer = new byte[readBufsize];
        lineBuffer = new byte[readLineBufsize];
        readIndex = 0;
        inRead = 0;
        readSize = 0;
    }

    public boolean accept() throws IOException {
        sock = mainSock.accept();
        input = sock.getInputStream();
        output = sock.getOutputStream();
        // Buffer state is reset so no bytes left from the previous connection are served.
        readIndex = 0;
        inRead = 0;
        readSize = 0;
        return (true);
    }

    public SocketNetwork() {
    }

    public void checkTimeout(int millis) {
        // Example: a read that began at 1000 with millis 500 is cut off by a check at 1501 or
        // later; with inRead at 0 nothing is pending.
        if (inRead != 0 && inRead + millis < System.currentTimeMillis()) {
            inRead = 0;
            if (sock != null) {
                try {
                    sock.close();
                } catch (Throwable derror) {
                }
            }
        }
    }

    public void setSocket(Socket sock) throws IOException {
        this.sock = sock;
        input = sock.getInputStream();
        output = sock.getOutputStream();
    }

    public void close() throws IOException {
        sock.close();
    }

    public String getHostAddress() throws IOException {
        return sock.getInetAddress().getHostAddress();
    }

    public String getHostName() throws IOException {
        return sock.getInetAddress().getHostName();
    }

    final public int readBytes(byte[] b, int offs, int size) {
        // With nothing buffered, read directly into b; the result may be fewer than size bytes, or
        // -1 at end of stream or on an IOException.
        if (readIndex >= readSize) {
            try {
                inRead = System.currentTimeMillis();
                return (input.read(b, offs, size));
            } catch (IOException eaten) {
                return (-1);
            } finally {
                inRead = 0;
            }
        }

        // Otherwise copy only from the buffer without refilling it: with readSize 10, readIndex 4
        // and size 100, six bytes are copied and 6 returned.
        int copySize = readSize - readIndex;
        if (copySize > size)
            copySize = size;
        System.arraycopy(readBuffer, readIndex, b, offs, copySize);
        readIndex += copySize;
        return (copySize);
    }

    // Returns the next line without its line ending, or null if the stream ends first
    final public String readLine() {
        String s = null;
        int c;
        int idx = 0;
        while ((c = getCh()) != -1) {
            if (c == '\n') {
                // A CR just before LF is dropped, so both "\r\n" and "\n" endings work; bytes
                // become chars through the platform default charset.
                if (idx > 0 && lineBuffer[idx - 1] == '\r')
                    idx--;
                if (s == null) {
                    s = new String(lineBuffer, 0, idx);
                } else
                    s = s + new String(lineBuffer, 0, idx);
                return (s);
            } else {
                lineBuffer[idx++] = (byte) c;
                // One slot is kept spare; when the buffer reaches length - 1 bytes (511 for a
                // 512-byte buffer) that chunk is appended to s and filling restarts, so lines of
                // any length are returned.
                if (idx >= lineBuffer.length - 1) {
                    if (s == null) {
                        s = new String(lineBuffer, 0, idx);
                    } else
                        s = s + new String(lineBuffer, 0, idx);
                    idx = 0;
                }
            }
        }
        return (null);
    }

    public final boolean getMoreBytes() {
        try {
            readSize = 0;
            readIndex = 0;
            int available = input.available();
            // With nothing available, block on a single byte so the call waits for data, then take
            // whatever else has already arrived.
            if (available == 0) {
                inRead = System.currentTimeMillis();
                int c = input.read();
                inRead = 0;
                if (c == -1)
                    return (false);
                readBuffer[readSize++] = (byte) c;
                available = input.available();
            }

            // Cap the read to the space left: with readBufsize 4096, one byte read and 5000
            // available, only 4095 more are read.
            if (readSize + available > readBufsize)
                available = readBufsize - readSize;
            if (available > 0) {
                int count = input.read(readBuffer, readSize, available);
                if (count != -1)
                    readSize += count;
                else
                    return (false);
            }
            return (true);
        } catch (IOException eaten) {
            return (false);
        } finally {
            inRead = 0;
        }
    }

    // Next byte from the read buffer, refilling it when empty; -1 at end of stream
    final int getCh() {
        if (readIndex >= readSize)
            if (!getMoreBytes())
                return (-1);

        // Masking gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end marker.
        return readBuffer[readIndex++] & 0xff;
    }

    public int read() {
        return (getCh());
    }

    public final void write(byte[] buffer, int offs, int len) throws IOException {
        output.write(buffer, offs, len);
    }

    public final void write(int c) throws IOException {
        output.write(c);
    }

    public final void flush() throws IOException {
        output.flush();
    }
}
