/*
 * Acts as a JSP body-content buffer that keeps everything written to it in an in-memory
 * StringBuffer instead of passing it to the enclosing writer. The enclosing writer is only handed
 * to the superclass. Every print, println, newLine and write call appends text to buf. getString,
 * getReader and writeOut then expose the collected text, and clear or clearBuffer empty it.
 * JspDebugBodyContent extends this class and reads buf after each write.
 */
package obvetor.jsp;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public class BodyContent extends javax.servlet.jsp.tagext.BodyContent
{
   /**
    * Package-visible so that JspDebugBodyContent can report the full collected text after each
    * call.
    */
   protected StringBuffer buf=new StringBuffer();
   /**
    * Read once when the class loads; newLine and every println variant append this platform line
    * separator.
    */
   static String nl=System.getProperty("line.separator");

   //-------------------------------------------------------------------------
   // Constructor
   //-------------------------------------------------------------------------

   public BodyContent(javax.servlet.jsp.JspWriter enclosingWriter) { super(enclosingWriter); }

   //-------------------------------------------------------------------------
   // javax.servlet.jsp.tagext.BodyContent  methods
   //-------------------------------------------------------------------------

   public Reader getReader()
   {
      // The reader works over the text as it is at call time, so later writes do not show up in
      // it.
      return new StringReader(getString());
   }

   public String getString() { return buf.toString(); }

   public void writeOut(Writer out) throws IOException
   {
      // buf is not cleared here, so calling writeOut twice writes the same text twice.
      out.write(buf.toString());
   }

   //-------------------------------------------------------------------------
   // javax.servlet.jsp.JspWriter  methods
   //-------------------------------------------------------------------------

   public void clear() throws IOException { buf.setLength(0); }

   /**
    * Behaves exactly like clear; on an empty buffer both just leave the length at zero.
    */
   public void clearBuffer() throws IOException { buf.setLength(0); }

   /**
    * Body content has nowhere to flush to, and its text reaches real output only through writeOut,
    * so flush always fails.
    */
   public void flush() throws IOException { throw new IOException("flush() is not valid on BodyContent's"); }

   public void close() throws IOException {}

   /**
    * StringBuffer grows as needed, so both the size and the remaining space are reported as
    * unbounded.
    */
   public int getBufferSize() { return javax.servlet.jsp.tagext.BodyContent.UNBOUNDED_BUFFER; }

   public int getRemaining() { return javax.servlet.jsp.tagext.BodyContent.UNBOUNDED_BUFFER; }

   public void newLine() throws IOException { buf.append(nl); }

   public void print(boolean b) throws IOException { buf.append(b); }

   public void print(char c) throws IOException { buf.append(c); }

   public void print(int i) throws IOException { buf.append(i); }

   public void print(long l) throws IOException { buf.append(l); }

   public void print(float f) throws IOException { buf.append(f); }

   public void print(double d) throws IOException { buf.append(d); }

   public void print(char[] cArray) throws IOException { buf.append(cArray); }

   public void print(String s) throws IOException { buf.append(s); }

   /**
    * A null String or Object is appended as "null", while a null char array makes StringBuffer
    * throw.
    */
   public void print(Object obj) throws IOException { buf.append(obj); }

   public void println() throws IOException { buf.append(nl); }

   public void println(boolean b) throws IOException { buf.append(b); buf.append(nl); }

   public void println(char c) throws IOException { buf.append(c); buf.append(nl); }

   public void println(int i) throws IOException { buf.append(i); buf.append(nl); }

   public void println(long l) throws IOException { buf.append(l); buf.append(nl); }

   public void println(float f) throws IOException { buf.append(f); buf.append(nl); }

   public void println(double d) throws IOException { buf.append(d); buf.append(nl); }

   public void println(char[] cArray) throws IOException { buf.append(cArray); buf.append(nl); }

   public void println(String s) throws IOException { buf.append(s); buf.append(nl); }

   public void println(Object o) throws IOException { buf.append(o); buf.append(nl); }

   /**
    * Appends len characters starting at off, and StringBuffer throws an index exception if that
    * range lies outside cbuf.
    */
   public void write(char cbuf[], int off, int len) throws IOException { buf.append(cbuf,off,len); }
}
