package obvetor.ejb;

import java.io.IOException;
import java.io.OutputStream;

/**
 * this is an output stream that collects what is written in a growing buffer.
 */
public class EjbSerializerUtil extends OutputStream {

	int size = 20;
	byte[] buffer = new byte[size];
	int len = 0;


	public byte[] getBytes() {
		byte[] bufferCopy = new byte[len];
		System.arraycopy(buffer, 0, bufferCopy, 0, len);
		return bufferCopy;
	}

	public void write(int x) throws IOException {
		if (len >= size) {
			size *= 3;
			size /= 2;
			byte[] newBuffer = new byte[size];
			System.arraycopy(buffer, 0, newBuffer, 0, len);
			buffer = newBuffer;
		}

		buffer[len++] = (byte) x;
	}

}
