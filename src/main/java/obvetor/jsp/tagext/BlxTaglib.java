package obvetor.jsp.tagext;

import java.io.IOException;
import java.io.InputStream;

/**
 * The TLD of the built-in blx tag library, read from blx.tld beside this class.
 */
public class BlxTaglib extends InputStream {

	InputStream in = BlxTaglib.class.getResourceAsStream("blx.tld");

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public void close() throws IOException {
		in.close();
	}
}
