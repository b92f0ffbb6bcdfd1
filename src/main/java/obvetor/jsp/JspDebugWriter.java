/*
 * Extends this package's JspWriter so that each call first goes to the superclass output and the
 * same text is then mirrored into a local buffer. The listener set through setDebugPage then
 * receives the whole mirrored text after every call. clearBuffer empties both the superclass
 * buffer and the mirror and reports "" to the listener. JspDebugBodyContent reads debugPage from
 * this writer, so nested body content reports to the same listener. Output written before
 * setDebugPage is mirrored but reported only at the next call.
 */
package obvetor.jsp;

import obvetor.server.servlets.Response;

import java.io.IOException;

public class JspDebugWriter extends JspWriter
{
   /**
    * Only clearBuffer in this class empties the mirror, so it grows with everything written since
    * the last such call.
    */
   StringBuffer buf=new StringBuffer();
   /**
    * Set through setDebugPage and copied by JspDebugBodyContent; when it is null, text is still
    * mirrored but not reported.
    */
   JspDebugOutput debugPage=null;

   public JspDebugWriter(int bufferSize,boolean autoFlush,Response outputCommChannel)
   { super(bufferSize,autoFlush,outputCommChannel); }

   public void setDebugPage(JspDebugOutput debugPage) { this.debugPage=debugPage; }

   public void write(int c) throws IOException
   {
      // The superclass call comes first, so if it throws IOException the text is neither mirrored
      // nor reported.
      super.write(c);
      // The int is cast to char, which keeps only its low 16 bits.
      buf.append((char)c);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void write(char[] cbuf,int off,int len) throws IOException
   {
      // Copies len characters starting at off one by one, moving off and len as local counters.
      super.write(cbuf,off,len);
      while(len-->0) buf.append(cbuf[off++]);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(boolean b) throws IOException
   {
      super.print(b);
      buf.append(b);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void newLine() throws IOException
   {
      super.newLine();
      // The separator is read from system properties on each call.
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(char c) throws IOException
   {
      super.print(c);
      buf.append(c);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(int i) throws IOException
   {
      super.print(i);
      buf.append(i);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(long l) throws IOException
   {
      super.print(l);
      buf.append(l);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(float f) throws IOException
   {
      super.print(f);
      buf.append(f);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(double d) throws IOException
   {
      super.print(d);
      buf.append(d);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(char[] arr) throws IOException
   {
      super.print(arr);
      buf.append(arr);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(String s) throws IOException
   {
      super.print(s);
      buf.append(s);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(Object obj) throws IOException
   {
      super.print(obj);
      // String.valueOf turns a null object into "null" instead of failing.
      buf.append(String.valueOf(obj));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println() throws IOException
   {
      super.println();
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(boolean x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(char x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(int x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(long x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(float x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(double x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(char[] x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(String x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(Object x) throws IOException
   {
      super.println(x);
      buf.append(x);
      buf.append(System.getProperty("line.separator"));
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void clearBuffer() throws IOException
   {
      super.clearBuffer();
      buf.setLength(0);
      // The mirror is now empty, so the listener receives "" and can clear what it shows.
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }
}
