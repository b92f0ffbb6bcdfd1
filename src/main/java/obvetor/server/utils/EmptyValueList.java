/*
 * A ValueList that ignores every write, finds no key, and returns one shared zero-length array
 * from getAll, so callers need no null checks; getInstance returns a single shared object.
 */
package obvetor.server.utils;

public class EmptyValueList extends ValueList {
	static String[] emptyString = new String[0];
	static EmptyValueList instance = new EmptyValueList();

	public static EmptyValueList getInstance() {
		return instance;
	}

	public EmptyValueList() {
		super(0);
	}

	public void set(String name, String value) {
	}

	public void add(String name, String value) {
	}

	public String get(String name) {
		return (null);
	}

	public boolean hasKey(String key) {
		return false;
	}

	public String[] getAll(String name) {
		return emptyString;
	}

	public void remove(String name) {
	}

	public void clear() {
	}

	/**
	 * A new enumeration is built on each call rather than being shared.
	 */
	public ValueListEnumeration keys() {
		return new ValueListEnumeration(null, null, 0);
	}
}
