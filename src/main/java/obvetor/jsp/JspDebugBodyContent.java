/*
 * Works like BodyContent but also reports to a JspDebugOutput listener: after each write, print,
 * println, newLine or clear it passes the whole collected text to that listener. The listener is
 * taken from the enclosing writer when the object is built. That enclosing writer is either a
 * JspDebugWriter or another JspDebugBodyContent, so all nested bodies on one page report to the
 * listener set on the page writer. With any other enclosing writer debugPage stays null, and every
 * method then behaves just like BodyContent.
 */
package obvetor.jsp;

import java.io.IOException;

public class JspDebugBodyContent extends BodyContent
{
   /**
    * This class sets it only in the constructor, and a null value turns off all reporting.
    */
   JspDebugOutput debugPage=null;

   public JspDebugBodyContent(javax.servlet.jsp.JspWriter enclosingWriter)
   {
      super(enclosingWriter);
      // For example, if the page writer is a JspDebugWriter and body A encloses body B, then A
      // copies the writer's listener and B copies A's, so all three share one.
      if(enclosingWriter instanceof JspDebugWriter) debugPage=((JspDebugWriter)enclosingWriter).debugPage;
      else if(enclosingWriter instanceof JspDebugBodyContent) debugPage=((JspDebugBodyContent)enclosingWriter).debugPage;
   }

   public void clear() throws IOException
   {
      super.clear();
      // After clearing, buf is empty, so the listener receives "" and can reset its display.
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void clearBuffer() throws IOException
   {
      super.clearBuffer();
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void newLine() throws IOException
   {
      super.newLine();
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(boolean b) throws IOException
   {
      super.print(b);
      // The listener gets the entire buffer each time, not just the new piece: print("ab") and
      // then print('c') report "ab" and then "abc".
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(char c) throws IOException
   {
      super.print(c);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(int i) throws IOException
   {
      super.print(i);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(long l) throws IOException
   {
      super.print(l);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(float f) throws IOException
   {
      super.print(f);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(double d) throws IOException
   {
      super.print(d);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(char[] cArray) throws IOException
   {
      super.print(cArray);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(String s) throws IOException
   {
      super.print(s);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void print(Object obj) throws IOException
   {
      super.print(obj);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println() throws IOException
   {
      super.println();
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(boolean b) throws IOException
   {
      super.println(b);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(char c) throws IOException
   {
      super.println(c);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(int i) throws IOException
   {
      super.println(i);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(long l) throws IOException
   {
      super.println(l);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(float f) throws IOException
   {
      super.println(f);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(double d) throws IOException
   {
      super.println(d);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(char[] cArray) throws IOException
   {
      super.println(cArray);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(String s) throws IOException
   {
      super.println(s);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void println(Object o) throws IOException
   {
      super.println(o);
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

   public void write(char[] cbuf,int off,int len) throws IOException
   {
      super.write(cbuf,off,len);
      // Writer.write(String) and write(int), inherited from java.io.Writer, end up in this method,
      // so those calls are reported as well.
      if(debugPage!=null) debugPage._onOutput(buf.toString());
   }

}
