/*
 * Converts between epoch milliseconds and the "Day, DD Mon YYYY HH:MM:SS Zone" text of HTTP date
 * headers. FileHandler compares parseDate results with file times for If-Modified-Since. Both
 * methods use a calendar from CommData unless a non-GMT zone is named.
 */
package obvetor.server.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class FmtUtils {
   /** Parse a date in "Day, DD Mon YYYY HH:MM:SS Zone". */
   public static long parseDate(String str) throws IllegalArgumentException {
      // Commas, hyphens, spaces and colons all split tokens, so hyphenated day-month-year forms
      // parse like the comma form; a leading non-numeric token (the weekday) is skipped.
      StringTokenizer tok = new StringTokenizer(str, ",- :");
      try {
         String day = tok.nextToken();
         if(!Character.isDigit(day.charAt(0))) day = tok.nextToken();
         String month = tok.nextToken();
         String year = tok.nextToken();
         String hour = tok.nextToken();
         String min = tok.nextToken();
         String sec = tok.nextToken();
         String zone = tok.nextToken();
         // Position of the first three letters divided by 3 gives the zero-based Calendar month:
         // "mar" sits at 6, giving 2.
         int imonth = "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(month.substring(0, 3).toLowerCase()) / 3;
         int iyear = Integer.parseInt(year);
         if(iyear < 100) iyear += 2000;
         GregorianCalendar gc = null;
         // Other zones are looked up by upper-cased ID; TimeZone.getTimeZone returns GMT for IDs
         // it does not know.
         if(!zone.equalsIgnoreCase("GMT")) {
            try {
               TimeZone tz = TimeZone.getTimeZone(zone.toUpperCase());
               if(tz != null) gc = new GregorianCalendar(tz);
            } catch(Exception e) {}
         }
         if(gc == null) gc = CommData.getGCal();
         // clear() zeroes milliseconds and every field not set below, so the result is a whole
         // second.
         gc.clear();
         gc.set(iyear, imonth, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(min), Integer.parseInt(sec));
         return gc.getTime().getTime();
      } catch(Exception e) {
         throw new IllegalArgumentException(str);
      }
   }

   /** Converts a number to 2digit format. */
   static String twoDigitFormat(int v) {
      // Pads values below 10 with a zero: 7 gives "07", 12 gives "12".
      if(v > 9) return "" + v;
      return "0" + v;
   }

   /** Format date. */
   public static String dateFormat(long date) {
      Date ds = CommData.getDateObj();
      ds.setTime(date);
      GregorianCalendar cal = CommData.getGCal();
      cal.setTime(ds);
      // DAY_OF_WEEK is 1 for Sunday, so Wednesday (4) gives (4-1)*3 = 9 and "Wed"; MONTH is
      // already zero-based, so 11*3 = 33 picks "Dec".
      int a = (cal.get(Calendar.DAY_OF_WEEK) - 1) * 3;
      int b = cal.get(Calendar.MONTH) * 3;
      return "SunMonTueWedThuFriSat".substring(a, a+3) + ", "
       + twoDigitFormat(cal.get(Calendar.DAY_OF_MONTH)) + " "
       + "JanFebMarAprMayJunJulAugSepOctNovDec".substring(b, b+3) + " "
       + cal.get(Calendar.YEAR) + " "
       + twoDigitFormat(cal.get(Calendar.HOUR_OF_DAY)) + ":"
       + twoDigitFormat(cal.get(Calendar.MINUTE)) + ":"
       + twoDigitFormat(cal.get(Calendar.SECOND)) + " GMT";
   }
}
