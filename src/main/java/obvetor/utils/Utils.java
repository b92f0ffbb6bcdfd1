/*
 * Static helpers for the server: backslash and HTML escaping, trimming stack traces, adding a
 * query parameter to a URL, parsing dates by trying locale formats in turn, and converting String
 * arrays to typed arrays. Two methods only forward to the shared ServerMain.jConnect object. The
 * only shared mutable state is isLocal, which printStackTrace computes lazily and then reuses.
 * dateFormatTypes drives the fallback loop in parseDate. main reads lines from standard input and
 * prints what parseDate makes of them, for manual testing.
 */
package obvetor.utils;

import obvetor.server.ServerMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class Utils extends ClassLoader
{
  /**
   * Preferred date formats
   */
  static int[] dateFormatTypes =
  {
    DateFormat.SHORT,
    DateFormat.MEDIUM,
    DateFormat.LONG,
    DateFormat.FULL
  };
  
  /**
   * Scan for characters requiring quoting.
   * @param stringText String to scan.
   * @return Index of first char to quote or -1 if string valid
   */
  static int needsQuoting(String stringText)
  {
    // The case list must match the escapes in quoteString, which copies everything before this
    // index unchanged; for example "ab\"c" gives 2, and null input throws NullPointerException.
    int len = stringText.length();
    for(int i=0;i<len;i++)
    {
      switch(stringText.charAt(i))
      {
        case '\\' :
        case '\n' :  //NL
        case '\t' :  //TB
        case '\r' :  //CR
        case '\f' :  //FF
        case '\b' :  //BS
        case '"' :
        case '\'' :
          return i;
      }
    }
    return -1;
  }
  
  /**
   * Quote non-display chars, '\' and '"' with '\'.
   * @param stringText String to quote.
   * @return Quoted String.
   */
  public static String quoteString(String stringText)
  {
    //Quick check on arg string
    int needsquote = needsQuoting(stringText);
    // When nothing needs escaping, the same String object is returned and no copy is made.
    if(needsquote==-1)
      return stringText;
    
    //Build result
    int len = stringText.length();
    // Copies the whole text, then truncates at the first escapable index so only the unchanged
    // prefix remains; the 10 spare chars leave room for a few escapes. For example "a\tb" with
    // needsquote 1 keeps "a", then appends backslash-t and "b", giving the four chars a,
    // backslash, t, b.
    StringBuffer sbuff = new StringBuffer(len+10);
    sbuff.append(stringText);
    sbuff.setLength(needsquote);
    for(int i=needsquote;i<len;i++)
    {
      char c = stringText.charAt(i);
      switch(c)
      {
        case '\\' :
          sbuff.append("\\\\");
          break;
        case '\b' :  //BS
          sbuff.append("\\b");
          break;
        case '\t' :  //TB
          sbuff.append("\\t");
          break;
        case '\n' :  //NL
          sbuff.append("\\n");
          break;
        case '\f' :  //FF
          sbuff.append("\\f");
          break;
        case '\r' :  //CR
          sbuff.append("\\r");
          break;
        case '"' :
          sbuff.append("\\\"");
          break;
        case '\'' :
          sbuff.append("\\'");
          break;
        // Characters not listed, including other control chars, are copied as they are.
        default:
          sbuff.append(c);
      }
    }
    return sbuff.toString();
  }
  
  public static boolean getJspModified(Object source, String file, long lastModified)
  {
    // Fails with NullPointerException if ServerMain.jConnect has not been set yet.
    return ServerMain.jConnect.checkFileModified(source, file,lastModified);
  }
  
  public static File getCompFile(File inputFile, String basedir,File outputFile,String className,Vector errors) throws IOException
  {
    // Passes every argument straight to ServerMain.jConnect.jcomp and returns its File; errors is
    // whatever Vector that call fills.
    return ServerMain.jConnect.jcomp(inputFile, basedir,outputFile,className,errors);
  }
  /**
   * Quotes input string for use in HTML display.
   * @return HTML safe quoted text
   * @param text Text to quote
   */
  public static String quoteForHtmlDisplay(String text)
  {
    // Fast path: text with neither '<' nor '>' comes back as the same object. Only angle brackets
    // are escaped; '&' and quotes pass through, so "a<b & c" becomes "a&lt;b & c".
    if ( text.indexOf('<') == -1 && text.indexOf('>') == -1 )
    {
      return text;
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      for ( int i=0; i<text.length();++i )
      {
        char c = text.charAt(i);
        if ( c == '<' )
          sb.append("&lt;");
        else if ( c == '>' )
          sb.append("&gt;");
        else
          sb.append(c);
      }
      return sb.toString();
    }
  }
  
  /**
   * Cache for the marker file check in printStackTrace: 0 means not checked yet, 1 means the file
   * exists (print full traces), 2 means it does not (cut traces). It is not synchronized, so
   * threads making their first calls at the same time may each do the check.
   */
  static int isLocal = 0;
  
  public static void printStackTrace(Throwable throwable, PrintStream ps)
  {
    // Defaults to printing the first "obvetor." frame before the cut.
    printStackTrace(throwable, ps, true);
  }
  
  /**
   * Prints a stack trace; unless running locally, output stops at the first
   * "obvetor." frame, which is printed only if includeTopObvetor is set.
   */
  public static void printStackTrace(Throwable throwable, PrintStream ps, boolean includeTopObvetor)
  {
    // Reflective calls wrap the real exception, so the target's trace is printed instead of the
    // wrapper's; a null target keeps the wrapper.
    if(throwable instanceof InvocationTargetException)
    {
      Throwable throwable1 = ((InvocationTargetException) throwable).getTargetException();
      if(throwable1 != null)
        throwable = throwable1;
    }
    
    // The file is looked up only on the first call; its presence at this fixed path switches
    // trimming off for the life of the class.
    if(isLocal == 0)
      isLocal = (new File("C:\\BlazixServer\\_islocal_.islocal")).exists() ? 1 : 2 ;
    
    try
    {
      // Renders the trace into a string so that it can be read back line by line and cut.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      throwable.printStackTrace(pw);
      pw.flush();
      sw.flush();
      BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
      String st;
      while ((st = br.readLine()) != null)
      {
        // Cuts at the first line mentioning "obvetor.", which leaves out frames below the first
        // application call.
        if(isLocal != 1  && st.indexOf("obvetor.") >= 0)
        {
          if (includeTopObvetor)
            ps.println(st);
          break;
        }
        ps.println(st);
      }
    }
    catch(Exception exception1)
    {
      // If reading the rendered trace fails, the whole untrimmed trace is printed instead.
      throwable.printStackTrace(ps);
    }
  }
  
  /**
   * Adds name=value, each URL-encoded as UTF-8, as the first query parameter: "/p" with ("a","1")
   * gives "/p?a=1", and "/p?x=2" gives "/p?a=1&x=2".
   */
  public static String insertParameter(String url, String name, String value)
  {
    StringBuffer returnUrl = new StringBuffer(url);
    // get position of '?', if any
    int parm_start;
    
    parm_start = url.indexOf('?');
    
    try
    {
      if(parm_start == -1)
      {
        // no parameters
        returnUrl.append('?');
        returnUrl.append(URLEncoder.encode(name,"UTF-8"));
        returnUrl.append('=');
        returnUrl.append(URLEncoder.encode(value,"UTF-8"));
        return returnUrl.toString();
      }
      // Every insert uses the same index, so the pieces go in reverse ('&', value, '=', name) and
      // read name=value& right after the '?'.
      parm_start++;  // skip the '?'
      // add my parameter
      returnUrl.insert(parm_start, '&');
      returnUrl.insert(parm_start, URLEncoder.encode(value,"UTF-8"));
      returnUrl.insert(parm_start, '=');
      returnUrl.insert(parm_start, URLEncoder.encode(name,"UTF-8"));
    } catch (UnsupportedEncodingException uee) {}
    return returnUrl.toString();
  }      
  
  /** Parses a date using the locale's standard DateFormat styles.
   * Tries a few common date/time styles first, then every combination
   * of date and time styles, date-only and time-only formats.
   * @param text String to parse
   * @param locale Locale for standard parsing methods
   * @return  Date object
   * @throws ParseException if text could not be parsed
   */
  public static Date parseDate(String text,Locale locale) throws ParseException
  {
    // Each early attempt catches any exception, including one from null text, and falls through to
    // the next format.
    try
    {
      return DateFormat.
          getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).
          parse(text);
    }
    catch(Exception ex1)
    {}
    
    try
    {
      return DateFormat.
          getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).
          parse(text);
    }
    catch(Exception ex1)
    {}
    
    try
    {
      return DateFormat.
          getDateInstance(DateFormat.MEDIUM,locale).
          parse(text);
    }
    catch( Exception ex1 )
    {}
    
    try
    {
      return DateFormat.
          getTimeInstance(DateFormat.MEDIUM,locale).
          parse(text);
    }
    catch( Exception ex1 )
    {}
    
    try
    {
      return DateFormat.
          getDateInstance(DateFormat.SHORT,locale).
          parse(text);
    }
    catch( Exception ex1 )
    {}
    
    try
    {
      return DateFormat.
          getTimeInstance(DateFormat.SHORT,locale).
          parse(text);
    }
    catch( Exception ex1 )
    {}
    
    //double loop: date style x time style; the extra index means date-only or time-only
    DateFormat format;
    // i and j run from 0 up to the length inclusive: i at the length with j below it gives a
    // time-only format, j at the length with i below it gives a date-only format, and both at the
    // length is skipped. With 4 styles that makes 16 date-time, 4 date-only and 4 time-only
    // formats, with the date style in the outer loop.
    for(int i=0;i<=dateFormatTypes.length;++i)
    {
      for(int j=0;j<=dateFormatTypes.length;++j)
      {
        if(i<dateFormatTypes.length)
        {
          if(j<dateFormatTypes.length)
          {
            format=DateFormat.getDateTimeInstance(dateFormatTypes[i],dateFormatTypes[j],locale);
          }
          else
            format=DateFormat.getDateInstance(dateFormatTypes[i],locale);
        }
        else
          if(j<dateFormatTypes.length)
            format=DateFormat.getTimeInstance(dateFormatTypes[j],locale);
          else
            continue;
        
        // Only ParseException is caught here, unlike the attempts above, so any other exception
        // leaves the method.
        try
        {
          Date date=format.parse(text);
          if(date==null)
            continue;
          
          return date;
        } //try
        catch(ParseException ex1) {}
      } //j
    } //i
    
    //It failed with a non valid format
    throw new ParseException("Non-standard date format for locale "+locale.toString(),0);
  }
  
  /**
   * Like every stringTo...Array method below, returns null rather than an empty array for null or
   * zero-length input. An element that fails to parse ends the call with the parser's exception,
   * so no partial array is returned.
   */
  public static int[] stringToIntArray(String[] input)
  {
    int output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new int[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Integer.parseInt(input[i]);
    }
    
    return output;
  }
  
  public static Integer[] stringToIntegerArray(String[] input)
  {
    Integer output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new Integer[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Integer.valueOf(input[i]);
    }
    
    return output;
  }
  
  public static short[] stringToShortArray(String[] input)
  {
    short output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new short[input.length];
      
      // Values outside -32768..32767 throw NumberFormatException instead of wrapping around.
      for(int i=0;i<input.length;i++)
        output[i] = Short.valueOf(input[i]).shortValue();
    }
    
    return output;
  }
  
  public static Short[] stringToShort2Array(String[] input)
  {
    Short output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new Short[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Short.valueOf(input[i]);
    }
    
    return output;
  }
  
  public static long[] stringToLongArray(String[] input)
  {
    long output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new long[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Long.valueOf(input[i]).longValue();
    }
    
    return output;
  }
  
  public static Long[] stringToLong2Array(String[] input)
  {
    Long output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new Long[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Long.valueOf(input[i]);
    }
    
    return output;
  }
  
  public static byte[] stringToByteArray(String[] input)
  {
    byte output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new byte[input.length];
      
      // Only -128..127 is accepted; "200" throws NumberFormatException.
      for(int i=0;i<input.length;i++)
        output[i] = Byte.valueOf(input[i]).byteValue();
    }
    
    return output;
  }
  
  public static Byte[] stringToByte2Array(String[] input)
  {
    Byte output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new Byte[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Byte.valueOf(input[i]);
    }
    
    return output;
  }
  
  public static char[] stringToCharArray(String[] input)
  {
    char output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new char[input.length];
      
      // Only the first char of each string is kept, so "abc" gives 'a'; an empty string throws
      // StringIndexOutOfBoundsException.
      for(int i=0;i<input.length;i++)
        output[i] = input[i].charAt(0);
    }
    
    return output;
  }
  
  public static Character[] stringToCharacterArray(String[] input)
  {
    Character output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new Character[input.length];
      
      // Same first-char rule as stringToCharArray, boxed.
      for(int i=0;i<input.length;i++)
        output[i] = new Character(input[i].charAt(0));
    }
    
    return output;
  }
  
  public static double[] stringToDoubleArray(String[] input)
  {
    // The same null-for-empty rule as the other converters, written here as an early return.
    if(input == null || input.length == 0)
      return null;
    
    double output[] = new double[input.length];
    
    for(int i=0;i<input.length;i++)
      output[i] = Double.valueOf(input[i]).doubleValue();
    
    return output;
  }
  
  public static Double[] stringToDouble2Array(String[] input)
  {
    if(input == null || input.length == 0)
      return null;
    
    Double output[] = new Double[input.length];
    
    for(int i=0;i<input.length;i++)
      output[i] = Double.valueOf(input[i]);
    
    return output;
  }
  
  public static float[] stringToFloatArray(String[] input)
  {
    float output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new float[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Float.valueOf(input[i]).floatValue();
    }
    
    return output;
  }
  
  public static Float[] stringToFloat2Array(String[] input)
  {
    Float output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new Float[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Float.valueOf(input[i]);
    }
    
    return output;
  }
  
  public static boolean[] stringToBooleanArray(String[] input)
  {
    boolean output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new boolean[input.length];
      
      // Boolean.valueOf never throws: only "true" in any letter case gives true, and anything
      // else, null included, gives false.
      for(int i=0;i<input.length;i++)
        output[i] = Boolean.valueOf(input[i]).booleanValue();
    }
    
    return output;
  }
  
  public static Boolean[] stringToBoolean2Array(String[] input)
  {
    Boolean output[] = null;
    
    if(input != null && input.length != 0)
    {
      output = new Boolean[input.length];
      
      for(int i=0;i<input.length;i++)
        output[i] = Boolean.valueOf(input[i]);
    }
    
    return output;
  }
  
  /**
   * The prompt is printed once. Lines are parsed with the default locale until an empty line or
   * end of input, and a failed parse prints its trace without ending the loop.
   */
  public static void main(String args[])
  {
    try
    {
      BufferedReader brin = new BufferedReader(new InputStreamReader(System.in));
      String line;
      System.out.print("Date: ");
      while((line = brin.readLine()) != null && !line.equals(""))
      {
        try
        {
          System.out.println("You entered: "+parseDate(line,Locale.getDefault()) );
        }
        catch( Exception ex1 )
        {
          ex1.printStackTrace();
        }
      } //while
    }
    catch(IOException ex)
    {
      ex.printStackTrace();
    }
  }
}
