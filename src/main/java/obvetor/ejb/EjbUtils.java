package obvetor.ejb;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * this contains the static functions
 */
public class EjbUtils {

	/** serialize an object and return the result */
	public static byte[] serialize(Object input) {
		try {
			EjbSerializerUtil baos = new EjbSerializerUtil();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			oos.writeObject(input);
			oos.close();

			return baos.getBytes();
		} catch (Exception e) {
			throw new RuntimeException("could not serialize object", e);
		}
	}


	/** deserialize an object and return the result */
	public static Object deSerialize(byte[] input) {
		try {
			EjbDeserializerUtil baos = new EjbDeserializerUtil(input);
			ObjectInputStream oos = new ObjectInputStream(baos);

			Object t_r = oos.readObject();
			oos.close();

			return t_r;
		} catch (Exception e) {
			throw new RuntimeException("could not deserialize object", e);
		}
	}


	/**
	 * append the string's length, a '|', then the string.
	 */

	public static void addLenStr(StringBuffer sb, String toEncode) {
		sb.append(toEncode.length());
		sb.append('|');
		sb.append(toEncode);
	}


}
