/*
 * An Enumeration that is always empty, shared through one static instance; nextElement returns
 * null.
 */
package obvetor.server.utils;

import java.util.Enumeration;

public class EmptyEnumeration implements Enumeration {
	static EmptyEnumeration instance = new EmptyEnumeration();

	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		return null;
	}

	public static EmptyEnumeration getInstance() {
		return instance;
	}
}
