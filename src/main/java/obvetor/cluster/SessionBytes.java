package obvetor.cluster;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Implements a byte array with Serializable interface so that large amounts of data
 * can be efficiently sent across the network.
 */
public class SessionBytes implements Serializable {
    byte[] bytes = null;
    int len;

    public void setBytes(byte[] b, int l) {
        bytes = b;
        len = l;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return len;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(len);
        out.write(bytes, 0, len);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        len = in.readInt();
        if (bytes == null) bytes = new byte[len];
        else if (len > bytes.length) bytes = new byte[len + len / 2];
        in.readFully(bytes, 0, len);
    }
}
