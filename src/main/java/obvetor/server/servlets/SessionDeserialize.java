/*
 * Serves bytes from an array filled earlier, up to len, as an InputStream; init must be called
 * before any read.
 */
package obvetor.server.servlets;

import java.io.IOException;
import java.io.InputStream;

/**
* Reads serialized session data back
* from a byte buffer
*/

public class SessionDeserialize extends InputStream {
	
	int index;
	byte[] buffer;
	int len;

	void init(byte[] buffer, int len) { this.index = 0; this.buffer = buffer; this.len = len; }

	/**
	 * Each byte is masked to 0–255, so -1 only ever marks the end.
	 */
	public int read() throws IOException {
		if (index >= len)
			return -1;
		else
			return (int)buffer[index++]&0xff;
	}
	
	public int read(byte[] b, int offset, int attempt) throws IOException {
		if (index >= len)
			return -1;

		// A request that runs past len is cut to what remains.
		if ((index+attempt) > len)
			attempt = len-index;
			
		System.arraycopy(buffer, index, b, offset, attempt);
		index += attempt;

		return attempt;
	}
}
