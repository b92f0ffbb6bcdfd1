package obvetor.server.utils;

import java.util.Enumeration;

/**
A class which is used to provide enumeration access to a string array.
*/
public class StringArrayIterator implements Enumeration {
    String[] elements;
    int index;

    /**
    Create an iterator over a string array.
    */
    public StringArrayIterator(String[] elements) {
		// elements must not be null.
		this.elements = elements;
		index = 0;
    }

    /**
    Test for more elements.
    */
    public boolean hasMoreElements() {
		return (index < elements.length);
    }

    /**
    Get next element, or null at the end.
    */
    public Object nextElement() {
		// Past the end this returns null instead of throwing, so the end cannot be told apart from
		// a null element.
		return (index < elements.length) ? elements[index++] : null;
    }
}
