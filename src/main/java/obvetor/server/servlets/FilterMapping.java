package obvetor.server.servlets;

public class FilterMapping {

    final static int UMT_NONE = 0;
    final static int UMT_EXTENSION = 1;
    final static int UMT_PREFIX = 2;
    final static int UMT_EXACT = 3;

    Filter		filter;
    String		servletName;
    String		urlPattern;
    FilterMapping	link;
    int			urlPatternType;

    public FilterMapping(Filter filter, 
			 String servletName,
			 String pattern) {
	this.filter = filter;
	this.servletName = servletName;
	link = null;
	if (pattern==null || pattern.equals("")) {
	    urlPatternType =UMT_NONE;
	    return;
	}
	String up = pattern.toLowerCase();
	// A bare "*." has length 2, so it falls through to an exact match on "*.".
	if (up.startsWith("*.") && up.length()>2) {
	    urlPatternType = UMT_EXTENSION;
	    urlPattern = up.substring(2);
	}
	else if (up.startsWith("/") && up.endsWith("/*")) {
	    urlPatternType = UMT_PREFIX;
	    urlPattern = up.substring(0, up.length() - 1);
	}
	else {
	    urlPatternType = UMT_EXACT;
	    urlPattern = up;
	}
    }

    boolean match(String url, String name) {
	if (name!=null && servletName!=null) {
	    if (name.equalsIgnoreCase(servletName)) {
		return true;
	    }
	}
	if (urlPatternType==UMT_NONE || url==null) {
	    return false;
	}	
	url = url.toLowerCase();
	switch (urlPatternType) {
	    case UMT_EXACT:
		return (url.equals(urlPattern));
	    case UMT_PREFIX:
		return (url.startsWith(urlPattern));
	    case UMT_EXTENSION:
		// With pattern "jsp", "/x/page.jsp" matches but "/x/pagejsp" does not.
		return (url.endsWith("." + urlPattern));
	}
	return false;
    }
}
