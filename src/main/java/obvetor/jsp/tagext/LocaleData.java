package obvetor.jsp.tagext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

class LocaleData {
    File propFile;
    long timestamp;
    HashMap map = null;

    void refresh() {
	// don't refresh if file doesn't exist.
	if (propFile == null || timestamp == 0L) {
	    return;
	}
	// don't need to synchronize if the file is unchanged
	if (propFile.lastModified() == timestamp)
	    return;

	synchronized(this) {
	    if (propFile.lastModified() != timestamp) {
		try {
		    readFile(new FileInputStream(propFile));
		} catch (IOException e) {
		    // nothing to do here, file probably don't exist
		}
		// The timestamp advances even when reading fails, so a bad file is not retried until it
		// changes again. A missing file keeps the old timestamp so it is read once it returns.
		long modified = propFile.lastModified();
		if (modified != 0L)
		    timestamp = modified;
	    }
	}
    }

    /**
     * Each line holds name=value. Names are trimmed and lowercased, and values are kept as
     * written. A line starting with '-' continues the previous value, e.g. "a=x" then "-y" gives
     * "x\r\ny". Later duplicate names win.
     */
    void readFile(InputStream in) throws IOException {
	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	HashMap h = new HashMap();
	try {

	String name = null;
	String val = null;
	int pos;
	String str;

	while ((str = reader.readLine()) != null) {
	    if (str.equals(""))
		continue;
	    char c = str.charAt(0);
	    if (c == ';' || c == '#') // comment
		continue;
	    if (c == '-' && name != null && !name.equals("") && val != null) {
		val += "\r\n" + str.substring(1);
		continue;
	    }
	    if ((pos = str.indexOf('=')) == -1)
		continue;
	    if (name != null && !name.equals("") && val != null)
		h.put(name, val);
	    name = str.substring(0, pos).trim().toLowerCase();
	    val = str.substring(pos+1);
	}

	// The last pair is stored here, since no later line flushes it.
	if (name != null && !name.equals("") && val != null)
	    h.put(name, val);

	} finally {
	    reader.close();
	}
	// replace the old map with the newly read one
	map = h;
    }
}
