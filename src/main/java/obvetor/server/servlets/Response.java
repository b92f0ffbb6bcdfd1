/*
 * Serves as a servlet response that is also its own output stream. It forwards bytes to an
 * HttpStream and keeps headers in a ValueList. init binds a top-level response to a stream and to
 * that stream's header list. initInclude shares the parent's stream and writer but gives the
 * include a private header list, so content type or cookies set inside an include stay out of the
 * parent's headers. When catchIOException is set, the write, flush and close methods store the
 * failure for getIOException instead of throwing it. sendError, sendRedirect and the 204/205
 * statuses swap the stream for NullStream, so output written afterwards goes there instead of to
 * the client.
 */
package obvetor.server.servlets;

import obvetor.server.common.CommData;
import obvetor.server.common.FmtUtils;
import obvetor.server.common.HttpStream;
import obvetor.server.common.NullStream;
import obvetor.server.conn.ServerThread;
import obvetor.server.utils.Dispatcher;
import obvetor.server.utils.ValueList;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;

public class Response extends ServletOutputStream implements ServletResponse{
    /**
     * Swapped for NullStream once an error, redirect or 204/205 finishes the response, so later
     * writes by the servlet go there.
     */
    HttpStream stream;
    /**
     * Defaults to ISO-8859-1 on every init; setCharset updates both this value and the stream's
     * charset.
     */
    String charset="ISO-8859-1";
    /**
     * Built lazily by getWriter; an include shares its parent's writer, and discardOutput drops it
     * so the next getWriter builds a fresh one.
     */
    ResponsePrintWriter pw=null;
    /**
     * For init(stream) this is the stream's own header list, which reset() clears; for an include
     * it is a separate list.
     */
    ValueList headers;
    boolean catchIOException=false;
    /**
     * Holds the last failure caught while catchIOException was on, until getIOException takes it.
     */
    IOException ioException=null;
    /**
     * disabled is true only inside discardOutput, making the output methods return without
     * touching the stream; included routes sendError to the include branch.
     */
    boolean disabled=false,included=false;
    
    public void init(HttpStream stream){ init(stream,stream.getHeaders()); }
    /**
     * pw is deliberately not cleared here, so getWriter can hand a still-reusable writer from an
     * earlier use of this object to the next one.
     */
    public void init(HttpStream stream,ValueList headers){
        this.stream=stream;
        this.headers=headers;
        charset="ISO-8859-1";
        catchIOException=false;
        ioException=null;
        disabled=false;
        included=false;
    }
    /**
     * Charset and the disabled flag are left as they were.
     */
    public void initInclude(Response r) {
        stream=r.stream;
        headers=new ValueList();
        headers.set("Content-type","text/plain");
        catchIOException=false;
        ioException=null;
        pw=r.pw;
        included=true;
    }
    
    public void setCatchIOException(boolean b){ this.catchIOException=b; }
    public boolean getCatchIOException(){ return catchIOException; }
    
    /**
     * Read-and-clear: a second call returns null until another caught failure is stored.
     */
    public IOException getIOException(){
        IOException e=ioException;
        ioException=null;
        return e;
    }
    
    public void setCharset(String s){ charset=s; stream.setCharset(s); }
    public String getCharacterEncoding(){ return charset; }
    
    public ServletOutputStream getOutputStream() throws IOException{ return this; }
    
    public PrintWriter getWriter() throws IOException{
        // the previous writer is reused unless it has been reset or failed
        if( pw==null || !pw.isReusable() ) pw=new ResponsePrintWriter(this);
        // The writer's output arrives through write() below; with catching off, a failing write
        // throws into PrintWriter, which records it as the error state that
        // ResponsePrintWriter.close checks.
        setCatchIOException(false);
        return pw;
    }
    
    public void setContentLength(int l){ headers.set("Content-length",String.valueOf(l) ); }    
    public void setContentType(String s){ headers.set("Content-type",s); }
    
    public void write(int b) throws IOException{
        if( disabled ) return;
        if( !catchIOException ) stream.write(b);
        else try{ stream.write(b); }catch(IOException e){ this.ioException=e; }
    }
    
    /**
     * The writer is flushed first so characters still buffered in it reach the stream before the
     * stream is closed.
     */
    public void close() throws IOException{
        if( disabled ) return;
        if( !catchIOException ) {
            if( pw!=null ) pw.flush();
            stream.close();
        } else try {
            if( pw!=null ) pw.flush();
            stream.close();
        } catch(IOException e){ this.ioException=e; }
    }
    
    public void flush() throws IOException {
        if( disabled ) return;
        if( !catchIOException ) stream.flush();
        else try{ stream.flush(); }catch(IOException e) { ioException=e; }
    }
    
    /**
     * Both branches end in stream.flush: PrintWriter.flush pushes pending characters into this
     * object and then calls flush() here.
     */
    public void flushAll() throws IOException {
        if( pw!=null ) pw.flush();
        else stream.flush();
    }
    
    public void flushPw() throws IOException {
        if( pw!=null ) pw.flush();
    }
    
    public void write(byte[] buf,int pos,int len) throws IOException{
        if( disabled ) return;
        if( !catchIOException ) stream.write(buf,pos,len);
        else try{ stream.write(buf,pos,len); } catch(IOException e){ ioException=e; }
    } 
    
    public void write(byte[] buf) throws IOException{
        if( disabled ) return;
        if( !catchIOException ) stream.write(buf);
        else try{ stream.write(buf); } catch(IOException e){ ioException=e; }
    }
    
    public void setBufferSize(int size) {
        stream.setBufferSize(size);
    }
    
    public int getBufferSize() {
        return stream.getBufferSize();
    }
    
    public void flushBuffer() throws IOException {
        stream.realFlush();
    }
    
    public boolean isCommitted() {
        return stream.isCommitted();
    }
    
    /**
     * Buffered bytes are dropped first; then the writer is reset while both this object and the
     * stream are disabled, so its closing flush and close chain write and close nothing. The
     * finally block re-enables output and forgets the writer even if reset throws.
     */
    void discardOutput() {
        stream.discardWriteBuffer();
        if( pw!=null ) {
            try {
                disabled=true;
                stream.disable();
                pw.reset();
            } finally {
                pw=null;
                disabled=false;
                stream.enable();
            }
        }
    }
    
    /**
     * Guards every operation that changes status, headers or cookies once the client may have
     * received the response head.
     */
    void checkCommitted() {
        if( stream.isCommitted() ) throw new IllegalStateException("Response is already committed");
    }
    
    /**
     * Clears the stream's header list, which is the same list as headers only when init(stream)
     * was used; the status returns to 200 OK.
     */
    public void reset() {
        checkCommitted();
        discardOutput();
        stream.getHeaders().clear();
        stream.setStatusCode(200,"OK");
    }
    
    /**
     * Like reset but keeps the headers set so far.
     */
    public void resetBuffer() {
        checkCommitted();
        discardOutput();
        stream.setStatusCode(200,"OK");
    }
    
    public void setLocale(java.util.Locale loc) {
        
    }
    
    public java.util.Locale getLocale() {
        return java.util.Locale.getDefault();
    }
    
    /**
     * Percent-encodes whitespace, '=', ';', ',' and '%' as two lowercase hex digits. For example,
     * ';' is 59, giving 59/16=3 and 59%16=11, so the output is "%3b"; a space gives "%20".
     */
    void appendCookieQuoted(StringBuffer sb,String s){
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i);
            if( Character.isWhitespace(c) || c=='=' || c==';' || c==',' || c=='%' ){
                sb.append('%').append(Character.forDigit(c/16,16)).append(Character.forDigit(c%16,16));
            } else sb.append(c);
        }
    }
    
    public void addCookie(Cookie cookie){
        checkCommitted();
        // Set-Cookie: NAME=VALUE;EXPIRES=date;DOMAIN=domain;PATH=path;SECURE
        String name=cookie.getName(),value=cookie.getValue();
        StringBuffer sb=CommData.getStringBuffer();
        appendCookieQuoted(sb,name);
        sb.append('=');
        appendCookieQuoted(sb,value);
        
        int maxAge=cookie.getMaxAge();
        
        // A non-negative max age becomes an absolute expiry time; the long cast keeps 1000*maxAge
        // from overflowing int. For example, maxAge 3600 gives now plus 3,600,000 ms, and 0 gives
        // now. A negative max age writes no EXPIRES attribute.
        if( maxAge>=0 ) sb.append(";EXPIRES=").append(FmtUtils.dateFormat(System.currentTimeMillis()+1000*(long)maxAge));
        
        String domain=cookie.getDomain();
        if( domain!=null && !domain.equals("") ) sb.append(";DOMAIN=").append(domain);
        
        String path=cookie.getPath();
        if( path!=null && !path.equals("") ) sb.append(";PATH=").append(path);
        
        if( cookie.getSecure() ) sb.append(";SECURE");
        
        // add rather than set, so each cookie produces its own Set-Cookie header.
        headers.add("Set-Cookie",sb.toString());
    }
    
    /**
     * Looks only at this response's own list, which inside an include is the private one.
     */
    public boolean containsHeader(String s){ return headers.hasKey(s); }
    
    public String encodeRedirectUrl(String url){
        return url;
    }
    
    public String encodeUrl(String url){ return url; }    
    
    public HttpStream getStream(){ return stream; }
    public void setStream(HttpStream s){ stream=s; }    
    
    /* ********************
        send*
       ******************** */
    
    public void sendError(int state,String message) throws IOException{
        // Inside an include the status is not changed and no commit check is made; a 2xx code is a
        // no-op, and any other code appends the short error page to the shared output.
        if( included ){
            // inside an include, 2xx codes are ignored and
            // any other code prints the error page
            if( state/100==2 ) return;            
            printErrorPage(CommData.getCurrentRequest(),state,false);
            return;
        }
        checkCommitted();
        stream.setStatusCode(state, message);
        // Only 200 to 205 keep what was already written. Every other code, including 206 and 1xx,
        // takes the error path below.
        if( state==200 || state==201 || state==202 || 
            state==203 || state==204 ||
            state==205 ) {
                // lets send the current content
                // No other ERROR code must pass through this path.
                if( state==204 || state==205 ){
                    // 204 and 205 carry no body, so pending output is dropped and anything written
                    // later goes to NullStream.
                    discardOutput();
                    stream.setNullContentLength();
                    stream=NullStream.getInstance();
                }
                return;
        }
        
        discardOutput();
        
        // A 304 gets a zero content length and no body. Other codes drop Last-Modified and use the
        // context's error handler if one exists, falling back to the built-in page.
        if( state==304 ) stream.setNullContentLength();
        else {
            stream.getHeaders().remove("Last-Modified");

            Request req=CommData.getCurrentRequest();
            Context ctx=req.getCtx();
            Dispatcher handler=null;
            if( ctx!=null ) {
                try {
                    // The status_code request attribute is set only when the handler lookup does
                    // not throw.
                    handler=ctx.getErrorHandler(req,state);
                    req.setAttribute("javax.servlet.error.status_code",new Integer(state));
                } catch(Exception e){
                    handler=null;
                }
                if( handler!=null ){
                    try {
                        // The handler writes its page into this response while stream is still the
                        // real stream; any exception falls back to the built-in page.
                        handler.include(req,this);
                    } catch(Exception e) {
                        handler=null; // print the standard message
                    }
                }
            }

            if( handler==null ) printErrorPage(req,state,true);
        }
                
        // all other codes end the persistent connection
        if( state!=302 && state!=303 &&
            state!=304 && state!=401 &&
            state!=404 && state!=403 ) stream.resetPersistent();
              
        // Runs after the error body is written; later servlet output goes to NullStream.
        stream=NullStream.getInstance();
    }
    
    public void sendError(int state) throws IOException{
        sendError(state,"Error");
    }
    
    /**
     * Writes WML for WAP requests and HTML otherwise; fully only adds a header image in the HTML
     * form, chosen by ServerThread.isJspDebug. Codes missing from the switch get just the wrapper
     * markup with no message.
     */
    void printErrorPage(Request req,int state,boolean fully) throws IOException{
        if( req.isWapRequest() ) {
            setContentType("text/vnd.wap.wml");
            print("<?xml version=\"1.0\"?>");
            print("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml\">");
            println("<wml><card><p>Error "+state+"</p>");
            print("<p>");
        } else {
            setContentType("text/html");
            print("<HTML><HEAD><TITLE>");
            print("HTTP Error Code "); print(state);
            println("</TITLE></HEAD>");
            println("<BODY>");
            if( fully ){
                if( ServerThread.isJspDebug ) println("<IMG SRC=\"/_jspdebug_error_header.jsp\"><P>");
                else println("<IMG SRC=\"/_blazix_error_header.jsp\"><P>");
            }            
        }
        
        switch(state){
            case 400:
                println("The browser has sent a request that could not be understood");
                break;
            case 404:
                if( req.isWapRequest() ) println("Page not found");
                else {
                    println("<H1>Not Found</H1>");
                    println("The requested page was not found at this server.");
                    println("Please check the spelling of the URL you typed.");
                    println("Please contact the webmaster of this site if you have reached");
                    println("this page by clicking a link, or by entering a URL you believe");
                    println("is accurate."); 
                }
                break;
            case 500:
                println("There has been an internal server error which");
                println("prevented the server from fulfilling the request.");
                break;
            case 401:
                if( req.isWapRequest() ) println("Incorrect username/password");
                else {
                    println("<H1>Authorization Failed</H1>");
                    println("Incorrect username and/or password.  You must enter a valid username and password to access this page.");
                }
                break;
            case 403:
                println("The requested page is not accessible.");
                break;
            case 501:
                println("The requested feature is not implemented.");
                break;
            case 502:
                println("Bad gateway error."); break;
            case 504:
                println("Gateway timeout error."); break;
            case 407:
                println("Incorrect username and/or password forwarded by the proxy server.  You must enter a valid username and password to the proxy in order to access this page.");
                break;
            case 408:
                println("Timeout: The client did not respond within the accepted time."); break;
            case 301:
                println("The requested page has been moved permanently to the new location.");break;
            case 302:
                println("The processing should be completed at the new location"); break;
            case 303:
                println("The processing should be completed at the new location");
                break;
            case 307:
                println("The processing should be completed at the new location");break;
            case 305:
                println("The requested page must be accessed via a proxy.");break;
            case 505:
                println("The server does not support the requested version of HTTP."); break;
            case 411:
                println("The browser did not send a length field.  A length field ");
                println("is required to access this page."); 
                break;
            case 405:
                println("This page may not be accessed using the ");
                // The request method is printed as received.
                println(req.method);
                println(" method of the HTTP protocol.");
                break;
            case 406:
                println("The server is unable to generate content acceptable to the browser ");
                println("(as per the ACCEPT-CONTENT header sent by the browser.)");
                break;
            case 414:
                println("The URL for this page is too long."); break;
            case 413:
                println("The page requested is too large."); break;
            case 415:
                println("The media type requested is not supported."); break;
            case 300:
                println("The request cannot be fulfilled because it matches more than one resources.");break;
            case 402:
                println("This page requires payment.");break;
            case 503:
                println("The server is currently unable to handle the request due to a ");
                println("temporary overloading or maintenance of the server. Please try again ");
                println("later.");
                break;
            case 409:
                println("The page could not be retrieved because of a conflicting situation.");
                break;
            case 417:
                println("The expectation given in an Expect request-header field ");
                println("could not be met by this server.");
                break;
            case 410:
                println("The requested page has been permanently removed.<P>"); 
                println("Please check with the webmaster for the new location.");break;
            case 416:
                println("Requested range is not satisfiable.");break;
            case 412:
                println("The precondition given in one or more of the request-header fields");
                println("evaluated to false when it was tested on the server.");
                break;
        }
        
        if( req.isWapRequest() ) println("</p></card></wml>");
        else println("</BODY></HTML>");
    }
    
    String buildLocation(String loc){
        int ixd = loc.indexOf("//");
        if( ixd!=-1 ){
            if( ixd==0 ) return "http:"+loc;
            return loc;
        }
        StringBuffer sb = CommData.getStringBuffer();
        if( loc.charAt(0)!='/' ){
            // we merge the paths
            int i = stream.getURI().length()-1;
            // len offsets the truncation, so any text already in the buffer is kept in front of
            // the copied URI.
            int len=sb.length();
            sb.append(stream.getURI());            
            while( sb.charAt(i)!='/' && i>=0 ) i--;            
            sb.setLength(len+i+1);
        }
        sb.append(loc);
        return sb.toString();
    }
    
    /**
     * A null or empty location is ignored without any change. Otherwise the status becomes 302,
     * the Location header is set, a zero content length is set and the head is flushed, and all
     * later output is routed to NullStream.
     */
    public void sendRedirect(String location) throws IOException{
        if( location==null || location.equals("") ) return;
        checkCommitted();
        stream.setStatusCode(302,"TemporaryRedirection");
        String loc = buildLocation(location);
        headers.set("Location",loc);
        stream.setNullContentLength();
        stream.flush();
        stream=NullStream.getInstance();        
    }
    
    public void setDateHeader(String name,long date){ headers.set(name,FmtUtils.dateFormat(date)); }
    
    public void setHeader(String n,String v){ headers.set(n,v); }
    public void setIntHeader(String n,int v){ headers.set(n,String.valueOf(v)); }
    
    /**
     * The message is ignored. Because setStatus goes through sendError, codes outside 200 to 205
     * also discard output and write an error body; an IOException from that path is swallowed.
     */
    public void setStatus(int sc,String sm){ setStatus(sc); }
    public void setStatus(int sc){ try { sendError(sc,"Status"); } catch(IOException e){} }
    
    public String encodeRedirectURL(String url){ return url; }
    public String encodeURL(String url){ return url; }
    
    public void addHeader(String name,String value){ headers.add(name,value); }
    public void addDateHeader(String name,long date) { headers.add(name,FmtUtils.dateFormat(date)); }
    public void addIntHeader(String name,int value) { headers.add(name,String.valueOf(value)); }
}
