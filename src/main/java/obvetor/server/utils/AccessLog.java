/*
 * Writes a daily access log, one file per local day, named from the prefix, the two-digit year,
 * month and day, and the suffix. init opens the current day's file in append mode and adds the
 * header only when the file is new. Callers then pass each entry's time to getLogOutput, which
 * switches to a fresh file once that time passes the next midnight, appends the entry's hh:mm:ss
 * to the given buffer and returns the current writer. The static turnover and base values set by
 * computeTurnover are shared by every instance and by printTime.
 */
package obvetor.server.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AccessLog {
   PrintWriter out = null;
   PrintWriter prev = null;
   /**
    * Epoch millis of the next local midnight. It is -1 until computeTurnover first runs, so a
    * getLogOutput call before init always triggers a switch.
    */
   static long turnover = -1;
   /**
    * Epoch millis of the start of the current local day, the zero point from which printTime
    * counts.
    */
   static long base = 0;
   String prefix = null;
   String suffix = null;
   String logfilename = null;
   /**
    * Guards the file switch and the delayed close of the previous day's writer.
    */
   Object lock = new Object();
   boolean bClosePrev = false;
   /**
    * Time after which the previous day's writer is closed.
    */
   long prevCloseTime = 0;
   PrintWriter toClose = null;

   /**
    * Writes the directive lines that open a log file, ending with the list of columns each entry
    * line follows.
    */
   void printHeader() {
        out.println("#Software: Blazix Web Server");
        out.println("#Version: 1.2");
        out.println("#Date: " + DateFormat.getDateInstance(DateFormat.LONG).format(new Date()));
        out.println("#Fields: time c-ip cs-method cs-uri-stem sc-status time-taken cs(Referer)");
        out.flush();
   }

   public void init(String prefix, String suffix) throws IOException {
      this.prefix = prefix;
      this.suffix = suffix;
      logfilename = computeTurnover(this.prefix, this.suffix);
      if (logfilename != null) {
          // Checked before opening, because opening in append mode creates the file.
          boolean doesExist = (new File(logfilename)).exists();
          out = new PrintWriter (new BufferedWriter(new FileWriter (logfilename, true)), true);
          toClose = null;
          if (! doesExist)
              printHeader();
          System.out.println ("Access log file: " + logfilename);
      }
   }

   static String twoField(int i)
   {
       String s = String.valueOf(i);
       // Pads single-digit values, so 7 becomes "07" and file names keep a fixed width and sort by
       // date.
       if (s.length() < 2)
           return "0" + s;
       return s;
   }

    public static String computeTurnover(String prefix, String suffix) {
        long millis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        String ret = null;
        // A name is built only when both parts are given; otherwise null is returned, yet turnover
        // and base below still move to the current day.
        if (prefix != null && suffix != null) {
            // log file name is prefix + yymmdd + suffix
            ret = prefix + twoField(cal.get(Calendar.YEAR) % 100)
                + twoField(1 + cal.get(Calendar.MONTH))
                + twoField(cal.get(Calendar.DAY_OF_MONTH)) + suffix;
        }
        // Truncates the current time to local midnight to get the start of the day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long dayStart = cal.getTimeInMillis();
        // Adding a calendar day rather than 86,400,000 ms keeps the next midnight correct across
        // month and year ends and daylight-saving changes.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        turnover = cal.getTimeInMillis();
        base = dayStart;
        return ret;
    }

    public PrintWriter getLogOutput(long logTime, StringBuffer sbuf)
                throws IOException {
      // The unlocked check keeps ordinary entries off the lock; it is repeated inside the lock so
      // that only one thread performs the switch.
      if (logTime > turnover) {
        synchronized(lock) {
          if (logTime > turnover)
          {
            prev = out;
            logfilename = computeTurnover(prefix, suffix);
            if (logfilename != null) {
               System.out.println ("Access log file switched to: " + logfilename);
               // The new day's file is opened without append, so any existing content is replaced,
               // and the header is then written unconditionally.
               out = new PrintWriter (new BufferedWriter(new FileWriter (logfilename)), true);
               toClose = prev;
               printHeader();
               // The previous writer stays open until ten minutes (600,000 ms) after the new day
               // starts, so threads that obtained it just before the switch can finish writing. It
               // is closed by the first call after that time, using the same double check.
               prevCloseTime = base + 600000;
               bClosePrev = true;
            }
          }
        }
      }
      if (bClosePrev && logTime > prevCloseTime) {
        synchronized(lock) {
          if (bClosePrev && logTime > prevCloseTime) {
            try {
               // Close errors are ignored; the writer is dropped either way.
               prev.close();
            } catch (Exception e) {}
            prev = null;
            toClose = null;
            bClosePrev = false;
          }
        }
      }
      printTime(logTime, sbuf);
      return out;
    }

   public static void printTime(long logTime, StringBuffer sbuf) {
      // Seconds since the start of the day, corrected by the change in the default zone's offset
      // between base and logTime so the result is wall-clock time on daylight-saving days.
      // Example: logTime = base + 3,723,000 ms with no offset change gives x = 3723, so s = 3, m =
      // 2, h = 1 and "01:02:03" is appended.
      int x = (int) ((logTime - base)/1000);
      x += (TimeZone.getDefault().getOffset(logTime) - TimeZone.getDefault().getOffset(base)) / 1000;
      int s = x % 60;
      x /= 60;
      int m = x % 60;
      x /= 60;
      int h = x;
      if (h < 10)
          sbuf.append('0');
      sbuf.append(h);
      sbuf.append(':');
      if (m < 10)
          sbuf.append('0');
      sbuf.append(m);
      sbuf.append(':');
      if (s < 10)
          sbuf.append('0');
      sbuf.append(s);
   }
}
