/*
 * Collects serialized bytes in a caller-supplied array that grows when full; init(byte[]) sets the
 * array, init() rewinds to reuse it, and only the first getSize bytes of getBytes hold data.
 */
package obvetor.server.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
* Writes serialized session data
* into a growable byte buffer
*/

public class SessionSerialize extends OutputStream implements Serializable {

	byte[] buffer;
	int index;

	public void init(byte[] buffer) { this.buffer = buffer; this.index = 0; }
	public void init() { this.index = 0; }

	public byte[] getBytes() { return buffer; }
	public int getSize() { return index; }
	
	void growBuffer() {
		// Grows by half, so 100 bytes become 150, and only the index bytes written so far are
		// copied.
		byte[] b = new byte[buffer.length+buffer.length/2];
		System.arraycopy(buffer, 0, b, 0, index);
		buffer = b;
	}

	public void write(int w) throws IOException {
		if (index >= buffer.length)
			growBuffer();
		buffer[index++] = (byte)w;
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		while (index+length >= buffer.length-1)
			growBuffer();
		System.arraycopy(data, offset, buffer, index, length);
		index += length;
	}
}
