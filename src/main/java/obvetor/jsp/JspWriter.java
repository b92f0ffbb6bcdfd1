/*
 * Adapts the server's response print writer to the JSP writer API, sending all output straight
 * through that writer rather than through a buffer of its own. The constructor enables exception
 * catching on the response. Each print, println, newLine, flush and close call then writes and
 * afterwards polls the response for a recorded IOException, rethrowing it to the page. clear and
 * clearBuffer drop output still held in the underlying HttpStream, and getRemaining reports that
 * stream's remaining space.
 */
package obvetor.jsp;

import obvetor.server.common.HttpStream;
import obvetor.server.common.NullStream;
import obvetor.server.servlets.Response;
import obvetor.server.servlets.ResponsePrintWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class JspWriter extends javax.servlet.jsp.JspWriter
{
    ResponsePrintWriter pw;
    Response resp;
    /**
     * Holds the exception last read back from the response; each checking call overwrites it
     * before testing for null.
     */
    IOException io;

    public JspWriter(int buffer, boolean autoflush, Response resp)
    {
        // Buffer size and autoflush go only to the superclass; writes in this class bypass any
        // buffering there.
        super(buffer, autoflush);
        this.resp = resp;
        try
            {
                // The cast requires the response writer to be a ResponsePrintWriter, since
                // clearBuffer and getRemaining use its stream accessors. The constructor cannot
                // declare IOException, so it is wrapped unchecked.
                this.pw = (ResponsePrintWriter) resp.getWriter();
            }
        catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
	// With catching on, write errors are stored on the response for the print methods to poll.
	resp.setCatchIOException(true);
    }
    public void write(char[] cbuf, int off, int len) throws IOException
    {
	pw.write(cbuf, off, len);
    }
    
    public PrintWriter getPrintWriter() 
    {
    	return pw;
    }
    
    public void resetStream()
    {
        this.pw.flush();
    }
    public void print(boolean b) throws IOException
    {
	pw.print(b);
	if ((io = resp.getIOException()) != null) {
	    // Refreshes the stored exception's stack trace so it points at this print call before the
	    // same object is thrown.
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void newLine() throws IOException
    {
	// Uses the platform separator, so the bytes differ by host, for example "\r\n" or "\n".
	pw.print(System.getProperty("line.separator"));
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void print(char c) throws IOException
    {
	pw.print(c);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void print(int i) throws IOException
    {
	pw.print(i);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void print(long l) throws IOException
    {
	pw.print(l);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void print(float f) throws IOException
    {
	pw.print(f);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void print(double d) throws IOException
    {
	pw.print(d);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void print(char[] s) throws IOException
    {
	pw.print(s);
    	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void print(String s) throws IOException
    {
	pw.print(s);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void print(Object obj) throws IOException
    {
	pw.print(obj);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println() throws IOException
    {
        pw.println();
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(boolean x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(char x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(int x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(long x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(float x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(double x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(char[] x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(String x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void println(Object x) throws IOException
    {
        pw.println(x);
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void clear() throws IOException
    {
        // Only clear checks for a committed response; clearBuffer discards regardless.
        if (this.pw.getResponse().isCommitted()) {
            throw new IOException("Stream is already committed");
        }
        clearBuffer();
    }
    public void clearBuffer() throws IOException
    {
        HttpStream stream = pw.getStream();
        // Routes the flush into the null stream so characters pending in the print writer are
        // dropped instead of reaching the client.
        pw.setStream(NullStream.getInstance());
        this.pw.flush();
	// Then drops whatever the HttpStream already buffered before the real stream is restored for
	// later output.
	stream.discardWriteBuffer();
        this.pw.setStream(stream);
    }
    public void flush() throws IOException
    {
        pw.flush();
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public void close() throws IOException
    { 
        this.pw.close();
	if ((io = resp.getIOException()) != null) {
	    io.fillInStackTrace();
	    throw io;
	}
    }
    public int getRemaining()
    {
        // Flushing first moves pending characters into the stream, so the remaining count reflects
        // them.
        this.pw.flush();
        return this.pw.getStream().getRemaining();
    }

}
