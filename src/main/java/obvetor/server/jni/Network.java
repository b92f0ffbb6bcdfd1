/*
 * Stream-style connection contract: accept a connection, read and write single bytes, byte ranges
 * or lines, flush, close, and report host address and name.
 */
package obvetor.server.jni;

import java.io.IOException;

public interface Network {
	boolean accept() throws IOException;

	void close() throws IOException;

	int read() throws IOException;

	int readBytes(byte[] buf, int offset, int length);

	String readLine();

	void write(int b) throws IOException;

	void write(byte[] buf, int offset, int length) throws IOException;

	void flush() throws IOException;

	String getHostAddress() throws IOException;

	String getHostName() throws IOException;
}
