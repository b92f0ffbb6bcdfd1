/*
 * Picks translation data for a page from the request's Accept-Language header and exposes it
 * through map, which nested Translate tags call with their reference names. Data for each file and
 * locale is loaded by readFile and cached in a Hashtable kept as a servlet context attribute, so
 * requests and tag instances share it. A language matching the server's default language loads
 * nothing, leaving map to return null.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class TranslationFile extends TagSupport {
    /**
     * Records the JVM default language once for all instances; the second null check inside the
     * lock keeps concurrent constructors from racing.
     */
    public TranslationFile() {
	if (localLocale == null) {
	    synchronized (getClass()) {
		if (localLocale == null) {
		    String language = Locale.getDefault().getLanguage();
		    localLocale = language;
		}
	    }
	}
    }

    String file = null;
    LocaleData xlatData = null;

    static Object readLock = new Object();

    static LocaleData getLocaleData(ServletContext context, String locale, String file) {
	String attrName = "obvetor.translation." + file;
	// One table per file name, keyed by normalized locale; the lock and second lookup stop two
	// threads from each installing their own table.
	Hashtable localeData = (Hashtable) context.getAttribute(attrName);
	if (localeData == null) {
	    synchronized (readLock) {
		localeData = (Hashtable) context.getAttribute(attrName);
		if (localeData == null) {
		    localeData = new Hashtable();
		    context.setAttribute(attrName, localeData);
		}
	    }
	}
	locale = locale.replace('-', '_');
	// Only letters, digits and underscores pass, so readFile builds names from these characters
	// alone; anything else gives null.
	if (!isLocaleName(locale))
	    return null;
	LocaleData data = (LocaleData) localeData.get(locale);
	if (data == null) {
	    String oldLocale = locale;
	    // Fall back to shorter locales, checking the cache at each step
	    for (; data == null; data = (LocaleData) localeData.get(locale)) {
		data = readFile(context, file, locale);
		if (data != null) {
		    localeData.put(locale, data);
		    break;
		}
		int lastUnderscore = locale.lastIndexOf('_');
		if (lastUnderscore == -1)
		    break;
		locale = locale.substring(0, lastUnderscore);
	    }
	    // Also caches under the requested name, so "en_US" is found directly next time; when
	    // nothing loads, nothing is cached and the files are read again on the next request.
	    if (data != null && !locale.equals(oldLocale))
		localeData.put(oldLocale, data);
	}
	return data;
    }

    private static boolean isLocaleName(String locale) {
	if (locale.length() == 0)
	    return false;
	for (int i = 0; i < locale.length(); i++) {
	    char c = locale.charAt(i);
	    if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
		  || (c >= '0' && c <= '9') || c == '_'))
		return false;
	}
	return true;
    }

    static LocaleData readFile(ServletContext context, String file, String locale) {
	// The locale goes before the last dot, so "msgs.properties" with "fr" gives
	// "msgs_fr.properties"; a name without a dot just gets "_fr" appended.
	String locFile = "_" + locale;
	int dotloc = file.lastIndexOf('.');
	if (dotloc == -1)
	    locFile = file + locFile;
	else
	    locFile = file.substring(0, dotloc) + locFile +
		      file.substring(dotloc);
	try {
	    LocaleData data = null;
	    File propFile = null;
	    long timestamp = 0;
	    InputStream is = null;
	    propFile = new File(locFile);
	    // A file on disk wins and its modification time is kept; otherwise the name is tried as a
	    // web resource, then under /WEB-INF/, with no file and a zero timestamp.
	    if (propFile.exists()) {
		timestamp = propFile.lastModified();
		is = new FileInputStream(propFile);
	    } else {
		propFile = null;
		is = context.getResourceAsStream(locFile);
		if (is == null)
		    is = context.getResourceAsStream("/WEB-INF/" + locFile);
	    }
	    if (is == null) {
		return null;
	    }
	    data = new LocaleData();
	    data.propFile = propFile;
	    data.timestamp = timestamp;
	    data.readFile(is);
	    return data;
	} catch (Exception e) {
	}
	return null;
    }
    
    static String localLocale = null;

    public String getFile() {
      return file;
    }

    // LocaleData keeps its names lower-cased, so the reference is looked up the same way
    public String map(String from) {
      return (xlatData == null || xlatData.map == null ? null : 
         (String) xlatData.map.get(from.toLowerCase()));
    }

    public void setFile(String file) {
      this.file = file;
    }
    
    boolean matchesLocalLocale(String requestedLocale) {
	// Case-insensitive prefix test: with "en" as the local language, "en-GB" and "EN" match while
	// "e" is too short.
	if (requestedLocale.length() < localLocale.length())
	    return false;
	for (int i = 0, done = 1; i < localLocale.length(); i++)
	    if (
		Character.toLowerCase(requestedLocale.charAt(i))
		!= Character.toLowerCase(localLocale.charAt(i))) 
		return false;
	return true;
    }

    /**
       Called at start tag.

    @throws JspTagException
       A tag-specific problem occurred.
       This exception will be wrapped and rethrown by JSP.
    */
    public int doStartTag() throws JspTagException 
    {
	if (!(pageContext.getPage() instanceof JspBaseClass)) 
	    return SKIP_BODY;
	// Clears data from an earlier use of this handler, so a request without a usable language gets
	// none.
	xlatData = null;
	HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
	String acceptLanguage = request.getHeader("ACCEPT-LANGUAGE");
	if (acceptLanguage != null && !acceptLanguage.equals("")) {
	    if (acceptLanguage.indexOf(',') != -1) {
		StringTokenizer tokens = new StringTokenizer(acceptLanguage, ",");
		// Entries are tried in header order, ignoring quality values; one matching the local
		// language ends the search with no data, otherwise the first with data wins. For
		// "fr-CA;q=0.9, en" with local "en", fr_CA and fr are tried before "en" stops the search.
		while (tokens.hasMoreTokens()) {
		    String next = tokens.nextToken().trim();
		    int semiloc = next.indexOf(';');
		    if (semiloc != -1)
			next = next.substring(0, semiloc).trim();
		    if (matchesLocalLocale(next))
			break;
		    if ((xlatData = getLocaleData(pageContext.getServletContext(), 
					  next, file)) != null)
			break;
		}
	    } else {
		int semiloc = acceptLanguage.indexOf(';');
		if (semiloc != -1)
		    acceptLanguage = acceptLanguage.substring(0, semiloc).trim();
		if (!matchesLocalLocale(acceptLanguage))
		    xlatData = getLocaleData(pageContext.getServletContext(),
					     acceptLanguage, file);
	    }
	}
	if (xlatData != null)
	    xlatData.refresh();
	return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspTagException 
    {
      return this.EVAL_PAGE;
    }
}
