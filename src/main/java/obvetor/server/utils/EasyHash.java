/*
 * A fixed-size chained hash table mapping String keys to Object values, with no resizing. get, put
 * and putWithCheck each compute the bucket the same way: the key's hashCode modulo size, moved
 * into range when negative. put pushes a new entry onto the front of its chain without looking for
 * the key, so a later put of the same key shadows the earlier one in get. putWithCheck scans the
 * chain first and keeps any existing entry. hashSize must be positive, because with zero the
 * modulo throws ArithmeticException.
 */
package obvetor.server.utils;

public class EasyHash {
	private class EasyHashList {
		int hash;
		String key;
		Object value;
		EasyHashList link;
	}

	EasyHashList[] buckets;
	int size;

	public EasyHash(int hashSize) {
		size = hashSize;
		buckets = new EasyHashList[hashSize];
		for (int i = 0; i < hashSize; i++)
			buckets[i] = null;
	}

	public Object get(String key) {
		int hash = key.hashCode();
		// Java's % keeps the sign of the dividend, so a hash of -7 with size 5 gives -2, which is
		// corrected to 3.
		int bucket = hash % size;
		if (bucket < 0)
			bucket += size;

		// Comparing the stored hash first skips most equals calls on a chain; a null key fails
		// earlier, at hashCode.
		for (EasyHashList el = buckets[bucket]; el != null; el = el.link)
			if (el.hash == hash && el.key.equals(key))
				return el.value;
		return null;
	}

	public void put(String key, Object value) {
		int hash = key.hashCode();

		EasyHashList keepList = new EasyHashList();
		keepList.hash = hash;
		keepList.key = key;
		keepList.value = value;

		int bucket = hash % size;
		if (bucket < 0)
			bucket += size;
		// Prepending makes the newest entry for a key the first one get reaches.
		keepList.link = buckets[bucket];

		buckets[bucket] = keepList;
	}

	/**
	 * Adds the entry only if the key is not already present; an existing
	 * value for the same key is kept.
	 */
	public void putWithCheck(String key, Object value) {
		int hash = key.hashCode();

		EasyHashList keepList = new EasyHashList();
		keepList.hash = hash;
		keepList.key = key;
		keepList.value = value;

		int bucket = hash % size;
		if (bucket < 0)
			bucket += size;
		keepList.link = buckets[bucket];

		// The scan starts from the old chain head, so the new entry is not compared with itself.
		for (EasyHashList el = keepList.link; el != null; el = el.link)
			if (el.hash == hash && el.key.equals(key))
				return;

		buckets[bucket] = keepList;
	}
}
