/*
 * Serves remote administration over TCP. init starts a listener thread only when both a port and a
 * password are configured. That listener accepts each connection, builds a fresh instance with
 * newInstance, hands it the socket and runs it on its own thread; process then checks the greeting
 * password and loops over named commands, each reply beginning with a success boolean. The
 * password, the server socket and the access statistics are static, so all instances share them. A
 * StatsKeeper thread folds the counts from countAccess into hourly and daily totals reported by
 * getStatus.
 */
package obvetor.server.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import java.util.Base64;

public abstract class AdminServer implements Runnable {
   /**
    * Shared with every per-connection instance, which checks greetings against it.
    */
   static String pwd = null;
   static ServerSocket serverSocket = null;
   Socket socket = null;
   String configFile = null;
   static Base64.Decoder dec = null;
   protected InputStream inputStream = null;
   protected InetAddress remote = null;
   /**
    * One hour and one day in milliseconds.
    */
   static final long HOUR = (long) 60 * 60 * 1000;
   static final long DAY = 24 * HOUR;
   /**
    * Accesses counted in the last completed hour; -1 until the first collection.
    */
   static int hCount = -1;
   /**
    * Accesses collected so far today, not including the still uncollected clientAccessCount.
    */
   static int dayCount = 0;
   /**
    * The previous day's total; -1 until the first day boundary has passed.
    */
   static int ydayCount = -1;
   static long startTime;
   /**
    * Start of the hour covered by the latest collection; getStatus labels its periods from it.
    */
   static long lastCollectionTime;
   static int clientAccessCount = 0;
   static String statsName = null;
   static StatsKeeper stats = null;

   /**
    * Synchronized on the class, the same monitor StatsKeeper holds while moving and resetting the
    * counter, so no access is lost between the read and the reset.
    */
   public static synchronized void countAccess() {
      ++clientAccessCount;
   }

   public static void startStatsKeeper(String name) {
      statsName = name;
      stats = new StatsKeeper();
      stats.start();
   }

   private static class StatsKeeper extends Thread {
      boolean stop = false;
      public void run() {
         setPriority(Thread.MIN_PRIORITY);
         startTime = System.currentTimeMillis();
         lastCollectionTime = startTime;
         // The next collection falls on the next whole epoch hour and is pushed one hour further
         // if that is under five minutes (300,000 ms) away, so the first hourly count spans at
         // least five minutes. A start three minutes before the hour therefore collects 63 minutes
         // later.
         long nextCollectionTime = ((lastCollectionTime + HOUR)/HOUR) * HOUR;
         if ((nextCollectionTime - startTime) < 300000)
            nextCollectionTime += HOUR;
         while (! stop) {
            try {
               // An interruption only ends the sleep early; the loop then collects as usual.
               sleep (nextCollectionTime - System.currentTimeMillis());
            } catch (InterruptedException e) {}
            if (stop)
               return;
            synchronized (AdminServer.class) {
               hCount = clientAccessCount;
               dayCount += clientAccessCount;
               clientAccessCount = 0;
            }
            // Adding 15 minutes before flooring to the hour snaps a wake-up that came slightly
            // early or late onto the intended hour. Waking at 59 minutes 58 seconds past an hour
            // yields the next whole hour.
            lastCollectionTime = ((System.currentTimeMillis() + 15 * 60 * 1000)/HOUR) * HOUR;

            // If it's the collection time for the start of a new day,
            // reset the dayCount.
            if (lastCollectionTime % DAY == 0) {
               // Multiples of DAY in epoch millis are UTC midnights, so the daily totals roll over
               // at UTC midnight, not local midnight.
               ydayCount = dayCount;
               dayCount = 0;
            }
            nextCollectionTime = lastCollectionTime + HOUR;
         }
      }
   }

   protected abstract AdminServer newInstance();
   protected abstract void startShutdown();

   /**
    * Reads admin.password and admin.port (default -1) and keeps the configuration file name for
    * getConfigFile.
    */
   public void init(Parameters config) {
      configFile = config.getFileName();
      init(config.lookup("admin.password"), config.lookupInt("admin.port", -1));
   }

   /**
    * Stores the password in the shared static field. It returns silently if neither value is set
    * and prints why administration is off if only one is set. Otherwise it binds the port and runs
    * this instance, which has no socket, as the accept loop.
    */
   public void init(String pwd, int port) {
      this.pwd = pwd;
      if (port == -1 && this.pwd == null)
         return;
      if (port == -1) {
         System.out.println("Admin port not specified, remote server administration will not be enabled");
         return;
      }
      if (this.pwd == null) {
         System.out.println("Admin password not specified, remote server administration will not be enabled");
         return;
      }
      try {
         serverSocket = new ServerSocket(port);
         new Thread(this).start();
      }
      catch (IOException e) {
         // A bind failure leaves administration disabled without stopping the caller.
         System.out.println("Failed to start remote administration: " + e.toString());
         return;
      }
   }

   void setSocket(Socket socket) {
      this.socket = socket;
   }

   public void run() {
      // A socket means this is a per-connection instance; no socket means it is the listener
      // started by init.
      if (this.socket != null) {
         DataInputStream inputStream = null;
         DataOutputStream outputStream = null;
         try {
            inputStream = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
            outputStream = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
            process(inputStream, outputStream);
         }
         catch (Exception e) {}
         // Streams and socket are flushed and closed whatever process threw. Each step has its own
         // try, so one failure does not skip the rest.
         if (outputStream != null)
            try { outputStream.flush(); } catch (Throwable e) {}
         if (outputStream != null)
            try { outputStream.close(); } catch (Throwable e) {}
         if (inputStream != null)
            try { inputStream.close(); } catch (Throwable e) {}
         try { this.socket.close(); } catch (Throwable e) {}
      } else {
         while (true) {
            try {
               Socket socket = serverSocket.accept();
               AdminServer as = newInstance();
               as.setSocket(socket);
               new Thread(as).start();
            }
            catch (Exception e) {
               // Accept errors are retried. The loop ends only once the shutdown command has
               // closed the server socket.
               if (serverSocket.isClosed())
                  return;
            }
         }
      }
   }

   /**
    * Reads the greeting, then serves commands until "close", "shutdown" or a false result from
    * processLine. Any IOException, including the client disconnecting, propagates to run, which
    * closes the connection.
    */
   void process(DataInputStream in, DataOutputStream out) throws IOException {
      boolean bDone = false;
      String str = in.readUTF();
      remote = socket.getInetAddress();
      // The greeting must be a fixed two-character prefix followed by the password in Base64.
      // Anything else is answered with false and "Version error".
      if (str.startsWith("6E")) {
         // Created on first use and then shared by all instances.
         if (dec == null)
            dec = Base64.getMimeDecoder();
         // The decoded text is compared, ignoring case, with the configured password. On a
         // mismatch the reply is false and "mismatch", and the connection is closed.
         if (! pwd.equalsIgnoreCase(new String(dec.decode(str.substring(2))))) {
            out.writeBoolean(false);
            out.writeUTF("mismatch");
            return;
         }
         out.writeBoolean(true);
         out.flush();
         while (true) {
            str = in.readUTF();
            if (str.equalsIgnoreCase("close")) {
               break;
            } else if (str.equalsIgnoreCase("viewlog")) {
               sendLog(in, out);
               out.flush();
            } else if (str.equalsIgnoreCase("newlog")) {
               try {
                  Logger.restartLogFiles();
                  out.writeBoolean(true);
               } catch (Exception e) {
                  out.writeBoolean(false);
                  out.writeUTF(e.toString());
               }
               out.flush();
            } else if (str.equalsIgnoreCase("file")) {
               upload(in, out);
               out.flush();
            } else if (str.equalsIgnoreCase("shutdown")) {
               // Acknowledges before closing the server socket so the client still receives the
               // reply. Closing the socket ends the accept loop. The stop flag ends StatsKeeper
               // only when it next wakes, since its sleep is not interrupted.
               out.writeBoolean(true);
               out.flush();
               try { serverSocket.close(); } catch (Exception e) {}
               if (stats != null)
                  stats.stop = true;
               startShutdown();
               break;
            } else if (str.equalsIgnoreCase("connect")) {
               out.writeBoolean(true);
               out.flush();
            } else if (str.equalsIgnoreCase("status")) {
               String s = getStatus();
               out.writeBoolean(true);
               if (s == null) {
                 out.writeUTF("Server is running\nDetailed status is not available");
               } else {
                 out.writeUTF(s);
               }
               out.flush();
            } else {
               // Unrecognized commands go to processLine; its default returns false, which ends
               // the session.
               bDone = processLine(str, in, out);
               out.flush();
               if (! bDone)
                  break;
            }
         }
      } else {
         out.writeBoolean(false);
         out.writeUTF("Version error");
      }
   }

   /**
    * Prints a byte count followed by its size in kilobytes with two decimals; in an English locale
    * 2048 prints "2048 (2.00K)".
    */
   void printRounded(PrintWriter out, NumberFormat nf, long n) {
      out.print(n);
      out.print(" (");
      out.print(nf.format((float) n/1024));
      out.println("K)");
   }


   protected String getStatus() {
      // Null when startStatsKeeper was never called; process then sends a fixed message instead.
      if (statsName == null)
         return null;
      StringWriter sw = new StringWriter();
      PrintWriter s = new PrintWriter(sw);
      s.print("Running since: ");
      s.println(new Date(startTime));
      DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
      s.print(statsName);
      s.println(" statistics");
      s.print("--  Since ");
      s.print(df.format(new Date(lastCollectionTime)));
      s.print(": ");
      // Accesses since the last collection that are not yet folded into any total.
      s.println(clientAccessCount);
      if (hCount >= 0) {
         s.print("--  ");
         s.print(df.format(new Date(lastCollectionTime - HOUR)));
         s.print("-");
         s.print(df.format(new Date(lastCollectionTime)));
         s.print(": ");
         s.println(hCount);
      }
      s.print("--  Today: ");
      // Today's figure adds the uncollected count to dayCount.
      s.println(dayCount + clientAccessCount);
      if (ydayCount >= 0) {
         s.print("--  Yesterday: ");
         s.println(ydayCount);
      }
      long totalMem = Runtime.getRuntime().totalMemory();
      long freeMem = Runtime.getRuntime().freeMemory();
      long usedMem = totalMem - freeMem;
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMinimumFractionDigits(2);
      nf.setMaximumFractionDigits(2);
      s.print("Total available memory: ");
      printRounded(s, nf, totalMem);
      s.print("Memory in use: ");
      printRounded(s, nf, usedMem);
      s.print("Free memory: ");
      printRounded(s, nf, freeMem);
      s.flush();
      return sw.toString();
   }

   /**
    * By default no upload directory is configured; an override may set error[0] to explain a
    * refusal to the client.
    */
   protected File getUploadDir(String str, String[] error) {
      return null;
   }

   /**
    * Ignores its argument and returns the file named by init(Parameters).
    */
   protected File getConfigFile(String str) {
      return new File(configFile);
   }

   /**
    * Null by default, which download reports as not configured.
    */
   protected File getDownloadFile(String str) {
      return null;
   }

   protected boolean processLine(String str, DataInputStream in, DataOutputStream out) throws IOException {
      return false;
   }

   /**
    * Returns null on success or the exception text on failure, and upload sends that text to the
    * client.
    */
   String writeMemoryToFile(File f, ByteArrayOutputStream bs) {
      try (FileOutputStream out = new FileOutputStream(f)) {
         out.write(bs.toByteArray());
         out.close();
         return null;
      }
      catch (IOException e) {
         return e.toString();
      }
   }

   /**
    * Reads a file descriptor string. It replies false with a message, or true followed by the
    * length as an int, the raw bytes and a trailing true. If the file ends before the announced
    * length, it returns false without the trailing boolean. An IOException while sending is
    * printed and true is still returned.
    */
   boolean download(DataInputStream in, DataOutputStream out) throws IOException {
      File f = null;
      int len = 0;
      String fileDesc = in.readUTF();
      f = getDownloadFile(fileDesc);

      if (f == null) {
         out.writeBoolean(false);
         out.writeUTF("File not configured properly");
         return false;
      }
      InputStream fileIn = null;
      try {
         fileIn = new FileInputStream(f);
      } catch (Exception e) {
         out.writeBoolean(false);
         out.writeUTF(" Failed to read " + f.getAbsolutePath() + ": " + e.toString());
         return false;
      }
      try {
         out.writeBoolean(true);
         len = (int) f.length();
         out.writeInt(len); // send file size.
         int size = len;
         // The buffer is capped at 4096 bytes; smaller files get a buffer of their own size.
         if (size > 4096)
            size = 4096;
         byte[] buf = new byte[size];
         int count = 0;
         while (len > 0) {
            size = len;
            if (size > buf.length)
               size = buf.length;
            count = fileIn.read(buf, 0, size);
            if (count <= 0) {
               fileIn.close();
               return false;
            }
            out.write(buf, 0, count);
            len -= count;
         }
         fileIn.close();
         out.writeBoolean(true);
         out.flush();
      } catch (IOException e) {
         try { fileIn.close(); } catch (IOException e2) {}
         System.out.println("Exception in file transfer: " + e.toString());
      }
      return true;
   }

   /**
    * All four request fields (directory descriptor, file name, length and in-memory flag) are read
    * before any check, so a refused request is still consumed as far as its header. The reply is
    * false and a message, or true, then after the body a final true or false and a message.
    */
   boolean upload(DataInputStream in, DataOutputStream out) throws IOException {
      File f = null;
      int len = 0;
      String[] error = new String[1];
      error[0] = null;
      File uDir = getUploadDir(in.readUTF(), error);
      String fileName = in.readUTF();
      // A "config:" name targets the configuration file, passes the text after the seven-character
      // prefix to getConfigFile and skips the upload-directory checks below.
      if (fileName.startsWith("config:")) {
        f = getConfigFile(fileName.substring(7));
      }
      len = in.readInt();
      boolean bInMemory = in.readBoolean();

      if (uDir == null && f == null) {
         out.writeBoolean(false);
         if (error[0] != null) {
            out.writeUTF(error[0]);
         } else {
            out.writeUTF("Upload directory/file not configured correctly");
         }
         return false;
      }
      if (uDir != null && f == null) {
         if (!uDir.exists() || !uDir.isDirectory()) {
            out.writeBoolean(false);
            out.writeUTF("Upload directory does not exist or is not a directory");
            return false;
         }
         f = new java.io.File(uDir, fileName);
         // Rejects names that resolve outside the upload directory, such as ones climbing out with
         // "..".
         if (!isWithinDir(uDir, f)) {
            out.writeBoolean(false);
            out.writeUTF("Upload file name must refer to a location inside the upload directory");
            return false;
         }
      }

      OutputStream fileOut = null;
      try {
         // In-memory mode holds the whole body and writes the target only after every byte has
         // arrived, so an interrupted upload leaves the existing file untouched. Direct mode
         // writes while reading and deletes the partial file on failure.
         if (bInMemory) {
            fileOut = new ByteArrayOutputStream();
         } else {
            fileOut = new FileOutputStream(f);
         }
      } catch (Exception e) {
         out.writeBoolean(false);
         out.writeUTF(" Failed to write " + f.getAbsolutePath() + ": " + e.toString());
         return false;
      }
      try {
         out.writeBoolean(true);
         out.flush();
         int size = len;
         if (size > 4096)
            size = 4096;
         byte[] buf = new byte[size];

         while (len > 0) {
            size = len;
            if (size > buf.length)
               size = buf.length;
            // A read of zero or fewer bytes before len is exhausted means the stream ended early.
            int count = in.read(buf, 0, size);
            if (count <= 0) {
               fileOut.close();
               if (! bInMemory)
                  f.delete();
               out.writeBoolean(false);
               out.writeUTF("Write failed");
               out.flush();
               return false;
            }
            fileOut.write(buf, 0, count);
            len -= count;
         }
         if (bInMemory) {
            fileOut.flush();
            String fileName2 = writeMemoryToFile(f, (ByteArrayOutputStream) fileOut);
            if (fileName2 != null) {
               out.writeBoolean(false);
               out.writeUTF("Failed to write " + f.getAbsolutePath() + ": " + fileName2);
               out.flush();
               fileOut.close();
               return false;
            }
         }
         fileOut.close();
         out.writeBoolean(true);
         out.flush();
      } catch (IOException e) {
         // After an I/O error no reply is sent. The partial file is deleted in direct mode, and
         // the method still returns true.
         try { fileOut.close(); } catch (IOException e2) {}
         if (! bInMemory)
            f.delete();
         System.out.println("File transfer cancelled, file " + f.getAbsolutePath() + " deleted.");
      }
      return true;
   }

   private static boolean isWithinDir(File dir, File f) throws IOException {
      // Canonical paths resolve ".", ".." and symbolic links. The trailing separator stops a
      // sibling such as "/srv/up2" from passing as inside "/srv/up".
      String base = dir.getCanonicalPath();
      if (!base.endsWith(File.separator))
         base = base + File.separator;
      return f.getCanonicalPath().startsWith(base);
   }

   /**
    * Reads a line count: a positive count sends only that many last lines of the log, anything
    * else streams the whole log.
    */
   boolean sendLog(DataInputStream in, DataOutputStream out) throws IOException {
      int lines = in.readInt();

      InputStream logReader = null;
      try {
         logReader = Logger.getLogReader();
         if (logReader == null) {
            out.writeBoolean(false);
            out.writeUTF("Log file not found");
            return false;
         }
      } catch (Exception e) {
         out.writeBoolean(false);
         out.writeUTF("Cannot access log file: " + e.toString());
         return false;
      }

      out.writeBoolean(true);
      out.flush();
      BufferedReader reader = new BufferedReader(new InputStreamReader(logReader));
      String str = null;
      boolean bWrap = false;
      try {
         if (lines > 0) {
            // A ring buffer whose index wraps to slot 0 after the chosen count, overwriting the
            // oldest line. With lines = 3 and a five-line log, the slots end as L4, L5, L3 with
            // lineCount 2, so sending starts at slot 2 and gives L3, L4, L5.
            String[] linesArr = new String[lines];
            int lineCount = 0;

            while ((str = reader.readLine()) != null) {
               linesArr[lineCount++] = str;
               if (lineCount >= lines) {
                  lineCount = 0;
                  bWrap = true;
               }
            }

            int count;
            int pos = 0;
            if (bWrap) {
               count = lines;
               pos = lineCount;
            } else {
               count = lineCount;
            }

            out.writeInt(count);
            while (count-- > 0) {
               if (pos >= lines)
                  pos = 0;
               out.writeUTF(linesArr[pos++]);
            }
         } else {
            // -1 announces streaming mode: every line is sent, then "EOF" and true. A log line
            // that itself reads "EOF" is followed by false, so the client can tell it from the
            // real end.
            out.writeInt(-1);
            while ((str = reader.readLine()) != null) {
               out.writeUTF(str);
               if (str.equals("EOF")) {
                  out.writeBoolean(false);
               }
            }
            out.writeUTF("EOF");
            out.writeBoolean(true);
         }
         out.flush();
      } catch (IOException e) {
         return false;
      } finally {
         // The log stream is closed on every path once the success reply has been sent.
         try { logReader.close(); } catch (Exception e) {}
      }
      return true;
   }
}
