package obvetor.jsp;

import obvetor.server.servlets.Context;
import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns JSP source into a linked list of JspElement items. Classic <% %> source is read character
 * by character; XML JSP documents go through XmlParser. Type codes used: 1 text, 2 text whose line
 * ended in CR LF, 3 scriptlet, 4 expression, 5 directive, 6 declaration, 7 named tag start, 8
 * named tag end, 9 bodyless named tag. All parse state lives in fields, so an instance handles one
 * parse at a time.
 */
public class JspParser {
/**
  * Parser/Compiler for JSP files, this handles the translation of text
  *   to JSP templates.
  */

    /**
      * Temp variable, used to coallate text data from the input before it
      *  gets stored at the end
      */
    StringBuffer tdata = new StringBuffer();
    /**
      * Temp variable, used to coallate tag names from the input before the end
      *  of the tag is found and then the tag is (or is not) added to the list.
      */
    StringBuffer tagname = new StringBuffer();
    /**
      * List of parsed items for this JSP file.  Each item in the list represents
      *  a piece of text or an TAG element in the file.  When an element is finished
      *  it gets appended to this list.
      */
    JspElementList list = null;
    /**
      * Input data from file.  I wrap BufferedReader to save line number information
      *   as each char data is read and saved.
      */
    LineCounterStream input = null;
    /**
      * Used to display errors on.
      */
    PrintStream err = null;
    /**
      * When adding to tdata, is the data encoded into a quoted string.
      */
    boolean quoteOutput = false;
    /**
      * When adding CR to tdata, do we need to break here.
      */
    boolean breakOnReturn = false;
    /**
      * List of taglibs we can handle, this is from "<%@taglib prefix="xyz" uri="..." %>
      */
    Hashtable taglibs = null;
    /**
      * List of files included by this one via "<%@include file="..." %>
      */
    Vector includeList = null;

    int lineNumber = 1;
    boolean haveError = false;
    String filename = null;
    boolean checkJspIncludes = true;
    File baseFile;
    Context ctx;
    String basepath;

    /**
     * True where the path separator is a backslash; include paths then have '/' converted.
     */
    static boolean dosSys = System.getProperty("file.separator").equals("\\");

/////////////////////////////////////////////////////////////////////////////
    static class LineCounterStream extends BufferedReader {
/**
  * LineCounterStream is a small class used to grab Carriage-returns and
  * keep track of how many CR's we've returned.  JSP needs to remember the
  * line numbers.
  *   This class wraps the BufferedReader class.
  */
        int lNum;
        int savedLNum;
        int lastLNum;
        LineCounterStream link;
        int marked;
        private final JspParser owner;

        LineCounterStream (JspParser owner, BufferedReader inp) {
            super (inp);
            this.owner = owner;
            lNum = 1;
            lastLNum = -1;
            marked = 0;
            // Constructing a reader pushes it on top of owner.input, and the previous reader waits
            // in link until this one is exhausted. Callers therefore keep no reference to the new
            // object.
            link = owner.input;
            owner.input = this;
        }
        public int read () throws IOException {
            int i;

            // Records the line of the first character read since getStartLine last ran.
            if (lastLNum == -1) {
                // remember current line number
                lastLNum = lNum;
            }
            i = super.read();
            // At the end of an included stream, unless a mark is outstanding, this reader closes
            // itself and reinstates the reader that was current when it was created. The included
            // text is thereby spliced in exactly where the directive was read. With a mark
            // outstanding, -1 is returned instead, so reset() only ever rewinds within this
            // stream. The outermost reader has no link, so its end of input is returned normally.
            if (i == -1 && link != null && marked <= 0) {
                try {
                    close ();
                }
                catch (Exception ex) {
                   /* ignored */
                }
                owner.input = link;
                return owner.input.read ();
            }
            if (i == '\n') {
                lNum++;
            }
            return i;
        }
        /**
         * Only one line number is saved, so a second mark before a reset overwrites it. marked
         * counts outstanding marks for the end-of-stream rule in read().
         */
        public void mark (int inp) throws IOException {
            super.mark (inp);
            savedLNum = lNum;
            marked++;
        }
        public void reset() throws IOException {
            super.reset();
            lNum = savedLNum;
            marked--;
        }
        /**
         * Returns the line where the pending data began and clears it, so the next read records a
         * fresh start. If nothing was read since, it returns the current line. Example: text read
         * from line 3 to line 5 and then flushed reports 3.
         */
        int getStartLine () {
            /**
              *  every so often the file has tdata when we start a new element,
              *  in this case we need to keep track of the line number where this
              *  data started.
              */
            int l;

            if (lastLNum == -1) {
                return lNum;
            } else {
                l = lastLNum;
                lastLNum = -1;
                return l;
            }
        }
    };
/////////////////////////////////////////////////////////////////////////////
    public void setBaseFile (File fname) {
        baseFile = fname;
    }
//////////////////////////////////////////////////////////////////////
    boolean isJspDoc (Reader r, int maxChars) {
/**
  * All .jspdoc files must start out with "<?xml ...?>" or "<jsp:root>" so check
  * for that.  returns true only if it looks like a JspDoc file,   false if it's
  * a normal JSP file
  */
        int c;
        StringBuffer tagtext;

        // Only names ending in .jsp, in any case, are probed. A null basepath always means plain
        // JSP syntax.
        if (basepath == null || !basepath.toLowerCase().endsWith(".jsp")) return false;
        try {
            // skip any leading whitespace
            for (c = r.read();c != -1 && Character.isWhitespace( (char) c);c = r.read()) {
                // Each skipped character uses up budget. Giving up with 10 left keeps all reads
                // inside the mark taken by parse, so reset() still works.
                maxChars--;
                if (maxChars < 10) return false;
            }
            if (c == -1) return false;
            if (c != '<') return false;
            // Whitespace between '<' and the name is tolerated, so "< jsp:root" also matches.
            for (c = r.read();c != -1 && Character.isWhitespace( (char) c);c = r.read()) {
                maxChars--;
                if (maxChars < 10) return false;
            }
            if (c == -1) return false;
            tagtext = new StringBuffer();
            tagtext.append( (char) c);
            for (c = r.read();c != -1 && c != '>' && !Character.isWhitespace( (char) c);c = r.read()) {
                maxChars--;
                if (maxChars < 10) return false;
                tagtext.append( (char) c);
            }
            // Matching is case-insensitive and by prefix, e.g. "<?XML version" gives "?xml" and
            // counts.
            String tmp = tagtext.toString().toLowerCase();
            if (tmp.startsWith("?xml")) return true;
            if (tmp.startsWith("jsp:root")) return true;
        }
        catch (Exception ex) {
            /* ignored */
        }
        return false;
    }
//////////////////////////////////////////////////////////////////////
    private String escapeText (String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt (i);
            switch (c) {
            case '\"':  sb.append ("\\\""); break;
            case '\b':  sb.append ("\\b");  break;
            case '\t':  sb.append ("\\t");  break;
            case '\n':  sb.append ("\\n");  break;
            case '\f':  sb.append ("\\f");  break;
            case '\r':  sb.append ("\\r");  break;
            case '\'':  sb.append ("\\'");  break;
            case '\\':  sb.append ("\\\\"); break;
            default:    sb.append (c);
            }
        }
        return sb.toString();
    }
//////////////////////////////////////////////////////////////////////
    void putProps (JspElement node, String name, String value) {
        Vector v;

        v = node.getProps();
        if (v == null) {
          v = new Vector();
        }
        v.addElement (name);
        v.addElement (value);
        node.setProps(v);
    }
//////////////////////////////////////////////////////////////////////
    int xmlTypeToJspType (JspElement node, int xmlType, String body) {
/**
  * Translates XmlElement types to obvetor.jsp element types.
  */
        if (xmlType != 1) {
            // not an element: plain text
            body = body.trim();
            if (body.equals ("")) body = null; else body = escapeText (body);
            node.setContent(body);
            return 1;
        } else {
            if (body.equalsIgnoreCase ("jsp:directive.page")) {
                node.setContent("page");
                return 5;
            } else if (body.equalsIgnoreCase ("jsp:directive.include")) {
                node.setContent("include");
                return 5;
            } else if (body.equalsIgnoreCase ("jsp:declaration")) {
                return 6;
            } else if (body.equalsIgnoreCase ("jsp:scriptlet")) {
                return 3;
            } else if (body.equalsIgnoreCase ("jsp:expression")) {
                return 4;
            } else if (body.equalsIgnoreCase ("jsp:text")) {
                if (node.getContent() != null) node.setContent(escapeText (node.getContent()));
                return 1;
            } else {
                // unknown element, resolved by the caller
                return -1;
            }
        }
    }
//////////////////////////////////////////////////////////////////////
    void parseJspDocElement (XmlElement xmlnode, JspElementList list) throws IOException {
/**
  * Parses XML (jspdoc) standard elements, these are converted into JspElement
  *  structures.  Used in conjuntion with parseJspDoc for handling the beginning
  *  of the document, this is the meat of the parser.  This is a recursive
  *  function meaning it calls itself for sub elements of this one.
  *
  *  This guy contains a lot of logic to translate XML structures into JSP
  *   structures.
  */
        JspElement pnode;
        Hashtable v;
        int prefixCharNum;
        boolean hasSub = false;

        pnode = new JspElement();
        // Set before the type is worked out, because xmlTypeToJspType overwrites it only for text
        // and directives.
        pnode.setContent(xmlnode.getIncludedContent());
        pnode.setType(xmlTypeToJspType (pnode, xmlnode.eltype, xmlnode.content));
        if (pnode.getType() == -1) {
            prefixCharNum = xmlnode.content.indexOf(':');
            // An index of 0, a leading ':', counts as no prefix.
            if (prefixCharNum > 0) {
                String prefix;
                String tagUri = null;

                // custom element
                prefix = xmlnode.content.substring(0,prefixCharNum).trim().toLowerCase();
                if (!prefix.equals("jsp")) {
                    if (taglibs != null) {
                        tagUri = (String)taglibs.get(prefix);
                    }
                    if (tagUri == null && prefix.equalsIgnoreCase("blx")) {
                        tagUri = "/blx.tld";
                    }
                }
                if (tagUri != null || prefix.equals("jsp")) {
                    pnode.setContent(xmlnode.content.substring(prefixCharNum+1).trim());
                    pnode.setTaglib(prefix.equals("jsp") ? null : prefix);
                    // named tag start
                    pnode.setType(7);
                } else {
                    prefixCharNum = -1;
                }
            }
            // Elements without a known prefix are kept as literal text, and their closing tag is
            // added after their children.
            if (prefixCharNum < 0) {
                StringBuffer tag = new StringBuffer("<" + xmlnode.content);
                if (xmlnode.attribs != null) {
                    for (Enumeration ae = xmlnode.attribs.keys(); ae.hasMoreElements();) {
                        String an = (String) ae.nextElement();
                        tag.append(" " + an + "=\"" + xmlnode.attribs.get(an) + "\"");
                    }
                }
                tag.append(">");
                pnode.setContent(escapeText(tag.toString()));
                pnode.setType(1);
            }
            // Only these elements descend into children; script and directive elements take their
            // body from the included content.
            hasSub = true;
        } else if (pnode.getType() == 9) {
            pnode.setContent(xmlnode.content);
            hasSub = true;
        }
        v = xmlnode.attribs;
        if (v != null && !v.isEmpty()) {
            Vector props;
            Enumeration en;
            String key;

            props = pnode.getProps();
            if (props == null) {
                props = new Vector();
            }
            // Attributes are appended in Hashtable order, which need not match the source.
            for (en = v.keys();en.hasMoreElements();) {
                key = (String) en.nextElement();
                props.addElement (key);
                props.addElement (v.get(key));
            }
            pnode.setProps(props);
        }

        if (pnode.getType() == 1 && pnode.getContent() == null) {
            /**
              * It's a text element in the document, however, the
              *  content is empty, don't bother adding it to our list at all.
              */
            return;
        }
        list.append (pnode);
        if (hasSub) {
            for (XmlElement sub = xmlnode.sub;sub != null;sub = sub.next) {
                parseJspDocElement (sub, list);
            }
            JspElement end = null;
            if (pnode.getType() == 7) {
                /**
                  * if we have no elements in the sub list, it means there was
                  *  no body, and instead of adding a named tag end (8) we turn
                  *  the start into a bodyless named tag (9)
                  */
                if (list.getLast() == pnode) {
                    pnode.setType(9);
                } else {
                    end = new JspElement();
                    end.setType(8);
                    end.setContent(pnode.content);
                }
            } else {
                end = new JspElement();
                end.setContent("</"+xmlnode.content+">");
                end.setType(pnode.getType());
            }
            if (end != null)  {
                list.append(end);
            }
        }
        if (pnode.getType() == 5) {
            // An include pushes its file onto input, which a document does not read otherwise, so
            // the file is read here as page text, after the directive, as parse reads it.
            input = null;
            checkDirective (pnode);
            if (input != null) {
                parseInput();
            }
        }
    }
//////////////////////////////////////////////////////////////////////
    JspElement parseJspDoc (BufferedReader inp) throws IOException {
/**
  * Parses a jspdoc file into a list of JspElement "commands", this
  *   parses out the <jsp:root> element.  It then passes the
  *   xml tags inside it off to parseJspDocElement to handle
  *   those.
  */

        XmlParser parser =  new XmlParser (inp);
        XmlElement xmlnode;
        Hashtable h;
        Enumeration k;
        String key;

        xmlnode = parser.parse();
        if (parser.errorInFile()) {
            err.println (filename + " Line " + parser.getErrorLine() + ": " +
                         parser.getError());
            haveError = true;
            return null;
        }
        // The document must be a single jsp:root element, compared case-insensitively.
        if (xmlnode.eltype != 1 || (!xmlnode.content.equalsIgnoreCase("jsp:root"))) {
            err.println (filename+" Must have a root element named jsp:root");
            haveError = true;
            return null;
        }
        h = xmlnode.attribs;
        Vector props = new Vector();
        if (h != null && !h.isEmpty()) {
            for (k=h.keys();k.hasMoreElements();) {
                key = (String) k.nextElement();
                String lowkey = key.toLowerCase();
                // Each xmlns:prefix other than xmlns:jsp registers a taglib under a lowercased
                // prefix. A urn:jsptld: value is reduced to what follows, e.g.
                // xmlns:my="urn:jsptld:/my.tld" maps my to /my.tld.
                if (lowkey.startsWith("xmlns:") && (!lowkey.equals("xmlns:jsp"))) {
                    String prefix,url;
                    if (taglibs == null) {
                      taglibs = new Hashtable();
                    }
                    prefix = lowkey.substring("xmlns:".length());
                    url = (String) h.get(key);
                    if (url.toLowerCase().startsWith("urn:jsptld:")) {
                       url = url.substring ("urn:jsptld:".length());
                    }
                    taglibs.put (prefix,url);
                    props.addElement("prefix");
                    props.addElement(prefix);
                    props.addElement("uri");
                    props.addElement(url);
                }
            }
        }
        list = new JspElementList();
        // All namespaces go into one taglib directive at the head of the list, as repeated
        // prefix/uri pairs. taglibs is already filled, so the directive is not passed to
        // checkDirective.
        if (props.size() > 0) {
            JspElement node = new JspElement();
            node.setType (5);
            node.setContent ("taglib");
            node.setProps(props);
            list.append (node);
        }

        for (XmlElement sub = xmlnode.sub;sub != null;sub = sub.next) {
            parseJspDocElement (sub, list);
        }
        return list.getList();
    }
//////////////////////////////////////////////////////////////////////
    public JspElement parse (Context ctx, String basepath,
                             BufferedReader inp, PrintStream err, String fname,
                           boolean checkJspIncludes) throws IOException {
/**
  * Parse an input stream into a list of JspElements
  */
        this.ctx = ctx;
        this.basepath = basepath;
        this.err = err;
        filename = fname;
        this.checkJspIncludes = checkJspIncludes;
        // Lets the JSP-document probe read ahead and then rewind. The limit of 200 matches the
        // budget given to isJspDoc, which stops before using it up.
        inp.mark(200);
        if (isJspDoc (inp, 200)) {
            inp.reset();
            return parseJspDoc (inp);
        }
        inp.reset();

        // The constructor installs the wrapper as this.input, so the result is not kept.
        input = null;
        new LineCounterStream (this, inp);
        haveError = false;
        tdata.setLength(0);
        taglibs = null;
        tagname.setLength(0);
        list = null;
        quoteOutput = false;
        breakOnReturn = false;
        lineNumber = 1;

        list = new JspElementList();

        parseInput();
        // Directive errors do not stop parsing; all of them are reported first, and only then is
        // null returned.
        if (haveError) {
            return null;
        }
        return list.getList();
    }
//////////////////////////////////////////////////////////////////////////
    void appendChar (int c) {
/**
  * Appends a char of data to the string builder buffer
  */
        if (quoteOutput) {
            // Escapes characters that would end or break a Java string literal, e.g. a"b becomes
            // a\"b. A newline is written as \n and, while breakOnReturn is set, closes the current
            // element.
            switch (c) {
            case '\"':  tdata.append ("\\\""); return;
            case '\b':  tdata.append ("\\b");  return;
            case '\t':  tdata.append ("\\t");  return;
            case '\n':  tdata.append ("\\n");  if (breakOnReturn) flushTemplateData(); return;
            case '\f':  tdata.append ("\\f");  return;
            case '\r':  tdata.append ("\\r");  return;
            case '\'':  tdata.append ("\\'");  return;
            case '\\':  tdata.append ("\\\\"); return;
            }
        }
        tdata.append ((char) c);
    }
//////////////////////////////////////////////////////////////////////
    void parseInput () throws IOException {
/**
  * Reads input to its end as template text and tags, closes it and
  *  appends the trailing text, even when empty.
  */
        int c;

        // Template text is escaped as Java string content and split into one element per line.
        // Both flags are restored after every tag because the tag readers turn them off.
        quoteOutput = true;
        breakOnReturn = true;
        while ((c = input.read()) != -1) {
            if (c == '<') {
                checkForTags ();
                quoteOutput = true;
                breakOnReturn = true;
            } else {
                appendChar (c);
            }
        }
        input.close();
        flushTemplateData();
    }
//////////////////////////////////////////////////////////////////////
    /*
      * Take text data from tdata and add to our Element list, once
      *  we add an element we clear the string buffer.
      */
    void flushTemplateData () {
        JspElement node;
        int len = tdata.length();

        node = new JspElement();
        // Text whose escaped form ends in \r\n becomes type 2 with those four characters removed,
        // e.g. abc\r\n is stored as abc. Text ending in \n alone keeps it and stays type 1.
        if (len < 4 || ((tdata.charAt (len-1) != 'n') ||
                        (tdata.charAt (len-2) != '\\') ||
                        (tdata.charAt (len-3) != 'r')  ||
                        (tdata.charAt (len-4) != '\\'))) {
            node.setType (1);
            node.setContent(tdata.toString());
        } else {
            // text ending in an escaped CR LF, stored without it
            node.setType (2);
            tdata.setLength(len-4);
            node.setContent(tdata.toString());
        }
        // Uses the line where this run of text began, not the current line.
        node.setLineNumber(input.getStartLine());
        list.append (node);
        tdata.setLength (0);
    }
//////////////////////////////////////////////////////////////////////
    void checkForTags () throws IOException {
        int c;

        // The '<' is already consumed. "<%" always starts a JSP tag. Other tags count only with a
        // known prefix; otherwise the consumed characters go back into the text.
        c = input.read ();
        if (c == -1) {
            tdata.append ('<');
        } else if (c == '%') {
            readJspTag();
        } else if (c == '/') {
            c = input.read ();
            if (c == -1) {
                tdata.append ('<');
                tdata.append ('/');
            } else if (!checkForNamedTag (c,false)) { /*< / then char c */
                tdata.append ('<');
                tdata.append ('/');
                // Goes through appendChar so that a quote or newline right after "</" is escaped
                // like other text.
                appendChar (c);
            }
        } else if (!checkForNamedTag (c, true)) {  /*< then char c */
            tdata.append ('<');
            appendChar (c);
        }
    }
///////////////////////////////////////////////////////////////////////////
    void checkDirective (JspElement node) {
/**
  * Checks for include and taglib directives and does the requested action.
  *   Also checks for other directives, spells wrong, etc.
  */
        String prefix, tagUri;
        int i;

        if (node.getContent().equalsIgnoreCase ("taglib")) {
            Vector v = node.getProps();
            if (v != null) {
                String key;

                prefix = null;
                tagUri = null;
                // Props are read as name/value pairs, and a trailing unpaired entry is skipped. A
                // repeated prefix or uri keeps the last value.
                for (i=0;i<v.size() - 1;i+=2) {
                    key = (String) v.elementAt (i);
                    if (key.equalsIgnoreCase("prefix")) {
                        prefix = (String) v.elementAt (i+1);
                    } else if (key.equalsIgnoreCase ("uri")) {
                        tagUri = (String) v.elementAt (i+1);
                    } else {
                        error(node,"Invalid key for @taglib: \"" + key + "\"");
                    }
                }
                if (prefix == null || tagUri == null) {
                    if (prefix != null && prefix.equalsIgnoreCase("blx")) {
                        String defaultblx = "/blx.tld";
                        tagUri = defaultblx;
                    } else {
                        error (node, "@taglib must have both a prefix and a uri");
                    }
                } else {
                    if (taglibs == null) taglibs = new Hashtable();
                    taglibs.put (prefix,tagUri);
                }
            }
        } else if (node.getContent().equalsIgnoreCase ("include")) {
            String name;
            Vector v = node.getProps();

            if (v != null && v.size() == 2 && "file".equalsIgnoreCase((String)v.elementAt(0))) {
                name = (String) v.elementAt(1);
                // A relative name is resolved against the directory of basepath, e.g. basepath
                // /app/a.jsp and file b.jsp give /app/b.jsp.
                if (!name.startsWith("/")) {
                    StringBuffer sb = new StringBuffer(basepath);
                    // strip off filename from the basepath
                    int x;
                    for (x=sb.length()-1;x>=0 && sb.charAt(x) != '/';x--) ;
                    // Assertion: x is at the end of the path
                    sb.setLength(x+1);
                    sb.append(name);
                    name = sb.toString();
                }
                try {
                    // resolve against the context, or the base directory without one
                    File returnFile = getCtxFileObject(name);
                    if (!checkFileExistsReadable(name,returnFile)) {
                        error (node, "Cannot read file \"" + name+"\"");
                    } else {
                        Reader fin = getInputStream(name,returnFile);
                        BufferedReader rdr = new BufferedReader(fin);
                        new  LineCounterStream (this, rdr);
                        // Recorded only when checkJspIncludes is set, once per directive, using
                        // the resolved name.
                        if (checkJspIncludes) {
                            if (includeList == null) {
                               includeList = new Vector();
                            }
                            includeList.addElement (name);
                        }
                    }
                }
                catch (IOException ex) {
                    error (node, "Failed to access file "+name);
                }
            } else {
                error (node, "@include must have a single attribute \"file\"");
            }
        }
        else if (node.getContent().equalsIgnoreCase ("page")) {
        }
        else {
            error (node, "Unknown directive @"+node.getContent());
        }
    }
//////////////////////////////////////////////////////////////////////
    void readJspTag () throws IOException {
        int c;
        // scriptlet unless the tag says otherwise
        int type = 3;
        JspElement node;


        flushTemplateData();
        // Script bodies are copied raw, not escaped as string content.
        quoteOutput = false;
        breakOnReturn = false;

        // "<%=" gives an expression (4), "<%!" a declaration (6) and "<%@" a directive (5). "<%--"
        // is a comment and produces no element; anything else is a scriptlet (3).
        c = input.read ();
        if (c == '=') {
            type = 4;
            c = input.read ();
        } else if (c == '!') {
            type = 6;
            c = input.read();
        } else if (c == '@') {
            type = 5;
            c = input.read();
        } else if (c == '-') {
            input.mark (2);
            if (input.read() == '-') {
                input.marked--;
                readToEndOfComment();
                return;
            } else {
                // A single '-' does not start a comment; c is still '-' and becomes the first
                // content character.
                input.reset();
            }
        }
        // A '%' not followed by '>' is kept, and the scan continues.
        for (;c != -1;c = input.read()) {
            if (c == '%') {
                c = input.read();
                if (c == '>') break;
                tdata.append ('%');
            }
            appendChar(c);
        }
        node = new JspElement();
        node.setType(type);
        node.setLineNumber (input.getStartLine());
        if (type == 5) {
            parseNameProps (node);
            // For an include, checkDirective pushes the named file onto the input, so its text is
            // read next, before the rest of this file.
            checkDirective (node);
        } else {
            node.setContent (tdata.toString());
        }
        list.append (node);
        tdata.setLength(0);
    }
/////////////////////////////////////////////////////////////////////////
    File getCtxFileObject (String fname) {
        File f;

        // With a Context no File is made, because checks and reads go through the Context by name.
        // Without one, a leading '/' is dropped so the name resolves under baseFile, e.g.
        // /inc/h.jsp becomes baseFile/inc/h.jsp.
        if (ctx != null) {
            return null;
        } else {
            if (fname.startsWith("/")) fname = fname.substring(1);
            if (dosSys) {
                fname = fname.replace ('/','\\');
            }
            f = new File (baseFile, fname);
            return f;
        }
    }
/////////////////////////////////////////////////////////////////////////
    boolean checkFileExistsReadable (String fname, File f) {
        if (ctx != null) {
            return ctx.fileExistsReadable (fname);
        } else {
            return f.exists() && f.canRead();
        }
    }
/////////////////////////////////////////////////////////////////////////
Reader getInputStream (String fname,File f) throws IOException {
        if (ctx != null) {
            return new InputStreamReader (ctx.getFileInputStream(fname));
        } else {
            return new FileReader (f);
        }
    }
/////////////////////////////////////////////////////////////////////////
    void parseNameProps (JspElement node) {
/**
  * Handles parsing the elements inside a tag, something like:
  * <taglibx:taghere a=b c=d blah=goes here>
  */
        int len,i,j,ch;
        Vector props;
        String key;

        // The first whitespace-delimited word is the name; the rest are key=value pairs. Quoted
        // values lose their quotes but keep backslash escapes as written; unquoted values run to
        // the next whitespace. Text after the last pair that has no '=' is dropped. Example: `
        // include file="a.jsp"` gives content include and props [file, a.jsp].
        len = tdata.length();
        for (i=0;i<len && Character.isWhitespace( tdata.charAt (i));i++);
        // Blank input leaves both content and props untouched.
        if (i >= len) return;
        j = i++;
        for (;i<len && !Character.isWhitespace (tdata.charAt (i));i++);
        node.setContent (tdata.substring (j,i));
        props = null;
        for (;i < len;i++) {
            // got stuff left over, start the name
            j = i;
            for (;i < len && tdata.charAt (i) != '=';i++);
            if (i >= len) {
                break;
            }
            key = tdata.substring (j,i).trim();
            i++;
            for (;i<len && Character.isWhitespace (tdata.charAt (i));i++);
            if (i >= len) {
                error (node, "Missing value for \"" + key + "\"");
                break;
            }
            ch = tdata.charAt (i);
            if (ch == '\"' || ch == '\'') {
                ++i;
                j = i;
                for (i=j;i<len;i++) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // value.
                    if (tdata.charAt (i) == '\\' && i < len-1) {
                        i++;
                    } else if (tdata.charAt (i) == ch) {
                        break;
                    }
                }
            } else {
                j = i;
                for (;i<len && (!Character.isWhitespace(tdata.charAt (i)));i++);
            }
            if (props == null) {
                props = new Vector();
            }
            props.add(key);
            props.add (tdata.substring(j,i));
        }
        node.setProps(props);
    }
///////////////////////////////////////////////////////////////////////////
    void readToEndOfComment() throws IOException {
        int ch;
        // Skips everything up to and including "--%>". state 1 means one '-' seen, 2 two or more,
        // 3 "--%". Another '-' in state 3 returns to 2, so "---%>" also ends the comment. End of
        // input ends it silently.
        int state = 0;

        while ((ch = input.read()) != -1) {
            if (ch == '-') {
                if (state == 0) {
                    state = 1;
                } else {
                    state = 2;
                }
            } else if (state == 0) {
            } else if (state == 2 && (ch == '%')) {
                state = 3;
            } else if (state == 3 && (ch == '>')) {
                return;
            } else {
                state = 0;
            }
        }
    }
////////////////////////////////////////////////////////////////////////////
    boolean checkForNamedTag (int c, boolean beginTag) throws IOException {
/**
  * Checks to see if this is really an odd JSP tag (from a taglib), if it's from
  *  a taglib then we call readNamedTag and allow the taglib to do it's
  *  subtasks.
  *    beginTag is true for <name>  and false for </name>
  */
        input.mark (256);
        tagname.setLength(0);
        while ((c != -1) && (c != ':') && (c != '>')) {
            tagname.append ((char) c);
            c = input.read();
        }
        String tagUri = null;
        if (c == ':') {
            String prefix = tagname.toString ().trim();
            // Only the jsp prefix is matched regardless of case. Other prefixes are looked up in
            // taglibs as typed, and blx falls back to /blx.tld when it is not registered.
            if (prefix.equalsIgnoreCase ("JSP")) {
                /**
                  * Reading a jsp: prefixed tag, it has no taglib.
                  */
                input.marked--;
                readNamedTag (null, beginTag);
                return true;
            }
            if (taglibs != null) {
                tagUri = (String) taglibs.get(prefix);
            }
            if (tagUri == null && prefix.equalsIgnoreCase("blx")) {
                String defaultblx = "/blx.tld";
                tagUri = defaultblx;
            }
            if (tagUri != null) {
                // Only the prefix has been consumed; readNamedTag reads the local name and
                // attributes into tdata.
                input.marked--;
                readNamedTag (prefix, beginTag);
                return true;
            }
        }
        input.reset();
        return false;
    }
/////////////////////////////////////////////////////////////////////////////

    boolean readNamedTag (Object taglib, boolean beginTag) throws IOException {
        int c;

        // Pending text is flushed first so the list keeps source order.
        flushTemplateData();
        quoteOutput = false;
        breakOnReturn = false;
        while ((c = input.read ()) != -1) {
            // "%>" is kept as data and does not end the tag, so an expression such as <%= x %>
            // inside an attribute value survives. Only a '>' not preceded by '%' closes the tag.
            if (c== '%') {
                appendChar (c);
                c = input.read();
                if (c == -1) break;
                if (c== '>') {
                    appendChar (c);
                    c = input.read();
                    if (c == -1) break;
                }
            }
            if (c == '>') {
                // named tag start (7) or end (8)
                flushNamedTag (beginTag ? 7 :
                               8,
                               taglib);
                return true;
            } else if (beginTag && c == '/') {
                c = input.read();
                if (c == '>') {
                    flushNamedTag (9, taglib);
                    return false;
                }
                tdata.append ('/');
                if (c == -1) break; // nothing left to append
            }
            appendChar (c);
        }
        // Input that ends inside a tag still yields an element, as a bodyless tag.
        flushNamedTag (9, taglib);
        return false;
    }
/////////////////////////////////////////////////////////////////////////////
    void flushNamedTag (int type, Object taglib) {
        JspElement node;

        node = new JspElement();
        node.setType(type);
        node.setLineNumber (input.getStartLine());
        node.setTaglib (taglib);
        // The first word of tdata becomes the content, so <x:foo a="1"> is stored as content foo
        // with props [a, 1]. taglib is the prefix, or null for jsp:.
        parseNameProps (node);
        list.append (node);
        tdata.setLength (0);
    }


/////////////////////////////////////////////////////////////////////////////////
    void displayIt (JspElement n) {
        while (n != null) {
            System.out.println ("Element type: " + n.getType());
            System.out.println ("Element Body: \"" + n.getContent() + "\"");
            Vector v = n.getProps();
            if (v != null) {
                int i;
                for (i=0;i<v.size() - 1;i+=2) {
                    System.out.println ("  " + v.elementAt (i) + " = " + v.elementAt (i+1));
                }
            }
            n = n.getLink();
        }
    }

/////////////////////////////////////////////////////////////////////////
    public Hashtable getTaglibs() {
      return taglibs;
    }
    public Vector getIncludeList () {
        return includeList;
    }
////////////////////////////////////////////////////////////////////////
    void error (JspElement node, String msg) {
        err.println (filename+" Line "+node.getLineNumber()+": "+msg);
        haveError = true;
    }
////////////////////////////////////////////////////////////////////////
    public boolean getError () {
       return haveError;
    }
///////////////////////////////////////////////////////////////////////////////
    static File compileDebugList (File destdir, Vector debugList) throws IOException {
/**
  * Compiles a list of JSP files for debugging (calling JspParser and then
  *   JspGen on each one).  The first file in the list gets the debug main
  *   and its generated file is returned.
  */
        String fname;
        int rc;
        File returnFile = null;

        rc = 0;
        Hashtable jspfiles = new Hashtable();
        // Class names are file names without directory or extension, e.g. /shop/cart.jsp gives
        // cart.
        for (int i=0;i<debugList.size();i++) {
            fname = (String) debugList.elementAt (i);
            int j = fname.lastIndexOf ('.');
            String shortname;
            int k;
            if (j == -1) {
                shortname = fname;
                k = fname.lastIndexOf ('/');
            } else {
                shortname = fname.substring (0,j);
                k = fname.lastIndexOf ('/',j);
            }
            if (k != -1) {
                shortname = shortname.substring (k+1);
            }
            jspfiles.put (fname, shortname);
        }
        for (int i=0;i<debugList.size();i++) {
            String ctx;
            fname = (String) debugList.elementAt (i);
            StringBuffer modbase = new StringBuffer(fname);
            // modbase is passed to lookupContext, and its contents afterwards are used as the name
            // to compile.
            Context con = Context.lookupContext (modbase);
            if (con == null) {
                System.err.println ("Cannot find a context for URL "+fname);
                rc = 1;
                continue;
            }
            // Files served from a jar are skipped, and the whole run is marked failed.
            if (con != null && con.getCtxJarFileName() != null) {
                System.err.println ("Cannot compile URL "+fname+" for debugging, it must be in a directory and not in a jar");
                rc = 1;
                continue;
            }
            ctx = modbase.toString();
            File returnIt;
            // Only the first file receives the map of all files, and with it the debug main; its
            // output is what gets returned.
            if (i == 0) {
                // first element, make this the classname we'll be loading as the main
                returnIt = compileJspFile (con.getCtxDir(), ctx, destdir,
                                          (String) jspfiles.get (fname), null, true, jspfiles);
            } else {
                returnIt = compileJspFile (con.getCtxDir(), ctx, destdir,
                                          (String) jspfiles.get (fname), null, true, null);
            }
            if (returnIt == null) {
                rc = 1;
            } else {
                if (i == 0) {
                    returnFile = returnIt;
                }
            }
        }
        // Any failure gives null, though the remaining files are still compiled.
        if (rc != 0) return null;
        return returnFile;
    }
/////////////////////////////////////////////////////////////////////////////////////////
    public static File compileJspFile (File parentDir, String fname, File outdir, String classname,
                               Vector debugList) throws IOException {
    return compileJspFile (parentDir, fname, outdir, classname, debugList, false, null);
    }
//////////////////////////////////////////////////////////////////////////////////////////
    static File compileJspFile (File parentDir, String fname, File outdir, String classname,
                               Vector debugList, boolean forDebug, Hashtable jspfiles) throws IOException {
/**
  * Translates a JSP file into a .java file, returns the .java file or null on error.
  */
        BufferedReader inp;
        JspParser      prs;
        JspElement     n;
        JspGen         gen;
        File           tmpfile;
        PrintWriter    out;

        // A debug list takes over completely, and the other arguments are not used.
        if (debugList != null) {
            return compileDebugList (outdir, debugList);
        }

        tmpfile = new File (parentDir,fname);
        inp = new BufferedReader (new FileReader (tmpfile));
        prs = new JspParser();
        prs.setBaseFile (parentDir);
        // Without a Context the file's name is the basepath that relative includes resolve
        // against, and included files are not recorded.
        try {
            n = prs.parse (null, fname, inp, System.err, fname, false);
        } finally {
            inp.close();
        }
        if (prs.haveError) return null;
        tmpfile = new File (outdir, classname+".java");
        out = new PrintWriter (new FileWriter (tmpfile));
        gen = new JspGen (null,out, System.err, fname);
        gen.setBaseDir (parentDir);
        if (forDebug) {
            gen.setForDebugging(true);
            gen.setIncludeDebugMain((jspfiles != null), jspfiles);
        }
        try {
            gen.generate (classname, n, null, prs.getTaglibs(), 0L);
        } finally {
            out.close();
        }
        if (gen.hasError()) {
            // A failed generation deletes the partly written .java file.
            tmpfile.delete();
            return null;
        } else {
            if (forDebug)
                System.out.println ("File "+tmpfile.getAbsolutePath()+" created");
        }
        return tmpfile;
    }
/////////////////////////////////////////////////////////////////////////////
    public static void main (String []args) {
        BufferedReader inp;
        JspParser      prs;
        JspElement     n;

        // Used when no path is given on the command line.
        String fname = "C:\\BlazixServer\\webfiles\\Jspdoc1.jsp";
        if (args.length > 0) {
           fname = args[0];
        }
        try {
            inp = new BufferedReader (new FileReader (fname));
            prs = new JspParser();
            // an absolute path's includes resolve from the file system's root
            if (new File (fname).isAbsolute()) prs.setBaseFile (new File (File.separator));
            n = prs.parse  (null, fname, inp, System.err, "test", true);
            inp.close();
            prs.displayIt (n);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
