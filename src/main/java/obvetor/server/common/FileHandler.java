/*
 * Serves one static file from a Context as an HTTP response. setFile or the three-argument
 * constructor fixes the context and path, and doService does the work: it may swap in a language
 * variant of the file chosen from Accept-Language, then answers 304 when If-Modified-Since matches
 * the file time (and an optional length). Otherwise it sets length, Last-Modified and MIME type
 * and copies the cached or file bytes, skipping the body for HEAD. setReusable(false) turns off
 * the conditional check and Last-Modified for one call only. forward and include hand this object
 * to RequestHandler.
 */
package obvetor.server.common;

import obvetor.server.servlets.Context;
import obvetor.server.servlets.Request;
import obvetor.server.servlets.Response;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/** Simple file servlet. */
public class FileHandler implements Dispatcher {

   /** Context. */
   Context ctx;
   /** Requested path. */
   String path;
   /** Cacheable returned page. */
   boolean reusable = true;

   /**
    * Language code of the JVM default locale, shared by all instances and filled in by the first
    * no-argument constructor; a client asking for this language gets the plain, unlocalized file.
    */
   static String localLocale = null;

   public FileHandler() {
      if(localLocale == null) synchronized(this.getClass()) {
         localLocale = Locale.getDefault().getLanguage();
      }
   }

   public void setFile(Context ctx, String path) {
      this.ctx = ctx; this.path = path;
      reusable = true;
   }

   public void setReq(ServletRequest req) {
   }

   public void setReusable(boolean val) {
      reusable = val;
   }

   /**
    * req is not used here, and reusable keeps its default of true.
    */
   public FileHandler(Context ctx, String path, ServletRequest req) {
      this.ctx = ctx; this.path = path;
   }

   /** Check if alternate name exists using locale. */
   String getNewPath(int pos, StringBuffer sb, String path, String lang) {

      // Returns path unchanged when lang starts with the default language, ignoring case, so
      // "en-US" keeps the plain file when localLocale is "en".
      if(lang.length() >= localLocale.length()) {
         boolean fnd = true;
         for(int i = 0; i < localLocale.length(); i++) {
            if(Character.toLowerCase(lang.charAt(i)) != Character.toLowerCase(localLocale.charAt(i))) {
               fnd = false; break;
            }
         }
         if(fnd) return path;
      }

      // Tags that are empty or hold anything but letters, digits, '-' or '_' (such as "*") give
      // null, so only these characters ever reach the built file name.
      if(lang.length() == 0) return null;
      for(int i = 0; i < lang.length(); i++) {
         char c = lang.charAt(i);
         boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
         if(!ok) return null;
      }

      // Inserts "__" and the tag before the extension, with '-' turned into '_': path
      // "/doc/index.html", pos 10, lang "de-AT" gives "/doc/index__de_AT.html"; null when the
      // context reports that file missing or unreadable.
      sb.setLength(0);
      sb.append(path); sb.setLength(pos);
      sb.append("__");
      for(int i = 0; i < lang.length(); i++) {
         char c = lang.charAt(i);
         if(c == '-') {
            sb.append('_');
         } else {
            sb.append(c);
         }
      }
      for(int i = pos; i < path.length(); i++) sb.append(path.charAt(i));
      String newPath = sb.toString();
      if(ctx.fileExistsReadable(newPath)) return newPath;

      return null;
   }

   /** Service a page. */
   public void doService(ServletRequest sreq, ServletResponse sres) throws IOException, ServletException {
      Request req = (Request) sreq;
      Response res = (Response) sres;

      /* Locale */
      String lang = req.getHeader("ACCEPT-LANGUAGE");
      // sb is shared by every getNewPath call below, and each call clears it first.
      StringBuffer sb = CommData.getStringBuffer();
      // Without a dot no variant is tried, because the tag is placed before the extension.
      int pos = path.lastIndexOf('.');
      if(pos != -1 && lang != null && !lang.equals("")) {
         if(lang.indexOf(',') != -1) {
            // Entries are tried in header order and the first existing variant wins; q-values
            // after ';' are cut off, not used for ranking.
            for(StringTokenizer tok = new StringTokenizer(lang, ","); tok.hasMoreTokens();) {
                String nxt = tok.nextToken().trim();
                int pos2 = nxt.indexOf(';');
                if(pos2 != -1) nxt = nxt.substring(0, pos2).trim();
                String newPath = getNewPath(pos, sb, path, nxt);
                if(newPath != null) {
                   // The variant replaces the path field, so length, date, MIME type, data and a
                   // later forward all use it.
                   path = newPath; break;
                }
            }
         } else {
            int pos2 = lang.indexOf(';');
            if(pos2 != -1) lang = lang.substring(0, pos2).trim();
            String newPath = getNewPath(pos, sb, path, lang);
            if(newPath != null) path = newPath;
         }
      }

      /* Length of data */
      int len = ctx.getFileLength(path);

      /* If-Modified-Since. */
      String imss = req.getHeader("If-Modified-Since");
      // With reusable false the header is ignored and the full file is always sent.
      if(!reusable) imss = null;
      long lm = ctx.getLastModified(path);
      if(imss != null) {
         int len2 = -1;
         // An optional "; length=N" suffix is split off; N must then equal the file length as
         // well, and an unparseable N counts as absent.
         int p1 = imss.indexOf(';');
         if(p1 != -1) {
            int p2 = imss.indexOf("length=", p1);
            if(p2 != -1) {
               try {
                  len2 = Integer.parseInt(imss.substring(p2 + 7).trim());
               } catch(Exception e) {}
            }
            imss = imss.substring(0, p1).trim();
         }
         try {
            // The date must equal the file time to the second (HTTP dates carry no milliseconds).
            // An unparseable date falls through to a full response.
            if(FmtUtils.parseDate(imss) == lm / 1000 * 1000 && (len2 == -1 || len2 == len)) {
               res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
               reusable = true;
               return;
            }
         } catch(Exception e) {}
      }

      // Content-Length is left unset when len is 0 or less.
      if(len > 0) res.setContentLength(len);

      /* Last modified */
      if(reusable) res.setDateHeader("Last-Modified", lm);
      // Reset here and on the 304 exit so a setReusable(false) affects a single request.
      reusable = true;

      /* get MIME type */
      String type = "text/plain";
      // Stays text/plain unless the name has a dot and the context returns a type for it.
      pos = path.lastIndexOf('.');
      if(pos >= 0) {
         String s = ctx.getMimeType(path);
         if(s != null) type = s;
      }
      res.setContentType(type);

      /* Copy data to the stream */
      byte[] buf = CommData.getByteBuffer();
      // HEAD stops here, after all headers are set and before any body is written.
      if(req.getMethod().equalsIgnoreCase("HEAD")) return;
      InputStream is = null;

      try {
         try {
            HttpStream st = res.getStream();
            // Cached bytes from the context are written in one call; otherwise the file is
            // streamed through buf.
            byte[] b = ctx.getCachedData(path);
            if(b != null) {
               st.write(b, 0, b.length);
            } else {
               is = ctx.getFileInputStream(path);
               int len2;
               for(;(len2 = is.read(buf)) > 0;) st.write(buf, 0, len2);
               // is is cleared after a normal close so the finally block only closes a stream left
               // open by an exception.
               is.close(); is = null;
            }
         } catch(ClassCastException cast) {
            // Fall back to the plain servlet output stream.
            OutputStream os = res.getOutputStream();
            is = ctx.getFileInputStream(path);
            // This branch always reads from the file, even when the context holds cached data.
            int len2;
            for(;(len2 = is.read(buf)) > 0;) os.write(buf, 0, len2);
            is.close(); is = null;
         }
      } finally {
         if(is != null) {
            try {
               is.close();
            } catch(Throwable t) {
            }
         }
      }
   }

   /** Forward to the servlet. */
   public void forward(ServletRequest sreq, ServletResponse sres) throws ServletException, IOException {
      // Forwards with an empty app path, this handler's current path as servlet path and an empty
      // extra path.
      RequestHandler.doForward(this, sreq, sres, "", path, "");
   }

   /** Dispatch request to the servlet. */
   public void include(ServletRequest sreq, ServletResponse sres) throws ServletException, IOException {
      RequestHandler.doInclude(this, sreq, sres);
   }
}
