/*
 * Presents a byte array as an InputStream, giving each byte as 0 to 255 and -1 once all bytes are
 * read.
 */
package obvetor.ejb;

import java.io.IOException;
import java.io.InputStream;

public class EjbDeserializerUtil extends InputStream {
  byte[] buf;
  int index, max;
  
  public EjbDeserializerUtil(byte[] buf) {
    this.buf = buf;
    index = 0;
    max = buf.length;
  }
  
  public int read() throws IOException {
    if (index >= max) return -1;
    return buf[index++] & 0xff;
  }
}
