/*
 * Rewrites the buffered body of a JSP tag so that HTML form fields show values read from a bean,
 * which is found by name among the page's attributes. doStartTag finds the bean and caches the
 * public no-argument getters of its class, keyed by lowercased property name. doAfterBody then
 * streams the body through expandParams, which copies ordinary text and hands INPUT, TEXTAREA and
 * SELECT tags to handlers. processTag parses a tag into a Vector holding the tag name followed by
 * name/value pairs; handlers edit that Vector (setting VALUE, adding or removing CHECKED and
 * SELECTED) and outputProps writes it back escaped.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class GetProp extends BodyTagSupport {

    String bean = null;
    String prop = null;
    String dateFormat = null;
    String timeFormat = null;
    /**
     * doStartTag overwrites this with the request's locale, so a value from setLocale does not
     * survive into body processing; it is only used to format Date values.
     */
    public Locale locale = Locale.getDefault();

    /**
     * Shared by all instances: maps a bean Class to its getter table, so the reflection scan is
     * normally done once per class rather than once per tag use.
     */
    static Hashtable classTable = new Hashtable();
    Object beanObj;
    /**
     * Set by doStartTag; maps a lowercased property name to its getter Method for the current
     * bean.
     */
    Hashtable beanGetters;

    /**
     * Passed to every getter invoke, since only methods with no parameters are cached.
     */
    static Object[] getterArgs = new Object[0];
    /**
     * Tag name lists handed to processTag; matching is case-insensitive through tagInExpectedTags.
     */
    static String[] inputTags = {"INPUT", "TEXTAREA", "SELECT"};
    static String[] optionTag = {"OPTION"};
    static String[] textAreaTag = {"TEXTAREA"};
    static String[] selectTag = {"SELECT"};

    public void setName(String bean) { this.bean = bean; }
    public String getName() { return(bean); }
    public void setProperty(String prop) { this.prop = prop; }
    public String getProperty() { return(prop); }
    public void setLocale(Locale locale) { this.locale = locale; }

    public void setDateFormat(String s) {
	// Only the four DateFormat style names are accepted, in any case; getFormatType later maps
	// them to DateFormat constants.
	if (!s.equalsIgnoreCase("short") &&
	    !s.equalsIgnoreCase("medium") &&
	    !s.equalsIgnoreCase("long") &&
	    !s.equalsIgnoreCase("full"))
	    throw new Error("DateFormat must be \"short\", \"medium\", \"long\" or \"full\"");
	dateFormat = s;
    }
    public String getDateFormat() { return dateFormat; }

    public void setTimeFormat(String s) {
	if (!s.equalsIgnoreCase("short") &&
	    !s.equalsIgnoreCase("medium") &&
	    !s.equalsIgnoreCase("long") &&
	    !s.equalsIgnoreCase("full"))
	    throw new Error("TimeFormat must be \"short\", \"medium\", \"long\" or \"full\"");
	timeFormat = s;
    }
    public String getTimeFormat() { return timeFormat; }

    Integer emptyIntValue = null;
    /**
     * Integer.valueOf throws NumberFormatException for non-numeric text. A bean number equal to
     * this value is shown as an empty string, e.g. emptyInt "0" makes a getter returning 0 render
     * VALUE="".
     */
    public void setEmptyInt(String v) { emptyIntValue = Integer.valueOf(v); }
    public String getEmptyInt() {
	return (emptyIntValue == null)? "" : String.valueOf(emptyIntValue);
    }

    /**
     * Keeps public, non-void, no-argument methods not declared by Object, whose names are "get" or
     * "is" plus at least one more character; the key is the rest lowercased, e.g. getUserName
     * gives "username" and isActive gives "active". If two methods produce the same key, the one
     * later in getMethods order replaces the earlier.
     */
    Hashtable findClassGetters(Class clazz) {
	Hashtable getters = new Hashtable();
	Method[] methods = clazz.getMethods();
	for (int i = 0; i < methods.length; i++) {
	    Method m = methods[i];
	    // objectClass is resolved lazily through classForName and kept in the static field.
	    if (m.getDeclaringClass().equals(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))))
		continue;
	    String mname = m.getName();
	    if (m.getParameterTypes().length > 0 ||
		m.getReturnType() == void.class ||
		!Modifier.isPublic(m.getModifiers()))
		continue;
	    String propName;
	    if (mname.startsWith("get") && mname.length() > 3)
		propName = mname.substring(3).toLowerCase();
	    else if (mname.startsWith("is") && mname.length() > 2)
		propName = mname.substring(2).toLowerCase();
	    else
		continue;
	    getters.put(propName, m);
	}
	return(getters);
    }

    /**
     * Returns the table cached in classTable, building and storing it the first time a class is
     * seen.
     */
    Hashtable getClassGetters(Class clazz) {
	Hashtable getters = (Hashtable) classTable.get(clazz);
	if (getters == null) {
	    synchronized(classTable) {
		if (getters == null) {
		    getters = findClassGetters(clazz);
		    classTable.put(clazz, getters);
		}
	    }
	}

	return(getters);
    }

    public int doStartTag() throws JspTagException {

	// For pages not derived from JspBaseClass, SKIP_BODY means the body is neither evaluated nor
	// output.
	if (!(pageContext.getPage() instanceof JspBaseClass)) {
	    return SKIP_BODY;
	}

	beanObj = pageContext.findAttribute(bean);

	if (beanObj == null) {
	    throw new JspTagException
		("Bean \"" + bean + "\" not found in page");
	}
	beanGetters = getClassGetters(beanObj.getClass());
	locale = pageContext.getRequest().getLocale();

	// Buffering puts the evaluated body into a BodyContent that doAfterBody can read back and
	// rewrite.
	return EVAL_BODY_BUFFERED;
    }

    /**
     * A null or unrecognised name falls back to SHORT.
     */
    int getFormatType(String str) {
	if (str == null)
	    return DateFormat.SHORT;
	if (str.equalsIgnoreCase("short"))
	    return DateFormat.SHORT;
	if (str.equalsIgnoreCase("medium"))
	    return DateFormat.MEDIUM;
	if (str.equalsIgnoreCase("long"))
	    return DateFormat.LONG;
	if (str.equalsIgnoreCase("full"))
	    return DateFormat.FULL;
	return DateFormat.SHORT;
    }

    DateFormat getDateFormatInstance() {
	DateFormat df;
        // Neither format set gives MEDIUM date and time; only dateFormat gives a date alone; only
        // timeFormat gives a time alone; both give both. For example, dateFormat "long" alone
        // yields getDateInstance(DateFormat.LONG, locale).
        if (timeFormat == null) {
            if (dateFormat == null)
                df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            else
                df = DateFormat.getDateInstance(getFormatType(dateFormat), locale);
        } else {
            if (dateFormat == null)
                df = DateFormat.getTimeInstance(getFormatType(timeFormat), locale);
            else
                df = DateFormat.getDateTimeInstance(getFormatType(dateFormat), getFormatType(timeFormat), locale);
        }
        return(df);
    }

    boolean tagInExpectedTags(String name, String[] expectedTags) {
	for (int i = 0; i < expectedTags.length; i++) {
	    if (name.equalsIgnoreCase(expectedTags[i]))
		return(true);
	}
	return false;
    }

    /**
     * c is the first character after "<" (or "</"). Everything read up to the tag name is appended
     * to buffer so the caller can echo it when the name is not in expectedTags, in which case null
     * is returned (also at end of input). On a match it returns [tagName, name1, value1, ...],
     * e.g. <INPUT type=text NAME="x"> gives ["INPUT", "type", "text", "NAME", "x"], and the reader
     * stands just after the closing '>'.
     */
    Vector processTag(int c, StringBuffer buffer, Reader reader, JspWriter writer, String[] expectedTags) throws IOException, JspTagException {
	// read rest of tag into buffer and return tag name and its props
	while (c != -1 && Character.isWhitespace((char) c)) {
	    buffer.append((char) c);
	    c = reader.read();
	}
	if (c == -1)
	    return null;
	buffer.append((char) c);
	StringBuffer nameBuffer = new StringBuffer();
	nameBuffer.append((char) c);
	while ((c = reader.read()) != -1 && c != '>' &&
	       !Character.isWhitespace((char) c)) {
	    buffer.append((char) c);
	    nameBuffer.append((char) c);
	}
	// One whitespace run after the name is consumed, leaving c at the first attribute character,
	// '>' or -1.
	if (Character.isWhitespace((char) c)) {
	    // consume
	    buffer.append((char) c);
	    while ((c = reader.read()) != -1 && c != '>' &&
		   Character.isWhitespace((char) c)) {
		buffer.append((char) c);
	    }
	}
	String tagName = nameBuffer.toString();

	// The stop character is appended so the echoed buffer matches what was read; the rest of an
	// unwanted tag stays in the reader and is copied as ordinary text.
	if (!tagInExpectedTags(tagName, expectedTags)) {
	    // no use
	    if (c != -1)
		buffer.append((char) c);
	    return null;
	}

	Vector props = new Vector();
	props.addElement(tagName);
	while (c != -1 && c != '>') {
	    // get property
	    buffer.setLength(0);
	    buffer.append((char) c);
	    while ((c = reader.read()) != -1 && c != '>' && c != '=' &&
		   !Character.isWhitespace((char) c)) {
		buffer.append((char) c);
	    }
	    props.addElement(buffer.toString());

	    // An attribute that ends at '>' or end of input gets a null value so names and values stay
	    // paired.
	    if (c == -1 || c == '>') {
		props.addElement(null);
		break;
	    }
	    if (Character.isWhitespace((char) c)) {
		// consume
		while ((c = reader.read()) != -1 && c != '>' && c != '=' &&
		       Character.isWhitespace((char) c))
		    ;
	    }
	    // Without '=', c already holds the next attribute's first character, so the loop restarts
	    // with it, e.g. "CHECKED NAME=x" yields CHECKED with null and then NAME with "x".
	    if (c != '=') {
		props.addElement(null);
		if (c == -1 || c == '>')
		    break;
		continue; // sloppy html, parse some more
	    }

	    while ((c = reader.read()) != -1 && c != '>' &&
		   Character.isWhitespace((char) c))
		;

	    buffer.setLength(0);
	    // A double-quoted value runs to the next double quote and may hold spaces or '>'; the
	    // closing quote is consumed. Any other value runs to whitespace or '>', so a single-quoted
	    // value keeps its quotes.
	    if (c == '"') {
		while ((c = reader.read()) != -1 && c != '"')
		    buffer.append((char) c);
		if (c != -1)
		    c = reader.read(); // consume
	    } else {
		// not quoted
		buffer.append((char) c);
		while ((c = reader.read()) != -1 && c != '>' &&
		       !Character.isWhitespace((char) c))
		    buffer.append((char) c);
	    }
	    // buffer now has the value
	    props.addElement(buffer.toString());

	    while (c != -1 && c != '>' && Character.isWhitespace((char) c)) {
		c = reader.read();
	    }
	    if (c == -1 || c == '>')
		break;
	}

	return props;
    }

    /**
     * Pairs start at index 1, skipping the tag name; names are written raw, a null value writes
     * the bare name, and other values go inside double quotes with &, <, > and " turned into
     * entities.
     */
    void outputProps(JspWriter writer, Vector props) throws IOException {
	for (int i = 1; i < props.size(); i += 2) {
	    writer.print(" ");
	    writer.print((String) props.elementAt(i));

	    if ((String) props.elementAt(i+1) != null) {
		writer.print("=\"");
		// output property safely
		String val = (String) props.elementAt(i+1);
		for (int j = 0; j < val.length(); j++) {
		    char c = val.charAt(j);
		    switch (c) {
			case '"': writer.print("&quot;"); break;
			case '&': writer.print("&amp;"); break;
			case '<': writer.print("&lt;"); break;
			case '>': writer.print("&gt;"); break;
			default:
			    // Control and non-ASCII characters become numeric references, e.g. 'é' (233)
			    // becomes "&#233;".
			    if (c < ' ' || c > '~') {
				writer.print("&#");
				writer.print((int) c);
				writer.print(";");
			    } else {
				writer.print(c);
			    }
		    }
		}
		writer.print("\"");
	    }
	}
    }

    /**
     * Uses the same entity escaping as attribute values, but control and non-ASCII characters pass
     * through unchanged; used for textarea content.
     */
    private void printText(JspWriter writer, String text) throws IOException {
	for (int j = 0; j < text.length(); j++) {
	    char c = text.charAt(j);
	    switch (c) {
		case '"': writer.print("&quot;"); break;
		case '&': writer.print("&amp;"); break;
		case '<': writer.print("&lt;"); break;
		case '>': writer.print("&gt;"); break;
		default: writer.print(c);
	    }
	}
    }

    /**
     * TYPE and NAME are taken from their last occurrence. The tag is copied unchanged when either
     * is missing, when prop names a different field (prop "email" leaves NAME="phone" alone, while
     * "*" or no prop matches all), or when the bean has no getter for the name.
     */
    void processInputTag(Reader in, JspWriter out, Vector inputProps) throws IOException, JspTagException {
	String type = null;
	String sourceName = null;
	for (int i = 1; i < inputProps.size(); i += 2) {
	    String name = (String) inputProps.elementAt(i);
	    if (name.equalsIgnoreCase("TYPE"))
		type = (String) inputProps.elementAt(i+1);
	    else if (name.equalsIgnoreCase("NAME"))
		sourceName = (String) inputProps.elementAt(i+1);
	}
	if (sourceName == null ||
	    type == null ||
	    (prop != null && !prop.equals("*") &&
	     !prop.equalsIgnoreCase(sourceName))) {
	    out.print("<INPUT");
	    outputProps(out, inputProps);
	    out.print(">");
	    return;
	}

	// check if bean has a property "sourceName".
	Method getter = (Method) beanGetters.get(sourceName.toLowerCase());
	if (getter == null) {
	    // bean does not have the property, write the tag unchanged
	    out.print("<INPUT");
	    outputProps(out, inputProps);
	    out.print(">");
	    return;
	}

	// TEXT and PASSWORD get a VALUE, CHECKBOX and RADIO get CHECKED set or removed; any other
	// type, such as HIDDEN, is copied unchanged.
	if (type.equalsIgnoreCase("TEXT") || type.equalsIgnoreCase("PASSWORD")) {
	    processTextInput(in, out, sourceName, inputProps, getter);
	    return;
	}
	if (type.equalsIgnoreCase("CHECKBOX")) {
	    processCheckboxInput(in, out, sourceName, inputProps, getter);
	    return;
	}
	if (type.equalsIgnoreCase("RADIO")) {
	    processRadioInput(in, out, sourceName, inputProps, getter);
	    return;
	}
	// don't know what to do, just write it out
	out.print("<INPUT");
	outputProps(out, inputProps);
	out.print(">");
    }

    /**
     * Any failure while invoking the getter is reported as a JspTagException carrying the getter
     * name and exception text.
     */
    Object getParamValue(Method getter) throws JspTagException {
	try {
	    return(getter.invoke(beanObj, getterArgs));
	} catch (Exception e) {
	    throw new JspTagException("Error invoking " + getter.getName() + ": " + e.toString());
	}
    }

    /**
     * The first VALUE attribute is replaced, or a VALUE pair is appended; a getter returning 42
     * gives VALUE="42" and a null result gives VALUE="".
     */
    void processTextInput(Reader in, JspWriter out, String name, Vector props, Method getter) throws IOException,  JspTagException {
	Object val = getParamValue(getter);
	String sval = getStringValue(val);

	// replace existing value or add new one
	int propIndex = -1;
	for (int i = 1; i < props.size(); i += 2) {
	    String k = (String) props.elementAt(i);
	    if (k.equalsIgnoreCase("VALUE")) {
		propIndex = i + 1;
		break;
	    }
	}
	if (propIndex == -1) {
	    props.addElement("VALUE");
	    props.addElement(null);
	    propIndex = props.size() - 1;
	}

	props.setElementAt(sval, propIndex);
	out.print("<INPUT");
	outputProps(out, props);
	out.print(">");
    }

    /**
     * null is false, Boolean is used as is, a String is true only for true/on/yes/1 in any case,
     * and an Integer is true when nonzero; any other type, Long included, raises JspTagException.
     */
    boolean getBooleanValue(Object val) throws JspTagException {
	// try to understand val
	if (val == null)
	    return false;
	if (val instanceof Boolean)
	    return((Boolean) val).booleanValue();
	if (val instanceof String) {
	    String str = (String) val;
	    return( (str.equalsIgnoreCase("true") ||
		     str.equalsIgnoreCase("on") ||
		     str.equalsIgnoreCase("yes") ||
		     str.equalsIgnoreCase("1")) );
	}
	if (val instanceof Integer)
	    return(((Integer) val).intValue() != 0);
	throw new JspTagException("Cannot convert value \"" + val + "\" into a checked/not-checked value");
    }

    /**
     * Integer, Long and Short are compared with emptyIntValue, so emptyInt "-1" turns a Long of -1
     * into ""; Booleans become "on" or "off", Dates are formatted with getDateFormatInstance, and
     * anything else uses String.valueOf.
     */
    String getStringValue(Object val) {
	if (val == null)
	    return "";
	if (val instanceof Integer) {
	    return(emptyIntValue != null && emptyIntValue.equals(val)?
		   "" : String.valueOf(val));
	}
	if (val instanceof Long) {
	    return(emptyIntValue != null && emptyIntValue.longValue() == ((Long) val).longValue()?
		   "" : String.valueOf(val));
	}
	if (val instanceof Short) {
	    try {
		return(emptyIntValue != null && emptyIntValue.shortValue() == ((Short) val).shortValue()?
		       "" : String.valueOf(val));
	    } catch (Exception e) {
		return(String.valueOf(val));
	    }
	}
	if (val instanceof Boolean) {
	    return((((Boolean) val).booleanValue())? "on" : "off");
	}
	if (val instanceof String) {
	    return((String) val);
	}
	if (val instanceof Date) {
	    return getDateFormatInstance().format((Date) val);
	}
	return(String.valueOf(val));
    }

    /**
     * Only the first CHECKED attribute is examined: a false value removes that pair, and a true
     * value with none present appends CHECKED with a null value, so it is written as a bare
     * attribute.
     */
    void processCheckboxInput(Reader in, JspWriter out, String name, Vector props, Method getter) throws IOException, JspTagException {
	Object val = getParamValue(getter);
	boolean valbool = getBooleanValue(val);

	boolean propWasChecked = false;
	// go through props, remove checked if val == FALSE.
	// if val == true and no checked prop existed, add checked
	for (int i = 1; i < props.size(); i += 2) {
	    String k = (String) props.elementAt(i);
	    if (k.equalsIgnoreCase("CHECKED")) {
		propWasChecked = true;
		if (!valbool) {
		    // remove
		    props.removeElementAt(i+1);
		    props.removeElementAt(i);
		}
		break;
	    }
	}

	if (valbool && !propWasChecked) {
	    // add
	    props.addElement("CHECKED");
	    props.addElement(null);
	}

	out.print("<INPUT");
	outputProps(out, props);
	out.print(">");
    }

    /**
     * The button is checked when the bean's string value equals the tag's VALUE ignoring case,
     * e.g. a getter returning "red" checks VALUE="Red"; the last VALUE and CHECKED attributes are
     * the ones used, and a button without VALUE is written unchanged.
     */
    void processRadioInput(Reader in, JspWriter out, String name, Vector props, Method getter) throws IOException, JspTagException {
	Object val = getParamValue(getter);
	// string value of the property
	String sval = getStringValue(val);
	if (sval == null) {
	    out.print("<INPUT");
	    outputProps(out, props);
	    out.print(">");
	    return;
	}
	int checkedPos = -1;
	String tagValue = null;
	for (int i = 1; i < props.size(); i += 2) {
	    String k = (String) props.elementAt(i);
	    if (k.equalsIgnoreCase("CHECKED"))
		checkedPos = i;
	    else if (k.equalsIgnoreCase("VALUE"))
		tagValue = (String) props.elementAt(i+1);
	}

	if (tagValue != null) {
	    if (sval.equalsIgnoreCase(tagValue)) {
		// add checked if it isn't already there
		if (checkedPos == -1) {
		    props.addElement("CHECKED");
		    props.addElement(null);
		}
	    } else {
		// if checked is in there, shouldn't be.
		if (checkedPos != -1) {
		    props.removeElementAt(checkedPos + 1);
		    props.removeElementAt(checkedPos);
		}
	    }
	}

	out.print("<INPUT");
	outputProps(out, props);
	out.print(">");
    }

    /**
     * The first NAME attribute selects the getter and the opening tag is written as is. With a
     * getter, everything up to the matching closing textarea tag is read and discarded and
     * replaced by the escaped bean value; without one, the original content keeps flowing through
     * expandParams.
     */
    void processTextareaTag(Reader in, JspWriter out, Vector textareaProps) throws IOException, JspTagException {
	Object val = null;
	Method getter = null;

	for (int i = 1; i < textareaProps.size(); i += 2) {
	    String name = (String) textareaProps.elementAt(i);

	    if (name.equalsIgnoreCase("NAME")) {
		String sourceName = (String) textareaProps.elementAt(i+1);
		getter = (Method) beanGetters.get(sourceName.toLowerCase());
		break;
	    }
	}

	out.print("<TEXTAREA");
	outputProps(out, textareaProps);
	out.print(">");
	if (getter != null) {
	    StringBuffer buffer = new StringBuffer();
	    int c;
	    String outStr = getStringValue(getParamValue(getter));
	    Vector endTag = null;

	    while ((c = in.read()) != -1) {
		if (c == '<' && in.read() == '/') {
		    // find closing tag
		    buffer.setLength(0);
		    buffer.append("</");
		    c = in.read();
		    if ((endTag = processTag(c, buffer, in, out, textAreaTag)) != null)
			break;
		}
		// don't output
	    }
	    // write stringValue and close tag
	    printText(out, outStr);
	    out.print("</TEXTAREA");
	    outputProps(out, endTag);
	    out.print(">");
	    return;
	}
    }

    /**
     * The opening tag is written first; with no getter for NAME, the options pass through
     * expandParams unchanged. Otherwise each OPTION goes to processOptionTag and other content is
     * copied until the closing select tag, whose attributes are written back.
     */
    void processSelectTag(Reader in, JspWriter out, Vector selectProps) throws IOException, JspTagException {
	Object val = null;
	Method getter = null;
	boolean multiple = false;

	for (int i = 1; i < selectProps.size(); i += 2) {
	    String name = (String) selectProps.elementAt(i);
	    
	    if (name.equalsIgnoreCase("NAME")) {
		String sourceName = (String) selectProps.elementAt(i+1);
		getter = (Method) beanGetters.get(sourceName.toLowerCase());
	    } else if (name.equalsIgnoreCase("MULTIPLE"))
		multiple = true;
	}

	out.print("<SELECT");
	outputProps(out, selectProps);
	out.print(">");
	if (getter == null)
	    return;

	val = getParamValue(getter);

	StringBuffer buffer = new StringBuffer();
	Vector endTag = null;

	int c = in.read();
	while (c != -1) {
	    if (c == '<') {
		buffer.setLength(0);
		buffer.append('<');
		c = in.read();
		if (c == '/') {
		    buffer.append('/');
		    c = in.read();
		    endTag = processTag (c, buffer, in, out, selectTag);
		    if (endTag != null)
			break;
		    else // use tag, no close select tag!!
			out.write(buffer.toString());
		} else if ((endTag = processTag(c, buffer, in, out, optionTag)) != null) {
		    // process option; it returns the next character to handle
		    c = processOptionTag(in, out, endTag, val, multiple);
		    continue;
		} else {
		    out.write(buffer.toString());
		}
	    } else {
		// probably junk between select and option tag
		out.write((char) c);
	    }
	    c = in.read();
	}

	out.print("</SELECT");
	outputProps(out, endTag);
	out.print(">");
    }

    static Class objectClass;
    static Class stringClass;

    /**
     * Returns false for a null or empty option value or a null bean value. A String[] bean value
     * matches when any element equals the trimmed option value ignoring case, e.g. {"a", "b"}
     * selects options "A" and "b"; other values are compared with getStringValue.
     */
    boolean matchOptionValue(String v1, Object val, boolean multiple) {
	if (v1 == null || v1.equals("") || val == null) {
	    return(false);
	}

	v1 = v1.trim();
	// if it is a multiple select, can be string[]
	if (val.getClass().isArray() &&
	    val.getClass().getComponentType().equals( (stringClass != null)? stringClass : (stringClass = classForName("java.lang.String")) ) ) {
	    String[] vals = (String[]) val;
	    for (int i = 0; i < vals.length; i++) {
		if (vals[i].equalsIgnoreCase(v1))
		    return(true);
	    }
	    return(false);
	}

	// single select
	return(v1.equalsIgnoreCase(getStringValue(val)));
    }

    /**
     * Without a VALUE attribute, the option's text up to the next '<' serves as its value and is
     * printed again after the tag. The returned character is that '<' or, when VALUE is present,
     * the first character after the tag.
     */
    int processOptionTag(Reader in, JspWriter out, Vector props, Object val, boolean multiple) throws IOException, JspTagException {
	String optionValue = null;
	int selectedPos = -1;

	for (int i = 1; i < props.size(); i += 2) {
	    String k = (String) props.elementAt(i);
	    if (k.equalsIgnoreCase("VALUE")) {
		optionValue = (String) props.elementAt(i+1);
	    } else if (k.equalsIgnoreCase("SELECTED")) {
		selectedPos = i;
	    }
	}

	// consume option text
	StringBuffer buffer = null;
	String optionText = null;
	int c;
	if (optionValue == null) {
	    buffer = new StringBuffer();
	    for (c = in.read(); c != -1 && c != '<'; c = in.read()) {
		buffer.append((char) c);
	    }
	    optionText = buffer.toString();
	    optionValue = optionText;
	} else {
	    c = in.read();
	}

	if (matchOptionValue(optionValue, val, multiple)) {
	    if (selectedPos == -1) {
		// add selected prop
		props.addElement("SELECTED");
		props.addElement(null);
	    }
	} else {
	    // remove selected
	    if (selectedPos != -1) {
		props.removeElementAt(selectedPos + 1);
		props.removeElementAt(selectedPos);
	    }
	}

	out.print("<OPTION");
	outputProps(out, props);
	out.print(">");
	if (optionText != null)
	    out.print(optionText);

	return(c);
    }

    /**
     * Text is copied one character at a time. Closing tags have "</" written here and their name
     * flows through as text; tags outside inputTags are echoed from the buffer processTag filled.
     */
    void expandParams(JspWriter out, Reader in) throws IOException, JspTagException {
	StringBuffer buffer = new StringBuffer();
	for (int c = in.read(); c != -1; ) {
	    if (c == '<') {
		buffer.setLength(0);
		buffer.append('<');
		c = in.read();
		if (c == '/') {
		    out.write("</");
		    // end tag, don't care which
		    c = in.read();
		    continue;
		}
		Vector inputProps = processTag(c, buffer, in, out, inputTags);
		if (inputProps == null) {
		    // don't do anything
		    out.write(buffer.toString());
		    c = in.read();
		    continue;
		}
		// process input tag
		String tag = (String) inputProps.elementAt(0);
		if (tag.equalsIgnoreCase("INPUT")) {
		    processInputTag(in, out, inputProps);
		} else if (tag.equalsIgnoreCase("TEXTAREA")) {
		    processTextareaTag(in, out, inputProps);
		} else if (tag.equalsIgnoreCase("SELECT")) {
		    processSelectTag(in, out, inputProps);
		}
		// After a handler the reader stands past the handled tag's '>', so this read starts on the
		// following content.
		c = in.read();
		continue;
	    }
	    out.write((char) c);
	    c = in.read();
	}
    }

    /**
     * The rewritten body goes to the enclosing writer, clearBody drops the buffered original, and
     * SKIP_BODY stops a second evaluation of the body.
     */
    public int doAfterBody() throws JspTagException {
	BodyContent body = getBodyContent();

	try {
	    expandParams(body.getEnclosingWriter(), body.getReader());
	    body.clearBody();
	} catch (IOException e) {
	    e.printStackTrace();
	    throw new JspTagException("Error writing expanded HTML: " + e.toString());
	}

	return SKIP_BODY;
    }

    public int doEndTag() throws JspTagException
    {
        return EVAL_PAGE;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError; used to resolve Object and String
     * lazily for the static class fields.
     */
    static Class classForName(String s) {
        try {
            return(Class.forName(s));
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
