package obvetor.server.utils;

import obvetor.jsp.JspDebugData;
import obvetor.server.conn.ServerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
This class handles access to parameters stored in a configuration file.
It allows values to be stored as either strings or string arrays, as
the configuration requires multiple values for the same key in some cases.
*/
public class Parameters extends ClassLoader {

    /**
    Flag raised if valid config file not found.
    */
    boolean noconfig = false;

    /**
    List of parameter key/value pairs
    */
    ValueList props = new ValueList();

    /**
    Lock object (currently unused)
    */
    static Object lock = new Object();

    /**
    The first instance of this object that was created.
    */
    static Parameters instance = null;

    /**
    The filename used to read parameters
    */
    String filename = null;

    /**
    Parameters cache (currently unused)
    */
    static Hashtable cache = new Hashtable();

    /**
    Cached class object for java.lang.String
    */
    static Class stringClass;

    /**
     * Construct a Parameters instance; the first instance also
     * initializes the database gateway.
     */
    public Parameters () {
		// Only the first instance registers itself and runs init(). Later instances return here
		// with an empty props list and noconfig false, and nothing is read until initialize() is
		// called on them.
		if (instance != null)
		    return;
		instance = this;
		init();
    }
                
    /**
    Initialize the configuration file.
    The file is read using the first parameter found:
    <ol>
    <li>
    The first parameter, passed in as a configuration file.
    <li>
    The file named by the system property whose name is passed in
    <li>
    The first readable configuration filename passed in as a parameter
    </ol>
    If none of the configuration files are found, an internal flag is set 
    and no parameters can be used.
    @param defFileName    configuration file passed on command line
    @param envName        system property to use
    @param configFileNames filenames to use if everything else fails.
    */
    public void initialize(String defFileName, String envName, String[] configFileNames) {
	
		// If the default config file is specified use it
		if (defFileName != null) {
		    // A file that opens stops the search even if it holds no usable entries. Only a file
		    // that cannot be opened falls through to the property and then the list.
		    if (readFile(defFileName))
			return;
		}
	
		// If a key name is specified, get the value and use that filename
		if (envName != null) {
		    // The property holds a file name. A null or empty value skips straight to the list.
		    String fileName = System.getProperty(envName);
		    if (fileName != null)
			if (!fileName.equals(""))
			    if (readFile(fileName))
			        return;
		}
	
		// Try a list of standard places if configFileNames is not null
		noconfig = true;
		// With no list, noconfig stays true. Entries are tried in order and the first readable one
		// wins.
		if (configFileNames != null) {
		    for (int i = 0; i < configFileNames.length; i++) {
			if (readFile(configFileNames[i])) {
			    noconfig = false;
			    return;
			}
		    }
		}
    }

    /**
    Return the properties list from the parameters list.
    This is a link to the actual data, the list should not be modified.
    To revert to the data of the file call {@link #reRead()}.
    @return The raw value list.
    */
    public ValueList getProps() {
		// This is the live list, so any change made by the caller is seen by every later lookup.
		return props;
    }

    /**
    Re-read the parameters file using the same filename as
    the last successful read.
    It is the caller's responsibility to ensure that
    the parameters set to be read contain only valid data.
    */
    public void reRead() {
		// Values are appended by add(), so without the clear every key would gain a duplicate
		// value on each re-read. If the file can no longer be opened, the list is left empty. A
		// successful read must have set filename first.
		props.clear();
		readFile(filename);
    }

    /**
    Construct a fake parameters set for jsp debugging
    */
    boolean buildJspDebugData(JspDebugData data) {
		// Entries go in through add(), so repeated keys collect into arrays. For example, with
		// jspRoot different from appRoot and two additional apps, application.name becomes {app1,
		// app2, app3}.
		File jspRoot = new File(data.jspRoot);
		File appRoot = new File(data.appRoot);
	
		String tmpdir = System.getProperty("java.io.tmpdir");
		props.add("server.port", String.valueOf(data.portNumber));
		props.add("tempDir",tmpdir);
		props.add("application.default.dir", jspRoot.getAbsolutePath());
		props.add("application.default.jspDir", data.jspTempFolder);
		int count = 1;
	
		// File.equals compares the path strings, not the resolved files, so "web" and "./web"
		// count as different.
		if (!jspRoot.equals(appRoot)) {
		    String name = "app1";
		    count++;
		    props.add("application.name", name);
		    props.add("application."+name+".dir", appRoot.getAbsolutePath());
		    props.add("application."+name+".url", data.appRootURL);
		    props.add("application."+name+".jspDir", tmpdir);
		}
	
		if (data.additionalApps != null) {
		    String dir,url,name;
		    // additionalApps holds directory/URL pairs in alternate elements: even index is the
		    // dir, the next one is the url.
		    for (int i = 0; i < data.additionalApps.size(); i += 2) {
			name = "app" + count;
			count++;
			props.add("application.name", name);
			dir = (String) data.additionalApps.elementAt(i);
			url = (String) data.additionalApps.elementAt(i+1);
			props.add("application."+name+".dir", dir);
			props.add("application."+name+".url", url);
			props.add("application."+name+".jspDir", data.jspTempFolder);
		    }
		}
		// Always reports success. filename is not set on this path, so getFileName() still returns
		// the previous value.
		return true;
    }

    /**
    Read from a configuration file.  This expects "key: value" entries.
    Lines starting with # or ; are considered comments. Lines that fail
    to parse will be ignored.
    @param fileName the filename to read
    @return true if the file could be read
    */
    boolean readFile(String fileName) {
		// obvetor - special check here for JspDebug
		if (fileName.equals("JspDebug::paramFile"))
		    if (ServerThread.jspDebugData != null)
		        return buildJspDebugData(ServerThread.jspDebugData);
	
		String line;
		int pos;
	
		try {
		    // The name JspDebug::paramFile takes the debug path only when debug data is present.
		    // Otherwise it is opened like any other file name.
		    BufferedReader in = new BufferedReader(new FileReader(fileName));
	
		    while ((line = in.readLine()) != null) {
                            // Check for comment or blank line
	    		line = line.trim();
	    		if (line.equals(""))
	    		    continue;
	    		// The line is non-empty after the trim, so charAt(0) is in range.
	    		char ch = line.charAt(0);
	    		if (ch == '#' || ch == ';')
	    		    continue;
	
                            // Separate at the colon
	    		if ((pos = line.indexOf(':')) == -1)
	    		    continue;
	
                            // Enter in the value list
	    		try {
	    		    props.add(line.substring(0,pos).trim(),
	    		              line.substring(pos+1).trim());
	    		} catch(StringIndexOutOfBoundsException e) { }
		    }
		    in.close();
		    // Set only after the whole file has been read.
		    filename = fileName;
	
		} catch(IOException e) {
		    // Entries added before the failure stay in props, and the next candidate's entries are
		    // added on top of them.
		    return false;
		}
		return true;
    }

    /**
    Return an individual value from the parameters file.
    Returns a string singleton or the first string in the
    array if multiple values exist.
    @param key the keyname used in the configuration file.
    @return one value for the parameter passed
    */
    public String getParameter(String key) {
		// Keys match ignoring case. Returns null when the key is absent.
		return props.get(key);
    }

    /**
    Return an individual value from the parameters file.
    Returns a string singleton or the first string in the
    array if multiple values exist.  For multiple values
    use {@link #lookupAll} or {@link #getParameters}.
    @param key the keyname used in the configuration file.
    @return one value for the parameter passed
    */
    public String lookup(String key) {
		return getParameter(key);
    }

    /**
    Return an individual value from the parameters file, and
    substitute a default string if no value is available.
    @param key the keyname used in the configuration file.
    @param value the value to be used as a default
    @return one value for the parameter passed
    */
    public String lookupString(String key, String value) {
		String s = lookup(key);
		if (s == null)
		    return value;
		// An empty stored value is returned as is, not replaced by the default.
		return s;
    }

    /**
    Return the value or values from the parameters file.
    Returns a string singleton or the entire array if 
    multiple values exist.
    @param key the keyname used in the configuration file.
    @return all values for the parameter passed
    */
    public String[] getParameters(String key) {
		return props.getAll(key);
    }

    /**
    Return the value or values from the parameters file.
    Returns a string singleton or the entire array if 
    multiple values exist.
    @param key the keyname used in the configuration file.
    @return all values for the parameter passed
    */
    public String[] lookupAll(String key) {
		return getParameters(key);
    }

    /**
    Call {@link #lookup} to get the string value, then parse
    it to return a number.  On error return the default.
    @param key the keyname used in the configuration file.
    @param n the default value
    @return an integer value
    */
    public int lookupInt(String key, int n) {
        	String value = lookup(key);
		// An empty value counts as missing.
		if (value == null || value.equals(""))
		    return n;
    		try {
    		    // Non-numeric or out-of-range text such as "12abc" or "3000000000" falls back to
    		    // n.
    		    return Integer.parseInt(value);
    		} catch (Exception e) {}
		return n;
		        
    }

    /**
    Call {@link #lookup} to get the string value, then parse
    it to return a number.  On error return -1.
    @param key the keyname used in the configuration file.
    @return an integer value
    */
    public int lookupInt(String key) {
        	// A stored value of -1 cannot be told apart from a missing or invalid one.
        	return lookupInt (key, -1);
    }

    /**
    Test a string for a value which might usually be set or
    cleared, such as "1", "on", "yes" or "true".
    @param value the value to test
    @return true if the value appears to be true
    */
    static boolean trueValue(String value) {
		// value must not be null. Case is ignored, so "YES" and "On" both count as true.
		String v = value.toLowerCase();
		if (v.equals("true"))
		    return true;
		if (v.equals("yes"))
		    return true;
		if (v.equals("on"))
		    return true;
		if (v.equals("1"))
		    return true;
		return false;
    }


    /**
    Test a string for a value which might usually be set or
    cleared, such as "0", "off", "no" or "false".
    @param value the value to test
    @return true if the value appears to be false
    */
    static boolean falseValue(String value) {
		String v = value.toLowerCase();
		if (v.equals("false"))
		    return true;
		if (v.equals("no"))
		    return true;
		if (v.equals("off"))
		    return true;
		if (v.equals("0"))
		    return true;
		return false;
    }

    /**
    Return a boolean result based on the strings above.
    @return a boolean parameter setting
    */
    public static boolean parseBoolean(String value) {
		
		// Anything outside the true words gives false, unknown text included.
		if (trueValue(value))
		    return true;
	
		return false;
    }

    /**
    Call {@link #lookup} to get the string value, then check
    it for true or false.  If it is missing or neither, return the default.
    @param key the keyname used in the configuration file.
    @param dval the return value if the keyname cannot be found
    @return a boolean parameter setting
    */
    public boolean lookupBoolean(String key, boolean dval) {
        	String v = lookup(key);
		if (v == null || v.equals(""))
		    return dval;
	
		// Text that is neither a true word nor a false word, such as "maybe", gives dval.
		if (trueValue(v))
		    return true;
		if (falseValue(v))
		    return false;
	
		return dval;
    }

    /**
    Call {@link #lookup} to get the string value, then check
    it for true or false.  If it is missing or neither, return false.
    @param key the keyname used in the configuration file.
    @return a boolean parameter setting
    */
    public boolean lookupBoolean(String key) {
        	return lookupBoolean(key, false);
    }

    /**
    Return true if the second parameter matches the first, treating
    a * at the beginning or end as a wildcard.  Case is ignored
    only for patterns without a wildcard.
    @param string the string to test
    @param pattern the matching pattern.
    @return true if there is a match
    */
    boolean patternMatch(String string, String pattern) {
		// Handled first because for "*" alone the both-ends branch below would call substring(1,
		// 0). The pattern must not be empty.
		if (pattern.equals("*"))
		    return true;
	
		if (pattern.charAt(0) == '*') {
		    if (pattern.endsWith("*"))
		        return (string.indexOf(pattern.substring(1,pattern.length()-1)) != -1) ? true : false;
	
		    return (string.endsWith(pattern.substring(1))) ? true : false;
		}
	
		if (pattern.endsWith("*"))
		    return (string.startsWith(pattern.substring(0,pattern.length()-1))) ? true : false;
	
		return (string.equalsIgnoreCase(pattern)) ? true : false;
    }

    /**
    Initialize the database gateway through ServerBase, falling back
    to a DefaultConnect holding the error if that fails.
    */
    void init() {
// When defaultLoad is false, Callbacks.jConnect is left unchanged.
if (DefaultConnect.defaultLoad == false)
    return;

		try {
		    Class klass = Class.forName("obvetor.server.common.ServerBase");
		
		    Method initialize = klass.getMethod("initialize",
		    (stringClass==null?stringClass=classOf("java.lang.String"):stringClass), boolean.class);
		    Object gateway = initialize.invoke(klass, null, Boolean.FALSE);
		    Callbacks.jConnect = (JniConnect)gateway;
		} catch (Exception e) {
		    // Any failure here leaves a DefaultConnect holding the exception, including a missing
		    // class or a result that is not a JniConnect. For an InvocationTargetException, the
		    // stack trace of the underlying cause is printed.
		    if (e instanceof InvocationTargetException)
		    ((InvocationTargetException) e).getTargetException().printStackTrace();
		    Callbacks.jConnect = new DefaultConnect(e);
		}
    }

    /**
    Checks a single configuration key for {@link #validate}.
    <p>The first entry of the key definitions lists patterns for simple keys.
    Each further entry starts with a prefix.  Keys of the form
    prefix.name hold names which may not contain dots, colons, spaces or tabs.
    Keys of the form prefix.name.type must use a name registered with
    prefix.name and a type matching one of the remaining patterns of the entry.
    Patterns may begin or end with * as a wildcard.
    @param i     index into the internal data of the key being checked
    @param tmp   temporary buffer used during processing
    @param key   config key being checked
    @param keys  config key definitions 
    @param out  where to write log messages
    @return  true if the key seems to be in a valid format.
    */
    boolean validateKey(int i, String[] tmp, String key, String[][] keys, PrintStream out) {

    // Check for matching in first entry (typically simple keys)
    for (int j = 0; j < keys[0].length; j++) {
        // A key matching any simple pattern is accepted without looking at its value.
        if (patternMatch(key, keys[0][j]))
		return true;
    }
	
    // Find a matching second chunk of key and check for valid value
    int length = key.length();
    String originalKey = key;
    for (int j = 1; j < keys.length; j++) {
    	String param = keys[j][0];
        int len = param.length();
        // The prefix must be followed by a dot and at least one more character, and it matches
        // ignoring case. With prefix "application", "application.app1.dir" qualifies and
        // "applicationx.dir" does not.
        if ((length > len+1) && (key.charAt(len) == '.' & key.substring(0, len).equalsIgnoreCase(param))) {
            // The first matching prefix decides the result. Later entries of keys are not tried.
            key = key.substring(len+1);
            if (key.length() == 4 && key.equalsIgnoreCase("name")) {
                // i must be this key's position in props. The value is read by index, not by name.
                String[] v = props.getValue(i, tmp);
                if (v != null) {
                    for (int k = 0; k < v.length; k++) {
                        if (v[k].indexOf('.') >= 0 || v[k].indexOf(' ') >= 0 
                            || v[k].indexOf('\t') >= 0 || v[k].indexOf(':') >= 0) {
                        	out.println(filename+": Invalid value for "
                                    +originalKey+", \""+v[k]+"\" cannot have dot, colon or space characters");
                    	    return false;
                        }
                    }
                }
                return true;
            } else {
               
                int pos = key.indexOf('.');
                // The remainder needs a dot that is not its last character. "app1.dir" gives app1
                // and dir, "app1.x.y" gives app1 and x.y, and "app1" or "app1." are rejected.
                if (pos == -1 || pos >= key.length()-1) {
                    out.println(filename+": Invalid key syntax \""+originalKey+"\"");
                    return false;
                }
                String arg1 = key.substring(0, pos);
                String arg2 = key.substring(pos+1);
                
                // Check that arg1 is registered
                boolean match = false;
                // Checked against the whole loaded list, so a .name line may appear after the keys
                // that use it.
                int n = props.getIndex(param+".name");
                if (n >= 0) {
                    if (!props.singleValue(n)) {
				        String [] s = props.getMultiValue(n);
				        for (int k = 0; k < s.length; k++) {
				            if (arg1.equalsIgnoreCase(s[k])) {
				                match = true;
				                break;
				            }
				        }
				    } else {
				        if (arg1.equalsIgnoreCase(props.getSingleValue(n)))
				            match = true;
				    }
                }
                
                if (!match) {
                    out.println(filename+": Name \""+arg1+"\" not registered using .name, in \""+originalKey+"\"");
                    return false;
                }
                match = false;
                // Index 0 of the entry is the prefix; the type patterns start at 1.
                for (int k = 1; k < keys[j].length; k++) {
                    if (patternMatch(arg2, keys[j][k])) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    out.println(filename+": Type \""+arg2+"\" is not valid for \""+param+"\" in \""+originalKey+"\"");
                    return false;
                }
                return true;
            }
        }
    }
	
    out.println(filename+": Unknown key \""+key+"\"");
    return false;
    }

    /**
    Return the filename from which data was read.
    @return The filename of the last successful read.
    */
    public String getFileName() {
		return filename;
    }

    /**
    Return an individual value or string array from the parameters file.
    A single value is stored in the first element of the buffer passed
    and the buffer is returned; multiple values are returned as stored.
    @param key the keyname used in the configuration file.
    @param tmp temp buffer used internally
    @return returns a string array, or null if the key is unknown
    */
    public String[] lookup(String key, String[] tmp) {
	
		// tmp needs at least one element. A single value overwrites tmp[0] and returns tmp itself,
		// so reusing the buffer changes earlier results. Multiple values return the stored array.
		int n = props.getIndex(key);
		if (n < 0)
		    return null;
	
		if (props.singleValue(n)) {
		    tmp[0] = props.getSingleValue(n);
		    return tmp;
		}
		return props.getMultiValue(n);
    }
                
    /**
    Validates an integer value for other classes wanting to be simple
    @param err      where to display error messages
    @param key      the key to find
    @return false if the value is invalid.
    */
    public boolean validateInt(PrintStream err, String key) {
		// A missing or empty value counts as valid, matching lookupInt, which returns its default
		// for those.
		String s = lookup(key);		
		if (s != null && !s.equals("")) {
		    try {
		        Integer.parseInt(s);
		    } catch (Exception e) {
		        err.println("Configuration Error: "+key+" must be a valid integer, is "+s);
		        return false;
		    }
		}
		return true;
    }

    /**
    Called by external classes to check a boolean value to see if either
    a null value was used or other validity checks.
    @param key      the key to find
    @param err      where to display error messages
    @return false if the value is invalid.
    */
    public boolean validateBoolean(PrintStream err, String key) {
		String s = lookup(key);	
		if (s != null && !s.equals("")) {
		    if (!trueValue(s) && !falseValue(s)) {
		        err.println("Configuration Error: "+key+" must be true/false, is "+s);
		        return false;
		    }
		}
			
		return true;
    }

    /**
    Validate all keys stored and set a flag but do not exit.
    @param keys      the keys to validate
    @param err      where to display error messages
    @return false if any key is invalid.
    */
    public boolean validate(String[][] keys, PrintStream err) {
		// The raw key buffer is longer than size, so the loop is bounded by getSize(). props must
		// not change while validating, because validateKey reads values by index.
		String[] k = props.getKeyList();			
		String[] tmp = new String[1];
		boolean valid = true;
			
		for (int i = 0; i < props.getSize(); i++) {
		    if (!validateKey(i, tmp, k[i], keys, err))
		         valid = false;
		}
		return valid;
    } 

    /**
    Check whether no configuration file could be read during initialization.
    @return true if no configuration file was found.
    */
    public boolean noConfigFile() {
       return noconfig;
    }

    /**
    Run through the list of startup classes and either asynchronously
    or synchronously run anything found.  If there is a problem,
    display a message with the exception and exit.
    */
    public void processStartups() {

		// All asynchronous classes are started before any synchronous one runs, so those threads
		// may still be running during the synchronous ones. Each class needs a public no-argument
		// constructor and must implement Runnable. Any failure closes the logger and exits with
		// status 0.
		String[] tmp1 = lookupAll("startup.asynchronous");
		String[] tmp2 = lookupAll("startup.synchronous");
	
		if (tmp1 != null) {
		    for (int i = 0; i < tmp1.length; i++) {
		        String tmp = tmp1[i];
	
		        System.out.println("Processing asynchronous startup class "+tmp);
		        try {
	                Class klass = Class.forName(tmp);
			        Runnable r = (Runnable) klass.newInstance();
			        Thread t = new Thread(r);
			        // Exceptions thrown later inside the started thread are not caught here.
			        t.start();
			
			    } catch (Exception e) {
			        System.out.println("Error during startup: "+e.toString());
			        Logger.closeLogger();
			        System.exit(0);
			    }
		    }
		}
	
		if (tmp2 != null) {
		    for (int i = 0; i < tmp2.length; i++) {
		        String tmp = tmp2[i];
	
		        System.out.println("Processing synchronous startup class "+tmp);
		        try {
	                Class klass = Class.forName(tmp);
	                ((Runnable) klass.newInstance()).run();
			    } catch (Exception e) {
			        System.out.println("Error during startup: "+e.toString());
			        Logger.closeLogger();
			        System.exit(0);
			    }
		    }
		}
    }

    /**
    Test a key with both single and array lookups and print to stdout.
    @param key The key to print
    */
    void testit(String key) {
		String t = lookup(key);
		System.out.println(key+": "+t);
	
		String[] s = lookupAll(key);
		if (s == null)
		    return;
	
		for (int i = 0; i < s.length; i++)
		    System.out.println("  "+(i+1)+": "+s[i]);
    }

    /**
    Sample implementation to test configuration entries.
    */
    public static void main(String args[]) {
	
		Parameters p = new Parameters();
		p.initialize("config.txt", "config.file", null);
	
		p.testit("abc");
		p.testit("x.y.z");
		p.testit("foo");
    }

    /* helper to standarize Class&ClassNotFoundException handling */
    static Class classOf(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
        		// ClassNotFoundException becomes an unchecked NoClassDefFoundError that keeps only
        		// the message.
        		throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
