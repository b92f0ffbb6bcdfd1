/*
 * Holds the type and size text entered for one added queue property.
 */
package obvetor.jms.manager;

public class PropsData {
	String propType;
	String propSize;
	PropsData(String t, String s) {
		propType = t;
		propSize = s;
	}
}
