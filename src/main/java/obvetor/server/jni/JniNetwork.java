/*
 * Declares a Network whose operations are all native methods, so creating a listening server,
 * accepting, reading, writing and closing run outside Java code.
 */
package obvetor.server.jni;

import obvetor.server.utils.Callbacks;

import java.io.IOException;

public class JniNetwork implements Network {
    int classObject = 0;
    
    /**
     * Hands the Callbacks object to the native side; no Java code here keeps it.
     */
    public native void init(Callbacks callbacks);
    
    public native boolean createServer(String hostname, int port, int backlog) throws IOException;
    
    public native boolean setServer(JniNetwork server);
    
    public native boolean accept() throws IOException;
    
    public native void close() throws IOException;
    
    public native String getHostAddress() throws IOException;
    
    public native String getHostName() throws IOException;
    
    public native int read() throws IOException;
    
    /**
     * readBytes and readLine declare no IOException, unlike read and write.
     */
    public native int readBytes(byte[] buf, int offset, int length);

    public native String readLine();

    public native void write(int b) throws IOException;
    
    public native void write(byte[] buf, int offset, int length) throws IOException;

    public native void flush() throws IOException;
    
    public native void setTimeout(int milliseconds);
    
    public native String getLastError();

}
