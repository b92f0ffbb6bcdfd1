/*
 * Carries HTTP/1.0 and HTTP/1.1 exchanges over the SockStream it extends. readHeaders parses a
 * request and resets the request state, and read and readAllData deliver a body bounded by
 * Content-Length or decoded from chunks. processRequest builds the HttpRequest and HttpResponse,
 * dispatches through Context, then closes the response and writes the access log. Output collects
 * in buf; the first flush calls commit, which chooses Content-length, chunked transfer or no body
 * and writes the headers straight to the socket. readData and readTrailers let the caller consume
 * what is left of a request before the next readHeaders. A DSAP/1.0 CONNECT request skips servlet
 * handling: dsapConnect hands the raw connection to a service.
 */
package obvetor.server.common;

import obvetor.dsap.Server;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.HttpRequest;
import obvetor.server.servlets.HttpResponse;
import obvetor.server.servlets.JspDebugRequest;
import obvetor.server.servlets.Session;
import obvetor.server.utils.AccessLog;
import obvetor.server.utils.AdminServer;
import obvetor.server.utils.Logger;
import obvetor.server.utils.ServerConfig;
import obvetor.server.utils.ValueList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;

/**
 * One HTTP connection of a worker thread, reused across connections and requests. Reading side:
 * request line, headers and a body bounded by Content-Length or chunks. Writing side: a buffer
 * that commits the status line and headers on the first flush. Without a connection (NullStream)
 * reads give end of stream.
 */
public class HttpStream extends SockStream {

    /**
     * Written verbatim into every header block, so a value given to setServerIdent must end with
     * its own CRLF.
     */
    static String serverIdent = "Server: obvetor\r\n";
    /**
     * Shared by all streams; it stays null unless initLogging opened a log.
     */
    static AccessLog accessLog = null;

    boolean jspDebug;

    // request
    String method, uri = "/", query, protocol;
    ValueList reqHeaders = new ValueList();
    /**
     * -1 means the request has no Content-Length. remaining counts the bytes left in the current
     * body or chunk.
     */
    int contentLength = -1;
    long remaining = 0;
    /**
     * chunkData is set once a chunk header has been read, so each later header is preceded by the
     * CRLF that ends the previous chunk. trailers is set by the zero-size chunk until readTrailers
     * consumes the trailer lines.
     */
    boolean chunkedIn, chunkData, trailers, badRequest, http11, persistent, dsap;
    String postedData;

    // response
    ValueList respHeaders = new ValueList();
    int status = 200;
    String statusMsg = "OK", charset;
    /**
     * buf holds count body bytes not yet sent. committed means the headers are written; closed
     * means close has ended the body.
     */
    byte[] buf;
    int count;
    /**
     * While disabled is set, the write methods discard their bytes.
     */
    boolean committed, closed, chunkedOut, noBody, nullContentLength, disabled;

    public HttpStream(int bufsize, int lineSize) {
        this(bufsize, lineSize, false);
    }

    public HttpStream(int bufsize, int lineSize, boolean jspDebug) {
        super(bufsize, lineSize);
        this.jspDebug = jspDebug;
        // The write buffer starts at bufsize and only grows, through setBufferSize.
        buf = new byte[bufsize];
    }

    public static void setServerIdent(String ident) {
        serverIdent = ident;
    }

    /**
     * access.logDir names the folder of the daily access logs; without it nothing is logged.
     */
    public static void initLogging(ServerConfig config) {
        String dir = config.getParameters().lookup("access.logDir");
        // A missing or empty value leaves logging off. A failure to open the log prints a message
        // and also leaves accessLog null.
        if (dir == null || dir.equals(""))
            return;
        try {
            AccessLog log = new AccessLog();
            log.init(new File(dir, "access").getPath(), ".log");
            Logger.addAccessLog(log);
            accessLog = log;
        } catch (IOException e) {
            System.out.println("Access log not opened: " + e);
        }
    }

    /* ********************
        request side
       ******************** */

    /**
     * Reads the request line and the headers. False when the stream ends before a request line.
     */
    public boolean readHeaders() {
        String line = readLine();
        // blank lines between requests are skipped
        while (line != null && line.length() == 0)
            line = readLine();
        if (line == null)
            return false;
        // Reset for each request, so nothing from an earlier request on a persistent connection
        // carries over.
        reqHeaders.clear();
        contentLength = -1;
        remaining = 0;
        chunkedIn = chunkData = trailers = dsap = false;
        postedData = null;
        query = null;
        StringTokenizer st = new StringTokenizer(line, " ");
        // The request line needs exactly three space-separated tokens; "GET /a b HTTP/1.1" has
        // four. A bad request still returns true, so processRequest can answer 400 and then the
        // connection closes.
        badRequest = st.countTokens() != 3;
        if (badRequest) {
            method = null;
            protocol = "HTTP/1.0";
            http11 = persistent = false;
            return true;
        }
        method = st.nextToken();
        String target = st.nextToken();
        protocol = st.nextToken();
        // Example: target "/x/y.jsp?a=1&b=2" gives uri "/x/y.jsp" and query "a=1&b=2".
        int q = target.indexOf('?');
        uri = q < 0 ? target : target.substring(0, q);
        if (q >= 0)
            query = target.substring(q + 1);
        while ((line = readLine()) != null && line.length() > 0) {
            // c > 0 drops lines with no colon or with an empty name. Repeated names are all kept,
            // which findSession needs to read every Cookie header.
            int c = line.indexOf(':');
            if (c > 0)
                reqHeaders.add(line.substring(0, c).trim(), line.substring(c + 1).trim());
        }
        http11 = protocol.equals("HTTP/1.1");
        String conn = reqHeaders.get("Connection");
        // HTTP/1.1 stays open unless "Connection: close" is sent; any other protocol stays open
        // only with keep-alive.
        if (http11)
            persistent = conn == null || !conn.equalsIgnoreCase("close");
        else
            persistent = conn != null && conn.equalsIgnoreCase("keep-alive");
        String te = reqHeaders.get("Transfer-Encoding");
        // When chunked transfer is named, any Content-Length header is ignored.
        if (te != null && te.toLowerCase().indexOf("chunked") != -1) {
            chunkedIn = true;
        } else {
            String cl = reqHeaders.get("Content-Length");
            if (cl != null) {
                try {
                    contentLength = Integer.parseInt(cl.trim());
                    remaining = contentLength;
                } catch (NumberFormatException e) {
                    // An unparsable length makes the request bad and closes the connection. A
                    // negative length leaves remaining at or below 0, so the body reads as empty.
                    badRequest = true;
                    persistent = false;
                }
            }
        }
        return true;
    }

    public ValueList getRequestHeaders() { return reqHeaders; }

    public ValueList getHeaders() { return respHeaders; }

    public String getURI() { return uri; }

    public String getProtocol() { return protocol; }

    public int getContentLength() { return contentLength; }

    // what a front-end connector would pass on; a plain socket has none
    public String getClientInfo() { return null; }

    public String getServerInfo() { return null; }

    public String getSecureConn() { return null; }

    public boolean getPersistent() { return persistent; }

    public boolean isDsapConnection() { return dsap; }

    /**
     * True while body bytes are left; reads the next chunk header when a chunk is used up.
     */
    boolean moreBody() {
        if (remaining > 0)
            return true;
        // With no connection (NullStream) the body is always at its end.
        if (!chunkedIn || trailers || net == null)
            return false;
        // the CRLF that ends the previous chunk's data
        if (chunkData)
            readLine();
        chunkData = true;
        String s = readLine();
        // Chunk extensions after ';' are dropped: "1a;x=y" gives 26 bytes. A missing or unparsable
        // size line ends the body and the connection.
        int i = s == null ? -1 : s.indexOf(';');
        try {
            remaining = Long.parseLong((i < 0 ? s : s.substring(0, i)).trim(), 16);
        } catch (Exception e) {
            chunkedIn = persistent = false;
            return false;
        }
        if (remaining > 0)
            return true;
        // The zero-size chunk ends the body and leaves the trailer lines for readTrailers.
        trailers = true;
        return false;
    }

    public int read() throws IOException {
        if (!moreBody())
            return -1;
        int c = net.read();
        // A negative result from the socket means end of stream, so nothing more is expected from
        // this body.
        remaining = c < 0 ? 0 : remaining - 1;
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!moreBody())
            return -1;
        // Reads are clipped at remaining, so they never run into the next chunk header or the next
        // request.
        if (len > remaining)
            len = (int) remaining;
        int n = readBytes(b, off, len);
        remaining = n < 0 ? 0 : remaining - n;
        return n;
    }

    /**
     * Only what the socket buffer already holds, so a reader never blocks on it.
     */
    public int available() {
        if (remaining <= 0 || !(net instanceof SocketNetwork))
            return 0;
        SocketNetwork sn = (SocketNetwork) net;
        // The bytes between readIndex and readSize are already buffered, capped at what the body
        // still has.
        return (int) Math.min(sn.readSize - sn.readIndex, remaining);
    }

    /**
     * The whole (remaining) body as ISO-8859-1; kept, so a second call gives the same string.
     */
    public String readAllData() {
        if (postedData != null)
            return postedData;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        byte[] b = new byte[2048];
        int n;
        try {
            while ((n = read(b, 0, b.length)) > 0)
                bs.write(b, 0, n);
            // ISO-8859-1 maps each byte to one char, so the raw bytes can be recovered from the
            // string.
            postedData = bs.toString("ISO-8859-1");
        } catch (IOException e) {
            persistent = false;
            throw new RuntimeException("Request body not read", e);
        }
        return postedData;
    }

    /**
     * Drains the body the request left unread, so the next request starts at its request line.
     */
    public void readData() throws IOException {
        // A DSAP connection's remaining is Long.MAX_VALUE, so draining would read until the socket
        // closed.
        if (dsap)
            return;
        byte[] b = CommData.getByteBuffer();
        while (read(b, 0, b.length) > 0)
            ;
    }

    public void readTrailers() {
        if (!trailers)
            return;
        String s;
        // Trailer lines up to the blank line are discarded.
        while ((s = readLine()) != null && s.length() > 0)
            ;
        trailers = false;
    }

    /* ********************
        request processing
       ******************** */

    public void processRequest() throws IOException {
        long start = System.currentTimeMillis();
        respHeaders.clear();
        status = 200;
        statusMsg = "OK";
        charset = null;
        count = 0;
        committed = closed = chunkedOut = nullContentLength = disabled = false;
        // For HEAD, send drops body bytes, but the headers, including the computed Content-length,
        // are still written.
        noBody = "HEAD".equalsIgnoreCase(method);
        // The badRequest test comes first because a bad request leaves method null.
        if (!badRequest && protocol.equals("DSAP/1.0") && method.equalsIgnoreCase("CONNECT")) {
            dsapConnect();
            return;
        }
        HttpRequest req = jspDebug ? new JspDebugRequest(method, this) : new HttpRequest(method, this);
        HttpResponse resp = new HttpResponse();
        resp.init(this);
        CommData.setCurrentRequest(req);
        CommData.setCurrentUri(uri);
        // A session named by a cookie has updateTime called before the servlet runs.
        Session session = findSession();
        if (session != null) {
            session.updateTime();
            req.setSession(session);
        }
        try {
            if (badRequest)
                resp.sendError(400, "Bad Request");
            else {
                String host = reqHeaders.get("Host");
                // Strips a port only after the last ']': "host:8080" gives "host", "[::1]:80"
                // gives "[::1]", and "[::1]" stays whole.
                if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']'))
                    host = host.substring(0, host.lastIndexOf(':'));
                Context.getDispatcher(query == null ? uri : uri + "?" + query, req, host).doService(req, resp);
            }
        } catch (Throwable t) {
            // Stored under both names; the second is the one PageContext.getException reads on a
            // JSP error page.
            req.setAttribute("obvetor.servlet.exception", t);
            req.setAttribute("javax.servlet.jsp.jspException", t);
            try {
                Context ctx = req.getCtx();
                if (ctx != null)
                    ctx.getExceptionHandler(req, t).doService(req, resp);
                else
                    resp.sendError(500);
            } catch (Throwable t2) {
                // A failure in the error handling is printed, and the response is still closed
                // below.
                t2.printStackTrace();
            }
        }
        // Fetched again because the servlet may have created a session during service. Any session
        // is saved after each request.
        session = req.getSessionInternal();
        if (session != null)
            session.saveSession();
        // If nothing was committed, close sets Content-length to the buffered size; a chunked body
        // gets its final zero chunk.
        resp.close();
        close();
        AdminServer.countAccess();
        if (accessLog != null) {
            StringBuffer sb = CommData.getStringBuffer();
            long now = System.currentTimeMillis();
            PrintWriter out = accessLog.getLogOutput(now, sb);
            String ref = reqHeaders.get("Referer");
            // The log line holds the client address, method, uri, final status, elapsed
            // milliseconds and the referer or "-".
            sb.append(' ').append(req.getRemoteAddr()).append(' ').append(method).append(' ').append(uri)
                    .append(' ').append(status).append(' ').append(now - start).append(' ')
                    .append(ref == null ? "-" : ref);
            // The log writer is shared across worker threads, so each line is printed under its
            // lock.
            synchronized (out) {
                out.println(sb.toString());
            }
        }
    }

    // the first JSESSIONID cookie that names a live session
    Session findSession() {
        String[] cookies = reqHeaders.getAll("Cookie");
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            StringTokenizer st = new StringTokenizer(cookies[i], ";");
            while (st.hasMoreTokens()) {
                String c = st.nextToken().trim();
                if (c.startsWith(Session.sessionCookieStart)) {
                    // A cookie whose id names no live session is skipped, so a later JSESSIONID
                    // cookie can still match.
                    Session s = Session.lookupSession(c.substring(Session.sessionCookieStart.length()));
                    if (s != null)
                        return s;
                }
            }
        }
        return null;
    }

    /**
     * CONNECT target DSAP/1.0: hands the raw connection to the CSW or ION support, answering
     * "_1" first, or refuses with "_0" and a reason.
     */
    void dsapConnect() throws IOException {
        persistent = false;
        String target = URLDecoder.decode(uri + (query == null ? "" : "?" + query), "UTF-8");
        // The service is whatever follows the first colon: "host:csw" gives "csw". With no colon,
        // indexOf gives -1 and the whole target is compared.
        String svc = target.substring(target.indexOf(':') + 1);
        Server srv = null;
        if (svc.equals("csw"))
            srv = CswSupport.getInstance();
        else if (svc.equals("ion"))
            srv = IonSupport.getInstance();
        String refusal = srv == null ? "Service " + target + " is not available" : null;
        String auth = reqHeaders.get("Authorization");
        if (srv != null) {
            // Basic credentials are decoded as ISO-8859-1 and split at the first colon. Without
            // them, an empty user and password still go to authCheck.
            String up = auth == null || !auth.startsWith("Basic ") ? ""
                    : new String(Context.authDecoder.decode(auth.substring(6).trim()), "ISO-8859-1");
            int c = up.indexOf(':');
            if (!srv.authCheck(c < 0 ? up : up.substring(0, c), c < 0 ? "" : up.substring(c + 1)))
                refusal = "Authorization failed";
        }
        if (refusal != null) {
            // Refusals go straight to the socket, with no status line or headers.
            byte[] b = ("_0\r\n" + refusal + "\r\n").getBytes("ISO-8859-1");
            directWrite(b, 0, b.length);
            directFlush();
            return;
        }
        directWrite("_1\r\n".getBytes(), 0, 4);
        directFlush();
        // From here on, read passes raw socket bytes until the stream ends, and readData no longer
        // drains.
        dsap = true;
        remaining = Long.MAX_VALUE;
        // The service's output stream writes directly, bypassing buf, commit and chunking.
        srv.onConnect(target, this, new ServletOutputStream() {
            public void write(int b) throws IOException { directWrite(b); }
            public void write(byte[] b, int off, int len) throws IOException { directWrite(b, off, len); }
            public void flush() throws IOException { directFlush(); }
        });
    }

    /**
     * Closes the socket, whatever is left unread.
     */
    public void discardClose() {
        // Clearing these stops moreBody before the socket is closed.
        dsap = false;
        remaining = 0;
        if (net != null)
            closeStream();
    }

    /* ********************
        response side
       ******************** */

    public void addHeader(String name, String value) { respHeaders.add(name, value); }

    public void setStatusCode(int code, String msg) {
        status = code;
        // A null message becomes "", so the status line still has the form "HTTP/1.1 204 ".
        statusMsg = msg == null ? "" : msg;
    }

    // the response has no body: a length of 0 (none for 204 and 304)
    public void setNullContentLength() { nullContentLength = true; }

    public void resetPersistent() { persistent = false; }

    public void setCharset(String s) { charset = s; }

    public boolean isCommitted() { return committed; }

    public void discardWriteBuffer() { count = 0; }

    public void disable() { disabled = true; }

    public void enable() { disabled = false; }

    public void setBufferSize(int size) {
        // The buffer never shrinks. The count pending bytes are copied into the larger buffer.
        if (size <= buf.length)
            return;
        byte[] b = new byte[size];
        System.arraycopy(buf, 0, b, 0, count);
        buf = b;
    }

    public int getBufferSize() { return buf.length; }

    public int getRemaining() { return buf.length - count; }

    public void write(int b) throws IOException {
        if (disabled || closed)
            return;
        if (count >= buf.length)
            flush();
        buf[count++] = (byte) b;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (disabled || closed)
            return;
        // Example: with a buffer of 8192 and count 8000, writing 500 bytes flushes and then
        // buffers them. Writing 10000 bytes flushes and then sends them at once, as a single chunk
        // when chunked.
        if (count + len > buf.length) {
            flush();
            if (len > buf.length) {
                send(b, off, len);
                return;
            }
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    // body bytes to the socket, as a chunk when chunked
    void send(byte[] b, int off, int len) throws IOException {
        // noBody covers HEAD, 204, 304 and setNullContentLength. A zero length is skipped because
        // a zero-size chunk would end the chunked body.
        if (noBody || len == 0)
            return;
        if (chunkedOut) {
            // The chunk size goes in hex: 300 bytes give "12c" followed by CRLF.
            byte[] h = (Integer.toHexString(len) + "\r\n").getBytes();
            directWrite(h, 0, h.length);
        }
        directWrite(b, off, len);
        if (chunkedOut)
            directWrite("\r\n".getBytes(), 0, 2);
    }

    /**
     * Commits the status line and headers, then sends the buffer.
     */
    public void flush() throws IOException {
        if (net == null || closed)
            return;
        commit();
        send(buf, 0, count);
        count = 0;
    }

    public void realFlush() throws IOException {
        flush();
        // flush only hands bytes to directWrite; directFlush pushes them out to the connection.
        if (net != null)
            directFlush();
    }

    /**
     * Ends the body (the length is known when nothing was sent yet); the socket stays open.
     */
    public void close() throws IOException {
        if (net == null || closed)
            return;
        // A response that fits in the buffer and closes without a flush is sent with an exact
        // Content-length instead of chunks. Example: 1200 buffered bytes give "Content-length:
        // 1200".
        if (!committed && !nullContentLength && !respHeaders.hasKey("Content-length"))
            respHeaders.set("Content-length", String.valueOf(count));
        flush();
        // The zero-size chunk and the blank line end a chunked body.
        if (chunkedOut && !noBody)
            directWrite("0\r\n\r\n".getBytes(), 0, 5);
        directFlush();
        // After this, writes and flushes are ignored until processRequest resets the flags.
        closed = true;
    }

    public void commit() throws IOException {
        if (committed || net == null)
            return;
        committed = true;
        // 204 and 304 carry no Content-length header at all; a response marked with
        // setNullContentLength gets "0".
        if (nullContentLength || status == 204 || status == 304) {
            noBody = true;
            respHeaders.remove("Content-length");
            if (status != 204 && status != 304)
                respHeaders.set("Content-length", "0");
        } else if (!respHeaders.hasKey("Content-length")) {
            // When the length is unknown, HTTP/1.1 uses chunks; HTTP/1.0 closes the connection to
            // mark the end of the body.
            if (http11)
                chunkedOut = true;
            else
                persistent = false;
        }
        String ct = respHeaders.get("Content-type");
        // The charset is added only when a content type is set and names no charset of its own.
        if (charset != null && ct != null && ct.toLowerCase().indexOf("charset") == -1)
            respHeaders.set("Content-type", ct + "; charset=" + charset);
        StringBuffer sb = new StringBuffer(256);
        sb.append(http11 ? "HTTP/1.1 " : "HTTP/1.0 ").append(status).append(' ').append(statusMsg).append("\r\n");
        sb.append(serverIdent);
        sb.append("Date: ").append(FmtUtils.dateFormat(System.currentTimeMillis())).append("\r\n");
        String[] keys = respHeaders.getKeyList();
        String[] tmp = new String[1];
        for (int i = 0; i < respHeaders.getSize(); i++) {
            String[] v = respHeaders.getValue(i, tmp);
            // Each value of a repeated header becomes its own header line.
            for (int j = 0; j < v.length; j++)
                sb.append(keys[i]).append(": ").append(v[j]).append("\r\n");
        }
        if (chunkedOut)
            sb.append("Transfer-Encoding: chunked\r\n");
        // HTTP/1.0 needs an explicit keep-alive to stay open; HTTP/1.1 needs an explicit close to
        // end.
        if (!persistent)
            sb.append("Connection: close\r\n");
        else if (!http11)
            sb.append("Connection: Keep-Alive\r\n");
        sb.append("\r\n");
        // The header block is encoded as ISO-8859-1, one byte per char.
        byte[] b = sb.toString().getBytes("ISO-8859-1");
        directWrite(b, 0, b.length);
    }
}
