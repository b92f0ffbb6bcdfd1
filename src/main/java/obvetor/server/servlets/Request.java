/*
 * Wraps an HttpStream as a ServletRequest and serves headers, parameters, cookies, attributes,
 * locales, session and path data from it. Headers come from the stream's header list and are
 * looked up by upper-cased name. Parameters are parsed once, on first access, from the query
 * string and, for form-encoded POST bodies, from the body; reading the body makes later
 * getInputStream calls return an empty NullStream. If getInputStream is called first, parsing
 * leaves the body alone. initialize resets the per-request fields so one instance can serve
 * another request, and ctx must be set before session, path or dispatcher calls that go through
 * it.
 */
package obvetor.server.servlets;

import obvetor.server.common.CommData;
import obvetor.server.common.FmtUtils;
import obvetor.server.common.HttpStream;
import obvetor.server.common.NullStream;
import obvetor.server.conn.ServerThread;
import obvetor.server.utils.DefaultPrincipal;
import obvetor.server.utils.EmptyEnumeration;
import obvetor.server.utils.StringArrayIterator;
import obvetor.server.utils.ValueList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public class Request implements ServletRequest {
    /**
     * setPath fills the three path parts. The method is stored upper-cased by the constructor and
     * initialize.
     */
    String extraPath = null,
            appPath = null,
            servletPath = null,
            queryString = null,
            servletName = null,
            method = null;
    /**
     * Body text handed over by setPostedData. readParameters parses this instead of the stream's
     * data, then clears it.
     */
    String postedData = null;
    HttpStream stream;
    /**
     * Created on the first setAttribute. Keys are stored lower-cased, so attribute names are
     * case-insensitive.
     */
    Hashtable attributes = null;
    ValueList headers;
    /**
     * Set at the start of readParameters, so parsing runs at most once until initialize clears it.
     */
    protected boolean paramsRead = false;
    /**
     * streamRead means readParameters has consumed the body, so getInputStream hands out a
     * NullStream. streamObtained means the caller took the stream, so readParameters leaves the
     * body unread.
     */
    boolean streamRead = false,
            streamObtained = false;
    /**
     * Stays null until a piece with a non-empty name is parsed. Names are decoded and lower-cased,
     * and one name may carry several values.
     */
    protected ValueList params = null;
    Session session = null;
    Context ctx = null;
    /**
     * Only initialize and setCharacterEncoding write these here; the getters read them as they
     * are.
     */
    String authType = null, remoteUser = null, pwd = null, charEncoding = null;
    boolean noCache = false;
    /**
     * Static cache of Locales keyed by the trimmed Accept-Language tag, shared by every request.
     */
    static Hashtable locales = new Hashtable();
    
    int utilType;
    
    
    public Request(String method, HttpStream stream) {
        if (method != null)
            method = method.toUpperCase();
        this.method = method;
        this.stream = stream;
        this.headers = stream.getRequestHeaders();
    } 
    
    public String getURI() { return stream.getURI(); }
    
    public StringBuffer getRequestURL()
    {
     StringBuffer p=new StringBuffer(getScheme());
     p.append("://");
     p.append(ServerThread.getServerHost());
     p.append(":");
     p.append(ServerThread.getServerPort());
     p.append(stream.getURI());
     return p;
    }
    
    
    
    int getUtilType() { return utilType; }
    
    public void setUtilType(int utilType){
        this.utilType=utilType;
    }
    
    public HttpStream getStream() { return stream; }
    

    public String getAppPath() { return appPath; }
    
    public String getExtraPath() { return extraPath; }
    
    /**
     * Parameters are parsed on first access. Each name maps to the
     * array from getAll.
     */
    public Map getParameterMap() {
        if(!paramsRead)
            readParameters();
        // A new map on each call, so callers that change it leave the parsed parameters as they
        // were.
        HashMap map=new HashMap();
        if(params != null){
            String keyList[]=params.getKeyList();
            for(int i=0;i<params.getSize();i++){
                map.put(keyList[i],params.getAll(keyList[i]));    
            }
         }
        return map;
    }
    
    /**
     * A path starting with '/' comes back unchanged. Any other path is resolved against the
     * directory of the request URI: URI "/app/dir/page" with "img.gif" cuts at the '/' at index 8
     * and gives "/app/dir/img.gif". A URI with no later '/' gives "/img.gif". An empty path throws
     * StringIndexOutOfBoundsException at charAt(0).
     */
    public String getAbsoluteURI(String absPath){
        if(absPath.charAt(0)=='/')
            return absPath;
        StringBuffer path=CommData.getStringBuffer();
        path.append(stream.getURI());
        int i;
        for(i=path.length()-1; i>0 && path.charAt(i)!='/'; i--);
        path.setLength(i);
        path.append('/');
        path.append(absPath);
        return path.toString();
    }

    
    /**
     * Readies a reused instance for a new request. Attributes and params are emptied in place
     * rather than dropped, and the flags go back to false so parameters and the body can be read
     * again.
     */
    public void initialize(String method, HttpStream stream) {
        if (method != null)
            method = method.toUpperCase();
        this.method = method;
        this.stream = stream;
        this.headers = stream.getRequestHeaders();
        extraPath = servletPath = appPath = servletName = queryString = authType =
                remoteUser = pwd = charEncoding = null;
        if (attributes != null)
            attributes.clear();
        streamRead = streamObtained = paramsRead = noCache = false;
        if (params != null)
            params.clear();
        session = null;
        ctx = null;
        this.postedData = null;
    }
    
    public void setExtraPath(String extraPath) { this.extraPath = extraPath; }
    
    public void setPath(String appPath, String servletPath, String extraPath) {
        this.appPath = appPath;
        this.servletPath = servletPath;
        this.extraPath = extraPath;
    }
    
    public void setSession(Session session) { this.session = session; }
    
    public void setContext (Context c) {ctx = c; }
    
    public Context getCtx() {return ctx; }
    
    public boolean getNocache() {return noCache; }
    public void setNocache(boolean noCache) {this.noCache = noCache;}

    public void setQueryString(String qs) {
        queryString = qs;
    }
    
    public Object getAttribute(String name) {
        if(attributes == null || name == null)
            return null;
        return attributes.get(name.toLowerCase());
    }
    
    public String getAuthType() {
        return authType;
    }
    
    /**
     * Takes the charset parameter from the Content-Type header, not the value given to
     * setCharacterEncoding. "text/html; charset=UTF-8; x=y" finds '=' after "charset", stops at
     * the next ';' and gives "UTF-8". With no charset, or no '=' after it, the result is null.
     */
    public String getCharacterEncoding() {
        String ct = headers.get("CONTENT-TYPE");
        if (ct == null)
            return null;
        int i = ct.toLowerCase().indexOf("charset");
        if (i == -1)
            return null;
        int j = ct.indexOf('=', i+7);
        if (j == -1)
            return null;
        int k = ct.indexOf(';', j+1);
        if (k == -1)
            return ct.substring(j+1).trim();
        else
            return ct.substring(j+1, k).trim();
    }
    
    /**
     * The name is not checked here. getReader uses it, where an unknown name surfaces as
     * UnsupportedEncodingException, and so do parameters that are decoded after this call.
     */
    public void setCharacterEncoding (String enc)
    throws java.io.UnsupportedEncodingException {
        charEncoding = enc;
    }
    
    public int getContentLength() { return stream.getContentLength(); }
    
    /**
     * Media type without its parameters: "application/x-www-form-urlencoded; charset=UTF-8" gives
     * "application/x-www-form-urlencoded". A value with no ';' is returned as it is, untrimmed.
     */
    String getContentTypeOnly() {
        String ctype = headers.get("CONTENT-TYPE");
        if(ctype == null)
            return null;
        int i = ctype.indexOf(';');
        if(i == -1)
            return ctype;
        else
            return ctype.substring(0, i).trim();
    }
    
    public String getContentType() { return headers.get("CONTENT-TYPE"); }
    
    public String getServletName() {
        return servletName;
    }
    
    /**
     * Turns each %XX with two hex digits into the single char with that code. No charset is
     * applied and '+' stays as it is, so "a%3Db" gives "a=b". The bound i < length-2 makes sure
     * both digits exist, so a trailing "%4" is kept literally.
     */
    String decodeCookieString(String value) {
        if (value.indexOf('%') == -1)
            return value;
        StringBuffer sb = CommData.getStringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i < (value.length() - 2)) {
                int n1 = Character.digit(value.charAt(i+1), 16);
                int n2 = Character.digit(value.charAt(i + 2), 16);
                if (n1 != -1 && n2 != -1) {
                    c = (char)((n1 * 16) + n2);
                    i += 2;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    
    public Cookie[] getCookies() {
        String cookieStr = headers.get("COOKIE");
        if(cookieStr == null) {
            // A shared empty array, so the result is never null.
            return noCookies;
        }
        // roughly count the number of cookies in the string
        int num = 1;
        int ix = -1;
        // Counts one more than the number of ';', which sets the upper bound of slots: "a=1; b=2"
        // gives 2.
        while( (ix = cookieStr.indexOf(';', ix+1)) != -1 )
            num++;
        Cookie cookies[] = new Cookie[num];
        StringTokenizer st = new StringTokenizer(cookieStr, ";");
        int ix2 = 0;
        // StringTokenizer skips empty tokens, so there are never more pieces than slots. Pieces
        // without '=' or with an empty name are skipped, and the array is cut to the cookies
        // kept.
        while(st.hasMoreElements() && ix2 < num) {
            String cval = (String)st.nextElement();
            int n = cval.indexOf('=');
            if(n > 0) {
                String ckey = decodeCookieString(cval.substring(0, n).trim());
                String cv = decodeCookieString(cval.substring(n+1).trim());
                cookies[ix2++] = new Cookie(ckey, cv);
            }
        }
        // "a=1;;b" has 3 slots but keeps only "a=1", so the array is copied down to 1.
        if(ix2 < num) {
            Cookie kept[] = new Cookie[ix2];
            System.arraycopy(cookies, 0, kept, 0, ix2);
            cookies = kept;
        }
        return cookies;
    }
    
    static Cookie[] noCookies = new Cookie[0];
    
    /**
     * Returns -1 when the header is missing or empty; anything else goes to FmtUtils.parseDate.
     */
    public long getDateHeader(String name) {
        String val = headers.get(name.toUpperCase());
        if(val == null || val.equals(""))
            return -1;
        else
            return FmtUtils.parseDate(val);
    }
    
    public String getHeader(String name) { return headers.get(name.toUpperCase()); }
    
    public Enumeration getHeaderNames() { return headers.keys(); }
    
    public ServletInputStream getInputStream() throws IOException {
        // this will return a null stream rather than throw an exception.
        if (streamRead)
            return NullStream.getInstance();
        // Recorded so that a later readParameters won't consume the body the caller is reading.
        streamObtained = true;
        return stream;
    }
    
    /**
     * Returns -1 when missing or empty. A non-numeric value throws NumberFormatException from
     * Integer.parseInt.
     */
    public int getIntHeader(String name) {
        String val = headers.get(name.toUpperCase());
        if(val == null || val.equals(""))
            return -1;
        else
            return Integer.parseInt(val);
    }
    
    public String getMethod() { return method; }
    
    /**
     * Without any '%', only '+' becomes a space. Otherwise decoding starts at the first '+' or '%'
     * and writes behind the read position, trimming the rest at the end: "a+b%41" gives "a bA". A
     * '%' without two hex digits after it stays as it is. The escaped bytes are read in the
     * encoding given to setCharacterEncoding ("%C3%A9" is one char, U+00E9, in UTF-8); without one,
     * or for an unknown name, each byte is one char.
     */
    protected String urlDecode(String val) {
        int ix = val.indexOf('%');
        if(ix == -1)
            return val.replace('+', ' ');
        int len = val.length();
        // Starts as a copy of the input. insIx never passes ix, so each char is written only after
        // its source has been read, and the unchanged prefix before the first '+' or '%' is never
        // touched.
        StringBuffer result = new StringBuffer(val);
        int plus = val.indexOf('+');
        if(plus != -1 && plus < ix)
            ix = plus;
        int insIx = ix;
        while(ix < len) {
            char c = val.charAt(ix++);
            if(c == '+') {
                result.setCharAt(insIx, ' ');
            } else if(c == '%' && ix < len - 1 && Character.digit(val.charAt(ix), 16) != -1
                    && Character.digit(val.charAt(ix + 1), 16) != -1) {
                // Both post-increments step ix past the two hex digits, so the next loop reads the
                // char after the escape.
                int ch = Character.digit(val.charAt(ix++), 16) * 16 + Character.digit(val.charAt(ix++), 16);
                result.setCharAt(insIx, (char)ch);
            } else {
                result.setCharAt(insIx, c);
            }
            insIx++;
        }
        result.setLength(insIx);
        if(charEncoding != null) {
            try {
                // Each char is at most 0xFF here, so ISO-8859-1 turns it back into its original
                // byte before the bytes are decoded in charEncoding.
                return new String(result.toString().getBytes("ISO-8859-1"), charEncoding);
            } catch(UnsupportedEncodingException e) {
            }
        }
        return result.toString();
    }
    
    /**
     * Splits on '&' and takes the name before the first '='. Pieces with no '=' or an empty name
     * are dropped, so "A=1&b&=2" adds only the pair a→1. The name is lower-cased after decoding.
     */
    protected void parseParamString(String str) {
        if(str == null || str.equals(""))
            return;
        StringTokenizer st = new StringTokenizer(str, "&");
        while(st.hasMoreTokens()) {
            String param = st.nextToken();
            int ix = param.indexOf('=');
            if(ix > 0) {
                if(params == null)
                    params = new ValueList();
                // note - we allow multiple params
                params.add(urlDecode(param.substring(0, ix)).toLowerCase(),
                        urlDecode(param.substring(ix+1)));
            }
        }
        
    }
    
    /**
     * The query string is parsed first, so its values come before those from the body. The body is
     * read only when the stream hasn't been handed out, the method is POST and the media type is
     * application/x-www-form-urlencoded.
     */
    void readParameters() {
        // Set before parsing, so a second call, even one during parsing, won't parse again.
        paramsRead = true;
        if(queryString != null)
            parseParamString(queryString);
        if(streamObtained)
            return;
        if(!this.method.equalsIgnoreCase("POST"))
            return;
        if(getContentTypeOnly() == null ||
                !getContentTypeOnly().equalsIgnoreCase("application/x-www-form-urlencoded"))
            return;
        // Set before the body is read, so getInputStream returns the NullStream from now on.
        streamRead = true;
        if(postedData != null) {
            parseParamString(postedData);
            postedData = null;
            // The saved body replaces the stream's data, but the stream is still read to its end;
            // what it returns is discarded.
            stream.readAllData();
        } else {
            parseParamString(stream.readAllData());
        };
    }
    
    /**
     * Reads the whole body for a POST and returns null for other methods or none. streamRead is
     * not set here.
     */
    String getPostedData() {
        if(method == null)
            return null;
        if(!method.equalsIgnoreCase("POST"))
            return null;
        return stream.readAllData();
    }
    
    /**
     * Ignored unless the request method is POST.
     */
    void setPostedData(String value) {
        if(!method.equalsIgnoreCase("POST"))
            return;
        postedData = value;
    }
    
    /**
     * Lower-casing the name makes the lookup case-insensitive, matching how parseParamString
     * stores names.
     */
    public String getParameter(String name) {
        if(!paramsRead)
            readParameters();
        if(params == null)
            return null;
        return params.get(name.toLowerCase());
    }
    
    public Enumeration getParameterNames() {
        if(!paramsRead)
            readParameters();
        if(params == null) {
            return EmptyEnumeration.getInstance();
        } else
            return params.keys();
    }
    
    public String[] getParameterValues(String name) {
        if(!paramsRead)
            readParameters();
        if(params == null)
            return null;
        // parameter names are stored lower-cased
        return params.getAll(name == null ? null : name.toLowerCase());
    }
    
    public String getPathInfo() { return extraPath; }
    
    /**
     * Null for a missing or empty extra path; otherwise ctx maps the extra path to a file-system
     * path.
     */
    public String getPathTranslated() {
        if (extraPath == null || extraPath.equals(""))
            return null;
        return ctx.getAbsPath (extraPath);
    }
    
    public 	String getProtocol() { return stream.getProtocol(); }
    
    public String getQueryString() { return queryString; }
    
    /**
     * Uses the encoding from setCharacterEncoding, or the platform default. An unknown name throws
     * UnsupportedEncodingException here. Once parameters have taken the body, the reader wraps the
     * empty NullStream.
     */
    public BufferedReader getReader() throws IOException {
        if (charEncoding != null)
            return new BufferedReader(new InputStreamReader(getInputStream(), charEncoding));
        else
            return new BufferedReader(new InputStreamReader(getInputStream()));
    }
    
    public String getRealPath(String path) {
        return ctx.getRealPath(path);
    }
    
    /**
     * Client info from the stream is read as "key=value", and the trimmed text after the first '='
     * is the address. When there is no such text, the socket's address is used, and an IOException
     * gives "".
     */
    public String getRemoteAddr() {
        String clientInfo = stream.getClientInfo();
        if(clientInfo != null) {
            int ix = clientInfo.indexOf('=');
            if(ix > 0)
                return clientInfo.substring(ix+1).trim();
        }
        try {
            return stream.getConnection().getHostAddress();
        } catch(IOException iex) {
            return "";
        }
    }
    
    /**
     * The address from client info goes through InetAddress.getByName and a reverse lookup. If
     * that fails, or there is no client info, the socket's host name is used, and "" is returned
     * on IOException.
     */
    public String getRemoteHost() {
        String clientInfo = stream.getClientInfo();
        if(clientInfo != null) {
            int ix = clientInfo.indexOf('=');
            if(ix > 0) {
                String addr = clientInfo.substring(ix+1).trim();
                try {
                    InetAddress ia = InetAddress.getByName(addr);
                    return ia.getHostName();
                } catch(IOException iex) { ; }
            }
        }
        try {
            return stream.getConnection().getHostName();
        } catch(IOException iex) {
            return "";
        }
    }

    
    public String getRemoteUser() { return remoteUser; }
    
    public String getAuthPwd() {return pwd; }
    
    public String getRequestURI() { return stream.getURI(); }
    
    /**
     * Reports the id of the session attached to this request, or null when there is none.
     */
    public String getRequestedSessionId () {
        if (session == null)
            return null;
        else
            return session.id;
    }
    
    public String getScheme() {
        if(isSecure())
            return "https";
        else
            return "http";
    }
    
    /**
     * Host header without its port: "host:8080" gives "host". The ']' check keeps a bracketed
     * literal whole: "[a::b]" stays as it is, and "[a::b]:80" gives "[a::b]".
     */
    public String getServerName() {
        String name = getHeader("HOST");
        if(name == null || name.equals("")) {
            // Without a Host header, server info of the form "server=h port=80" gives the text
            // between "server=" and the char before "port=", here "h". It only works when
            // "server=" comes before "port="; otherwise null or "" is returned.
            String servInfo = stream.getServerInfo();
            if(servInfo != null) {
                int six = servInfo.toLowerCase().indexOf("server=");
                int pix = servInfo.toLowerCase().indexOf("port=");
                if(six != -1 && pix != -1)
                    return servInfo.substring(six+7, pix-1).trim();
            }
            return name;
        }
        int ix = name.lastIndexOf(':');
        if(ix == -1 || ix < name.lastIndexOf(']'))
            return name;
        return name.substring(0, ix);
    }
    
    /**
     * Order of sources: the Host port after a ':' that follows any ']', then the number after
     * "port=" in server info, then 443 or 80 from isSecure. "host:8080" gives 8080, while "host"
     * or an unparsable port falls through to the default.
     */
    public int getServerPort() {
        String name = getHeader("HOST");
        if(name == null || name.equals("")) {
            String servInfo = stream.getServerInfo();
            if(servInfo != null) {
                int six = servInfo.toLowerCase().indexOf("server=");
                int pix = servInfo.toLowerCase().indexOf("port=");
                if(six != -1 && pix != -1) {
                    try {
                        return Integer.parseInt(servInfo.substring(pix+5).trim());
                    } catch(Exception ex) { ; }
                }
            }
        } else {
            int ix = name.lastIndexOf(':');
            if(ix != -1 && ix > name.lastIndexOf(']')) {
                try {
                    return Integer.parseInt(name.substring(ix+1));
                } catch(Exception ex) { ; }
            }
        }
        if(isSecure())
            return 443;
        else
            return 80;
    }
    
    
    public String getServletPath() {
        return servletPath;
    }
    
    /**
     * A session is created only when none is attached and create is true; otherwise the current
     * one, possibly null, is returned.
     */
    public HttpSession getSession(boolean create) {
        if (session == null && create)
            session = Session.createSession(this, ctx);
        return session;
    }
    
    public Session getSessionInternal() {
        return session;
    }
    
    public HttpSession getSession() {
        if (session == null)
            session = Session.createSession(this, ctx);
        return session;
    }
    
    /**
     * Fixed answer, not taken from the request.
     */
    public boolean isRequestedSessionIdFromCookie() { return true; }
    
    public boolean isRequestedSessionIdFromUrl() { return false; }
    
    /**
     * True whenever a session object is attached, whether it was found or just created.
     */
    public boolean isRequestedSessionIdValid() {
        if (session == null)
            return false;
        else
            return true;
    }
    
    /**
     * The name is lower-cased to match setAttribute's keys. A null name throws
     * NullPointerException.
     */
    public void removeAttribute(String name) {
        if(attributes != null)
            attributes.remove(name.toLowerCase());
    }
    
    public void setAttribute(String name, Object obj) {
        // A null value, or a null or empty name, is ignored; a null value does not remove an
        // existing entry.
        if(obj == null || name == null || name.equals(""))
            return;
        if(attributes == null) {
            // Double-checked creation, so two threads setting the first attribute end up sharing
            // one table.
            synchronized(this) {
                if(attributes == null) {
                    attributes = new Hashtable();
                }
            }
        }
        attributes.put(name.toLowerCase(), obj);
    }
    
    /**
     * ctx resolves the path relative to servletPath. Any exception gives null.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        try {
            return ctx.getContextDispatcher(path, null, servletPath);
        } catch (Exception e) {
            return null;
        }
    }
    
    public Enumeration getAttributeNames() {
        if(attributes == null)
            return EmptyEnumeration.getInstance();
        return attributes.keys();
    }
    
    /**
     * Picks the country for a Locale. For "en" the given country is upper-cased, or "US" is used.
     * For the other listed languages a fixed default applies only when no country is given. Every
     * other case ends at the bottom: "fr-ca" gives "CA", and "de" alone gives "DE".
     */
    String countryFromName(String lang, String country) {
        if(lang.equalsIgnoreCase("en")) {
            if(country != null)
                return country.toUpperCase();
            else
                return "US";
        } else if(lang.equalsIgnoreCase("zh")) {
            if(country != null)
                ; // do nothing
            else
                return "CN";
        } else if(lang.equalsIgnoreCase("yi") || lang.equalsIgnoreCase("he")) { 
            if(country != null)
                ; // do nothing
            else
                return "IL";
        } else if(lang.equalsIgnoreCase("sa") || lang.equalsIgnoreCase("bh") ||
                lang.equalsIgnoreCase("as") || lang.equalsIgnoreCase("hi") ||
                lang.equalsIgnoreCase("ta") || lang.equalsIgnoreCase("te")) {
            if(country != null)
                ; // do nothing
            else
                return "IN";
        } else if(lang.equalsIgnoreCase("da")) {
            if(country != null)
                ; // do nothing
            else
                return "DK";	
        } else if(lang.equalsIgnoreCase("el")) {
            if(country != null)
                 ; // do nothing
            else
                return "GR";	
        } else if(lang.equalsIgnoreCase("eu")) {
            if(country != null)
                ; // do nothing
            else
                return "FR";

        } else if(lang.equalsIgnoreCase("fa")) {
            if(country != null)
                ; // do nothing
            else
               return "IR";
	 } else if(lang.equalsIgnoreCase("ja")) {
            if(country != null)
                ; // do nothing
            else
               return "JP";
        }
        	
        if(country == null)
            return lang.toUpperCase();
        return country.toUpperCase();
    }
    
    /**
     * The cache key is the trimmed tag as sent, so "en-us" and "en-US" get separate entries. With
     * a country, the text after the first '-' also becomes the variant: "en-gb" gives Locale("en",
     * "GB", "gb"), and "ja" gives Locale("ja", "JP").
     */
    Locale makeLocale(String lang) {
        String use = lang.trim();
        String key = use;
        Locale l = (Locale)locales.get(key);
        if (l != null)
            return l;
        String country = null;
        int ix = use.indexOf('-');
        if(ix != -1) {
            country = use.substring(ix+1);
            use = use.substring(0, ix);
        }
        String ctry = countryFromName(use, country);
        if(country == null)
            l = new Locale(use, ctry);
        else
            l = new Locale(use, ctry, country);
        locales.put(key, l);
        return l;
    }
    
    /**
     * Returns the preferred Locale that the client will
     * accept content in, based on the Accept-Language header.
     * If the client request doesn't provide an Accept-Language header,
     * this method returns the default locale for the server.
     */
    public java.util.Locale getLocale() {
        // Takes the first listed tag and drops its ';' parameters, so q-values are not weighed.
        // "fr-CA,en;q=0.8" gives the Locale made from "fr-CA".
        String lang = getHeader("ACCEPT-LANGUAGE");
        if(lang != null && !lang.equals("")) {
            int ix = lang.indexOf(',');
            if(ix != -1)
                lang = lang.substring(0, ix).trim();
            ix = lang.indexOf(';');
            if(ix != -1)
                lang = lang.substring(0, ix).trim();
            return makeLocale(lang);
        } else
            return Locale.getDefault();
    }
    
    /**
     *
     * Returns an Enumeration of Locale objects
     * indicating, in decreasing order starting with
     * the preferred locale, the locales that are
     * acceptable to the client based on the Accept-Language header.
     * If the client request doesn't provide an Accept-Language header,
     * this method returns an Enumeration containing one Locale,
     * the default locale for the server.
     *
     */
    public Enumeration getLocales() {
        // Keeps the header's order and strips q-values without sorting by them; makeLocale trims
        // each token.
        String lang = getHeader("ACCEPT-LANGUAGE");
        Vector v = new Vector();
        if(lang != null && !lang.equals("")) {
            StringTokenizer st = new StringTokenizer(lang, ",");
            while(st.hasMoreTokens()) {
                String tok = st.nextToken();
                int ix = tok.indexOf(';');
                if(ix != -1)
                    tok = tok.substring(0, ix).trim();
                v.addElement(makeLocale(tok));
            }
        } else
            v.addElement(Locale.getDefault());
        return v.elements();
    }
    
    /**
     * The stream's secure flag is read as an integer, where any non-zero value means secure. A
     * missing or non-numeric flag falls back to ServerThread.isSecureConnection().
     */
    public boolean isSecure() {
        String val = stream.getSecureConn();
        if(val != null) {
            try {
                int ival = Integer.parseInt(val.trim());
                return ival != 0;
            } catch(Exception ex) { ; }
        }
        return ServerThread.isSecureConnection();
    }
    
    public boolean isRequestedSessionIdFromURL() { return false; }
    
    // looks up user-mapped role
    public boolean isUserInRole(String role) {
        return ctx.isUserInMappedRole(remoteUser, role);
    }
    
    /**
     * Comes from ctx, not from appPath.
     */
    public String getContextPath() {
        return ctx.getUrl();
    }
    
    /**
     * True only when Accept mentions "vnd.wap" and names neither "text/html" nor "text/plain",
     * checked case-insensitively.
     */
    public boolean isWapRequest() {
        String accept = this.getHeader("ACCEPT");
        if(accept != null) {
            String alc = accept.toLowerCase();
            if(alc.indexOf("vnd.wap") != -1 &&
                    alc.indexOf("text/html") == -1 &&
                    alc.indexOf("text/plain") == -1)
                return true;
        }
        return false;
    }
    
    /**
     * The name is passed as given, without the upper-casing that getHeader applies.
     */
    public Enumeration getHeaders(String name) {
        String val[] = headers.getAll(name);
        if(val == null || val.length == 0)
            return EmptyEnumeration.getInstance();
        else {
            return new StringArrayIterator(val);
        }
    }
    
    /**
     * When there is no user name, the shared default principal is returned instead of null.
     */
    public Principal getUserPrincipal() {
        if (remoteUser == null || remoteUser.equals(""))
            return DefaultPrincipal.getInstance();
        else
            return new DefaultPrincipal(remoteUser);
    }
}
