package obvetor.jsp;

import obvetor.jsp.tagext.BlxTaglib;
import obvetor.server.servlets.Context;
import obvetor.utils.Utils;
import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;

public class JspGen
{
	/**
	 *  Name of the method used to signal that recompilation is needed.
	 */
	public static final String RECOMPILER_METHOD = "_obvetor_jsp_reCompilationNeeded";

  /** The context within which we are running. This can be null when
   * running in command line mode.
   */
  Context       ctx;

  /** The output for the JSP file we are generating */
  PrintWriter     out;

  /** Error messages are sent here */
  PrintStream     err;

  /** Number from the @page buffer attribute, or -1 if not specified. */
  int             bufferSize = -1;

  /** Override base class specification */
  Class           baseClass = null;
  String          baseClassName = "obvetor.server.JspBaseClass";

  /**
	 * <code>imports</code> is used for gathering and outputting the
	 * imports.
   */
  Hashtable       imports = new Hashtable();

  /**
	 * <code>idlist</code> is used for gathering the "id"s listed via jsp:usebean
   * This list is used to check the validity of "id"s used in jsp:setProperty.
	 * It also is used to get the proper class for getting information on
	 * "setXXX" methods for use in code generation for "setProperty".
   */
  Hashtable       idlist = null;

  /** boolean attribute values from the @page directive */
  boolean         hasSession = true;
  boolean         autoFlush = true;
  boolean         isThreadSafe = true;

  /**
	 * Attribute values from the @page directive, or null if not given.
   */
  String          infoString = null;
  boolean         isErrorPage = false;
  String          errorPage = null;
  String          contentType = null;

  /**
	 * <code>classname</code> is the name of the class for the page we are generating.
   */
  String          classname;

  boolean         bError = false;

  /**
	 * <code>jspFileTime</code> is for the JSP file (last modified);
   * we are generating.  This is used for dynamic recompilation to
   * determine automatically if the generated class needs to be
   * recompiled/generated.
   */
  long            jspFileTime = 0;

  /** The original filename (eg. "foo.jsp")*/
  String          filename = null;

  /** The tag libraries specified via @taglib:, or null if none. */
  Hashtable       taglibs = null;

  /**
	 * <code>outerTag</code> is used when generating nested tags, to name the
	 * tag handler for the outer tag.  This is one way we support the
   * <code>findAncestorWithClass()</code> call.
   */
  String          outerTag = "null";

  /**
	 * <code>tagNum</code> is just used to number the taglib tags to make
	 * variable names, etc. unique.
   */
  int             tagNum = 1;

  /**
	 * <code>basedir</code> is used to compute base file names such that modification
	 * times can be checked against files included with the "include" directive.
   */
  File basedir = null;

  /** boolean attribute indicating if code should be generated for JspDebug */
  boolean         forDebugging = false;
  /**
	 * <code>jspDebug</code> causes special content to be output for the
	 * JspDebug application to instrument the running generated code.
   */
  boolean         jspDebug = false;
  JspDebugData    jspDebugData;

  /** boolean attribute indicating if code should be generated for the main() routine */
  boolean         includeDebugMain = false;
  // Hashtable of URLs to classnames
  Hashtable       debugJspList = null;

  /**
	 * <code>bOutMaybePushed</code> is used to keep track of if we may have
	 * pushed a body for a tag.  We need to know this so that upon an
   * exception, the out variable is not left sitting on a bufferedBody
   * which we are going to reset and then output to a non-body output.
   */
  boolean         bOutMaybePushed = false;

  /**
	 * <code>xltHandlerName</code> is non-null if such a handler was generated.
   */
  String                 xltHandlerName = null;
  boolean                usesXlt = false;

  /**
	 * <code>jsp_lNum</code> just tracks the jsp line number from the source file,
	 * implemented in order to cut down on putting in too many lines for this
   * number for debugging.
   */
  int             jsp_lNum = -100;

  boolean         blxAutoLoaded = false;

  JspElement      jspBase = null;
  /**
   * The XML view of the page, built the first time a validator asks for it.
   */
  String          jspString = null;

  /**
	 * <code>numSetProp</code> is just used for generating JspDebug code.
   * It is used to give each jsp:setProperty=* method a unique number
   * so that we can generate identifiers from them.
   */
  int             numSetProp = 1;

  /**
	 * <code>setPropInfo</code> is needed for JspDebug.  It provides a list of
	 * SetPropInfo items.  These are all of the jsp:setProperty=* methods
   * that have to be synthesized for the _processJSP call.
   */
  SetPropInfo     setPropInfo = null;

  TagGenList      tagGenList, tagGenLast;

  public JspGen( Context tomcatCtx, PrintWriter pOut, PrintStream perr, String fname ) {
    ctx = tomcatCtx;
    out = pOut;
    err = perr;
    filename = fname;
    // Imports are kept as Hashtable keys. The value is only a non-null placeholder, so duplicate
    // imports collapse into one entry. Their output order follows Hashtable enumeration, not
    // insertion order.
    imports.put("javax.servlet.*", this);
    imports.put("javax.servlet.http.*", this);
    imports.put("javax.servlet.jsp.*", this);
    imports.put("java.io.*", this);
  }

  public void setBaseDir( File fileBaseDir ) {
		this.basedir = fileBaseDir;
  }

  public void setForDebugging( boolean debug ) {
		forDebugging = debug;
  }

  /**
	 * <code>jspDebugInit</code> initializes this object for JspDebug.
   */
  public void jspDebugInit( JspDebugData jspData ) {
    forDebugging = true;
    baseClassName = "jspdebug.server.JspBaseClass";
    jspDebug = true;
		jspDebugData = jspData;
    // JspDebug tag code refers to BodyTag.EVAL_BODY_TAG without a package, so this import is
    // required for that output to compile.
    imports.put( "javax.servlet.jsp.tagext.*", this );
  }


  /**
	 * <code>setIncludeDebugMain</code> indicates if code should be generated
	 * for a main() method, and if so, provides a list of
   * the JSPs to register for debugging.
   *
   * @param include    true if the method is to be generated.
   * @param debugList  a Hashtable of URLs and classnames.
   */
  protected void setIncludeDebugMain( boolean include, Hashtable debugList ) {
    includeDebugMain = include;
    debugJspList = debugList;
  }


  /**
	 * <code>generate</code> does the work and generates the appropriate Java code.
   *
   * Information is output via the <code>out</code> member variable.
   */
  public void generate( String cls, JspElement jspBase, Vector dependencies, Hashtable cntdFocus, long fnameTime ) throws IOException
  {
    classname = cls;
    jspFileTime = fnameTime;
    // jspBase must be stored before collectPageAttributes runs, because a TLD validator triggered
    // from a taglib directive builds its XML view of the page from this field.
    this.jspBase = jspBase;

    bError = false;

    // Page attributes and taglibs must be collected first: generatePageStart prints the imports,
    // the base class and SingleThreadModel from them, and tag checks need usesXlt already set.
    collectPageAttributes( jspBase );
    generatePageStart();
    // Declarations go out at class level before the service method, so they are visible to all
    // generated code.
    generateDecls( jspBase );

    if ( jspDebug ) {
      generateJspDebugBody( jspBase, dependencies );
    } else {
      generateBody( jspBase, dependencies );
    }

    generatePageEnd();
  }



  /**
	 * <code>getXmlAttribute</code> locates the element of the given name and returns
	 * its included content (value).
   *
   * @param x    The "parent" element that contains sub-elements to search through.
   * @param attr The name of the desired attribute of <code>x</code>.
   *
   * @return     The <code>getIncludedContent()</code> result if the attribute
			 *             is present, otherwise null.
   */
  String getXmlAttribute( XmlElement x, String attr )
  {
    XmlElement e = x.sub;
    while ( e != null ) {
      if ( e.content.equalsIgnoreCase(attr) ) {
        return e.getIncludedContent();
      }
      e = e.next;
    }

    return null;
  }



  /**
	 * <code>getTaglibUriStream</code> tries to open the given URI to get
	 * the desired .tld file.
	 *
	 * <p>If the URI is not found in the context and the <code>prefix</code>
	 * indicates "blx", then the internal blx taglib is used instead of the
	 * provided file.  The actual file referenced in the JSP is typically "/blx.tld".
   *
   * @param  uri     The URI as obtained from the "taglib" JSP directive.
   * @param  prefix  The prefix from the "taglib" JSP directive, or "blx" if the
   *                 internal blx .tld file is to be used.
   */
  BufferedInputStream getTaglibUriStream( String uri, String prefix )
  throws    IOException
  {
		InputStream     is;

		// Lookup order is the context's taglib mapping, then a context resource, then the built-in
		// blx TLD, and finally a plain file path. A missing file ends in a FileNotFoundException,
		// which loadTagLib reports. Neither uri nor prefix may be null.
		if ( ctx != null ) {
			String mapped = ctx.mapTaglibUri( uri );
			if ( mapped != null ) {
				uri = mapped;
			}

			is = ctx.getResourceAsStream( uri );
			if ( is != null ) {
			  return new BufferedInputStream( is );
			}
		}

    if ( uri.toLowerCase().endsWith("/blx.tld") || prefix.equalsIgnoreCase("blx")) {
      return new BufferedInputStream( new BlxTaglib() );
    }

		return new BufferedInputStream( new FileInputStream( uri ));
  }


  void processTagDefAttribute( JspElement jsp, XmlElement taginfo, TagInfo info )
  {
    XmlElement      sub;
    TagAttrInfo     attrs;

    attrs = new TagAttrInfo();
    sub = taginfo.sub;
    while ( sub != null ) {
      if ( sub.content.equalsIgnoreCase("name")) {
        attrs.attrName = sub.getIncludedContent();
      } else if ( sub.content.equalsIgnoreCase("required")) {
        attrs.required =
          getBooleanAttribute( jsp, "required", sub.getIncludedContent(), true );
      } else if ( sub.content.equalsIgnoreCase("rtexprvalue")) {
        attrs.rtexprvalue =
          getBooleanAttribute( jsp, "rtexprvalue", sub.getIncludedContent(), true );
      }

      sub = sub.next;
    }

    if ( attrs.attrName == null ) {
      error( jsp, "An attribute XML tag is missing \"name\"" );
    } else {
      // Attributes are prepended, so info.attrs holds them in reverse TLD order. An attribute
      // without a name is reported and dropped.
      attrs.link = info.attrs;
      info.attrs = attrs;
    }
  }



  boolean checkTaglib( JspElement jsp, TagInfo info )
  {
    String        tmname;
    Class         cls;
    TagAttrInfo   attrs;
    String        className = null;

    try {
      className = info.tagClass;
      cls = ctx == null ? Class.forName( info.tagClass ) : ctx.loadClass( info.tagClass );
      // The Tag interface is loaded through this class's own loader, so the check passes only when
      // the tag class resolves Tag to that same Class object.
      if ( ! (tagInterfaceClass==null
              ? (tagInterfaceClass = classLiteral("javax.servlet.jsp.tagext.Tag"))
              : tagInterfaceClass).isAssignableFrom(cls)) {
        error( jsp, "Tag class \"" + info.tagClass
               + "\" must implement javax.servlet.jsp.tagext.Tag" );
        return false;
      }
      info.tagClassCls = cls;

      // See if we can assign this tag an XLT handler if it, in fact, uses
      // the XLT handler.  We only need one.
      if ( cls == (translateClass ==null ? (translateClass=classLiteral("obvetor.jsp.tagext.Translate")) : translateClass) ) {
        // Only one XLT handler name is reserved per page. It takes a tagNum value so it cannot
        // collide with the generated handler names.
        if ( usesXlt && xltHandlerName == null ) {
          xltHandlerName = "_ds_tagHandler" + tagNum;
          tagNum++;
        }
      }

      // Does the tag implement BodyTag?
      if ( (bodyTagClass==null ? (bodyTagClass=classLiteral("javax.servlet.jsp.tagext.BodyTag")) : bodyTagClass).isAssignableFrom( cls ) ) {
        info.bodyTag = true;
      }

      /*
       * Now find the methods that "set" attributes and check for tags
       * matching the necessary characteristics.
       */
      cls.getMethods();
      attrs = info.attrs;
      while ( attrs != null ) {
        // Attribute "maxRows" needs setMaxRows(String) or setMaxRows(Object). A missing setter is
        // reported, but it does not stop the tag from being accepted.
        tmname = "set" + Character.toUpperCase(attrs.attrName.charAt(0))
          + attrs.attrName.substring( 1 );
        try {
          cls.getMethod( tmname, valueOfParameters );
        } catch ( Exception e ) {
          try {
            cls.getMethod( tmname, valueOfObjParameters );
          } catch ( Exception et ) {
            error( jsp, "Public Method \"" + tmname + "(String)\" or \"" + tmname + "(Object)\" not found in class \"" + info.tagClass + "\"" );
          }
        }

        attrs = attrs.link;
      }

      // Everything is o-k so far.  Find the TagExtraInfo and make sure it
      // derives from ExtraInfo.
      if ( info.teiClass == null ) return true;  // No class to instantiate

      className = info.teiClass;
      cls = ctx == null ? Class.forName( info.teiClass ) : ctx.loadClass( info.teiClass );
      if ( (tagExtraInfoClass==null
              ?(tagExtraInfoClass=classLiteral("javax.servlet.jsp.tagext.TagExtraInfo")):tagExtraInfoClass).isAssignableFrom( cls )) {
        return true;
      }

      error( jsp, "Tag extra info class \"" + info.teiClass
						 + "\" must implement javax.servlet.jsp.tagext.TagExtraInfo" );
      return false;

    } catch ( ClassNotFoundException e ) {
      // className records which class was being loaded, so the error message can name it.
      if ( className != null ) {
        error( jsp, "Could not load class \"" + className
					     + "\" specified in TLD" );
      } else {
        error( jsp, "Error processing TLD: " + e.toString());
      }
    }

    return false;
  }


  /**
	 * <code>processTaglibTag</code> processes a tag entry in the .tld XML
	 * file and checks for validity.
   */
  void processTaglibTag( JspElement jsp, String prefix, XmlElement xtag )
  {
    XmlElement      sub;
    TagInfo         info;
    String          s;

    info = new TagInfo();
    sub = xtag.sub;
    while ( sub != null ) {
      if ( sub.content.equalsIgnoreCase("name")) {
        info.tagName = sub.getIncludedContent();
      } else if ( sub.content.equalsIgnoreCase("tagclass")) {
        info.tagClass = sub.getIncludedContent();
      } else if ( sub.content.equalsIgnoreCase("teiclass")) {
        info.teiClass = sub.getIncludedContent();
      } else if ( sub.content.equalsIgnoreCase("bodycontent")) {
        s = sub.getIncludedContent();
        if ( s.equalsIgnoreCase("tagdependent")) {
          info.bodyContentType = TagInfo.BODYCONTENT_QUOTED;
        } else if ( s.equalsIgnoreCase("JSP")) {
          info.bodyContentType = TagInfo.BODYCONTENT_EVALUATED;
        } else if ( s.equalsIgnoreCase("EMPTY")) {
          info.bodyContentType = TagInfo.BODYCONTENT_EMPTY;
        } else {
          // An unknown body-content value rejects the whole tag, so it is never registered.
          error( jsp, "Unknown body-content type: \"" + s + "\" in the TLD" );
          return;
        }
      } else if ( sub.content.equalsIgnoreCase("attribute")) {
        processTagDefAttribute( jsp, sub, info );
      }

      sub = sub.next;
    }

    if ( info.tagName == null || info.tagName.equals("") ) {
      error( jsp, "Missing tag name" );
    } else if ( info.tagClass == null ) {
      error( jsp, "Missing tagclass for tag \"" + info.tagName + "\"" );
    } else if ( checkTaglib( jsp, info )) {
      if ( taglibs == null ) {
        taglibs = new Hashtable();
      }
      // Tags are keyed as "prefix:name", for example "blx:xlt". A later definition with the same
      // key replaces the earlier one.
      taglibs.put( prefix + ":" + info.tagName, info );
    }

  }


  /**
	 * <code>processValidator</code> loads a tag library validator and generates
	 * a dummy PageData that gets fed into the validator.  The validator
   * then returns error messages.  If any exist, they are output.
   *
   * @param v      The XmlElement for the "validator" tag in the TLD.
   * @param uri    The "uri" attribute (if any) for this "taglib".
   */
  void processValidator( final JspElement jsp, String prefix, XmlElement v, String uri )
  {
    String                  className = null;
    String                  key;
    XmlElement              sub;
    String                  value;
    HashMap                 params;

    params = new HashMap();
    sub = v.sub;
    while ( sub != null ) {
      if ( sub.content.equalsIgnoreCase("validator-class") ) {
        className = sub.getIncludedContent();
      } else if ( sub.content.equalsIgnoreCase("init-param")) {
        key = getXmlAttribute( sub, "param-name" );
        value = getXmlAttribute( sub, "param-value" );
        if ( key == null || value == null ) {
          error( jsp, "&lt;param-name&gt; or &lt;param-value&gt; missing for validator &lt;init-param&gt; in TLD" );
          return;
        }

        // A duplicate or incomplete init-param aborts validation for this validator with a single
        // error.
        if ( params.get( key ) != null ) {
          error( jsp, "&lt;param-name&gt; \"" + key + "\" duplicate in validator &lt;init-param&gt; in TLD" );
          return;
        }

        params.put( key, value );
      }

      sub = sub.next;
    }

    if ( className == null ) {
      error( jsp, "&lt;validator-class&gt; not provided in &lt;validator&gt; in TLD" );
      return;
    }

    Class         cls;
    Object        instance = null;

    try {
      cls = ctx == null ? Class.forName( className ) : ctx.loadClass( className );
      instance = cls.newInstance();

      if ( ! (instance instanceof TagLibraryValidator )) {
        error( jsp, "Validator class \"" + className
			     + "\" (in TLD) must be derivd from javax.servlet.jsp.tagext.TagLibraryValidator" );
      } else {
  			TagLibraryValidator   validator = (TagLibraryValidator) instance;

	      validator.setInitParameters( params );

        ValidationMessage[]   msgList;
        msgList = validator.validate( prefix, uri, new PageData() {
          public InputStream getInputStream() {
            // The XML view of the page is built on first request and cached in jspString, so every
            // validator on the page shares it. getBytes uses the platform default charset.
            if ( jspString == null ) {
              jspString = buildJspString( jspBase );
            }
            return new ByteArrayInputStream( jspString.getBytes());
          }
        });

        validator.release();

        // Each validator message is reported as its own error, after one summary line.
        if ( msgList != null && msgList.length > 0 ) {
          error( jsp, "Validation Errors Occurred" );
          for ( int x = 0; x < msgList.length; x++ ) {
            error( jsp, msgList[x].getMessage());
          }
        }
      }

    } catch ( ClassNotFoundException e ) {
      error( jsp, "Validator class \"" + className + "\" not found" );
    } catch ( InstantiationException e ) {
      error( jsp, "Could not instantiate validator class \"" + className
		             + "\": " + e.toString());
    } catch ( IllegalAccessException e ) {
      error( jsp, "Illegal access error in instantiating validator class \"" + className
		             + "\": " + e.toString());
    } catch ( Exception e ) {
      error( jsp, "Error in instantiating validator class \"" + className
		             + "\": " + e.toString());
    }
  }


  /**
	 * <code>buildJspString</code> walks the parsed JSP and builds a new
	 * JSP with all necessary namespace declarations and everything in
	 * an XML format (eg. no raw scriptlets, raw tag attrs -- everything
   * expected here is in XML format, though it might not be XML-correct.)
   * The JSP returned is suitable for processing by a TagLibraryValidator.
   *
   * @param  jspBase    The beginning of the parsed JSP as output by the JspParser.
   */
  String buildJspString( JspElement jspBase )
  {
    StringBuffer          buf = new StringBuffer();
    JspElement            elem = jspBase;

    // The first pass declares one namespace per taglib directive that has both prefix and uri.
    // Prefix "x" with uri "/x.tld" gives xmlns:x="urn:jsptld:/x.tld".
    buf.append( "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" " );
    while ( elem != null ) {
      if ( elem.getType() == 5       // directive
           && elem.getContent().equalsIgnoreCase("taglib")
           && elem.getProps() != null) {

        String uri = null;
        String prefix = null;

        for ( int x = 0; x < elem.getProps().size(); x += 2 ) {
          if ( "prefix".equalsIgnoreCase((String) elem.getProps().elementAt(x))) {
            prefix = (String) elem.getProps().elementAt(x+1);
          } else if ( "uri".equalsIgnoreCase((String) elem.getProps().elementAt(x))) {
            uri = (String) elem.getProps().elementAt(x+1);
          }
        }

        if ( uri != null && prefix != null ) {
          buf.append("xmlns:");
          buf.append(prefix);
          buf.append("=\"urn:jsptld:");
          buf.append(uri);
          buf.append("\" ");
        }
      }

      elem = elem.getLink();
    }
    buf.append( "version=\"1.2\">" );

    elem = jspBase;
    while ( elem != null ) {
      buildJspString( buf, elem );
      elem = elem.getLink();
    }

    buf.append( "</jsp:root>" );

    return buf.toString();
  }

  void buildJspTagString( StringBuffer buf, JspElement elem, boolean includeProps )
  {
    // Standard actions have no taglib and are written with the "jsp" prefix.
    if ( elem.getTaglib() == null ) {
      buf.append( "jsp" );
    } else {
      buf.append( elem.getTaglib());
    }
    buf.append(':');
    buf.append(elem.getContent());

    if ( ! includeProps ) return;

    // props alternates name and value, so index x is a name and x+1 is its value.
    Vector  props = elem.getProps();
    for ( int x = 0; props != null && x < props.size(); x += 2 ) {
      buf.append( " " );
      buf.append( props.elementAt(x));
      buf.append( "=\"" );
      buf.append( props.elementAt(x+1));
      buf.append( "\"" );
    }
  }


  /**
	 * <code>buildJspString</code> handle each <code>elem</code> as nessesary
	 * with appending to the given <code>buf</code>.
   */
  void buildJspString( StringBuffer buf, JspElement elem )
  {
    // Directives and declarations produce nothing in the XML view. Empty text is also skipped.
    switch ( elem.getType()) {
    case 1:     // text
    case 2:     // text followed by an end of line
      if ( elem.getContent() != null && elem.getContent().length() != 0 ) {
        buf.append("<jsp:text><![CDATA[");
        buf.append(elem.getContent());
        // The line break is kept inside the CDATA section so the validator sees the same text
        // layout as the page.
        if ( elem.getType() == 2 ) {
          buf.append("\r\n");
        }
        buf.append("]]></jsp:text>");
      }

      break;

		case 3:     // scriptlet
      buf.append("<jsp:scriptlet>");
      buf.append(elem.getContent());
      buf.append("</jsp:scriptlet>");
			break;

		case 4:     // expression
      buf.append("<jsp:expression>");
      buf.append(elem.getContent());
      buf.append("</jsp:expression>");
			break;

		case 7:     // tag start
      buf.append("<");
      buildJspTagString( buf, elem, true );
      buf.append(">");
			break;

		case 8:     // tag end
      buf.append("</");
      buildJspTagString( buf, elem, false );
      buf.append(">");
			break;

		case 9:     // tag without body
      buf.append("<");
      buildJspTagString( buf, elem, true );
      buf.append("/>");
			break;
    }
  }


  /**
	 * <code>processTaglib</code> handles information returned from the
	 * "taglib" directive and checks validity.
   */
  void processTaglib( JspElement jsp )
  {
    Vector        props;
    String        prefix, uri;

    props = jsp.getProps();
    if ( props == null ) {
    } else {
      prefix = null;
      uri = null;
      int x;
      // Names and values come in pairs. A trailing name without a value is ignored.
      for ( x = 0; x < props.size()-1; x+=2 ) {
        String key = (String) props.elementAt(x);

				if ( key.equalsIgnoreCase("prefix")) {
          prefix = (String) props.elementAt(x+1);
				} else if ( key.equalsIgnoreCase("uri")) {
          uri = (String) props.elementAt(x+1);
        }
      }

      // Support the implied "uri" attribute for the "blx" prefix:
      // "/blx.tld" is used when no "uri" is given.
      if ( prefix != null && prefix.equalsIgnoreCase("blx") ) {
        if ( uri == null ) {
          uri = "/blx.tld";
        }
      }

      // A taglib directive without both prefix and uri is skipped without an error.
      if ( prefix == null || uri == null ) {
      } else {
        loadTagLib( jsp, prefix, uri );
      }

    }
  }


  /**
   * jsp may be null when the blx library is auto-loaded, and error() accepts that.
   */
  void loadTagLib( JspElement jsp, String prefix, String uri )
  {
    BufferedInputStream		is;
    XmlParser             x;
    XmlElement            base, elem;

    try {
      is = getTaglibUriStream( uri, prefix );
      x = new XmlParser( is );
      base = x.parse();
      is.close();

      if ( x.errorInFile()) {
        error( jsp, "Taglib TLD Error line " + x.getErrorLine()
		           + ": " + Utils.quoteForHtmlDisplay(x.getError()));
      } else if ( base.eltype != 1
					 || ! base.content.equalsIgnoreCase("taglib")) {
        error( jsp, "Taglib TLD  must have a root tag named \"taglib\"" );
      } else {
        elem = base.sub;
        while ( elem != null ) {
          if ( elem.content.equalsIgnoreCase("tag")) {
            processTaglibTag( jsp, prefix, elem );
          } else if ( elem.content.equalsIgnoreCase("validator")) {
            processValidator( jsp, prefix, elem, uri );
          }
          elem = elem.next;
        }
      }

    } catch ( IOException e ) {
      error( jsp, "Tag library \"" + prefix + "\", uri \"" + uri + "\": " + e.toString());
    }

  }



  /**
	 * <code>genJspLnum</code> just outputs a line number for tracking.
   */
  void genJspLnum( int lineno )
  {
    if ( jspDebug ) return;  // JspDebug does not do line number stuff.

    // Emits an assignment only when the line changes. The initial -100 never equals a real line
    // number, so the first call always emits one.
    if ( jsp_lNum == lineno ) return;
    out.print("_ds_jsp_lnum = ");
    out.print( lineno );
    out.println(";");
    jsp_lNum = lineno;
  }




  /**
	 * <code>initJspDebugData</code> is a hook for subclasses to generate code
	 * into the generated main() method that initializes the JspDebug data.
   * By default, nothing is done here.
   */
  protected void initJspDebugData( PrintWriter out ) {
  }


  /**
	 * <code>genPackageName</code> is called for JspDebug generation to give a
   * chance to subclasses to put in some package information before the
   * imports.  By default, nothing is done here.
   */
  protected void genPackageName( PrintWriter out ) {
  }


  /**
	 * <code>debugMainComments</code> allows subclasses to put in some comments
   * identifying the generated main() code.  By default, nothing is done here.
   */
  protected void debugMainComments( PrintWriter out ) {
  }



  void generatePageStart()
  {
    if ( forDebugging ) {
      out.println( "// JSP Page generated for debugging by Nimbus Labs' JspDebug tool" );
    } else {
      out.println( "// JSP Page automatically generated by Nimbus Labs JSP generator" );
    }
    out.println( "// " + new Date());
    out.println();
    if ( jspDebug ) {
      genPackageName( out );
    }
    Enumeration e = imports.keys();
    while ( e.hasMoreElements()) {
      out.println("import " + e.nextElement() + ";");
    }
    out.println();

    out.print( "public class " + classname + " extends " + baseClassName );
    if ( ! isThreadSafe ) {
      out.print( " implements javax.servlet.SingleThreadModel" );
    }
    out.println( " {" );
    out.println();

    /* For JspDebug, there is no need for this stuff.
     */
    if ( ! jspDebug ) {
      // Declares the field that genJspLnum assigns and that the generated catch block reports. It
      // exists only outside JspDebug mode, which is why genJspLnum emits nothing there.
      out.println("    int _ds_jsp_lnum = -1;"); // Keep track of line number with scriptlets and tags
    }

    if ( forDebugging && includeDebugMain && debugJspList != null ) {

      /*
       * Now generate code for a main() method.
       */
			debugMainComments( out );
      out.println( "    public static void main( String[] args ) {" );
      if ( jspDebug ) {
        out.println( "        jspdebug.server.ServerMain serverMain = new jspdebug.server.ServerMain();" );
        initJspDebugData( out );
        out.println( "        serverMain.runServer( new Object[]{" );
      } else {
        out.println( "        obvetor.server.ServerMain.debugInit( args );" );
        out.println( "        obvetor.server.ServerMain.setJspDebugClasses( new Object[]{" );
      }

      boolean first = true;
      Enumeration urls = debugJspList.keys();
      while ( urls.hasMoreElements()) {
        if ( first ) first = false;
        else out.println(",");
        String u = (String) urls.nextElement();
        out.print( "            \"" );
        out.print( Utils.quoteString( u ));
        out.print( "\", " );
        out.print( (String) debugJspList.get(u) );
        out.print(".class");
      }
      out.println( " }" );
      out.println( "        );" );
      if ( ! jspDebug ) {
        out.println( "        obvetor.server.ServerMain.debugMain();" );
      }
      out.println( "    }" );
      out.println();
    }
  }


  void collectPageAttributes( JspElement start )
  {
    JspElement    elem;
    Object        k;
    Vector        props;
    int           x;

		elem = start;

    // usesXlt must be set BEFORE looking for other tags (like page directives)
    // that come later.  So go through once, and then a second time.
    while ( elem != null ) {
      if ( elem.getType() == 7 ) {     // tag start
        k = elem.getTaglib();
        if ( k != null && ((String) k).equals("blx") && elem.getContent().startsWith("xlt")) {
          usesXlt = true;
          break;
        }
      }
      elem = elem.getLink();
    }

    // Now repeat and handle other directives
		elem = start;
    // Second pass: page and taglib directives are handled in document order, so a later page
    // attribute overrides an earlier one.
    while ( elem != null ) {
      if ( elem.getType() == 5 ) {     // directive
        if ( elem.getContent().equals("page")) {
          props = elem.getProps();
          if ( props != null ) {
            for ( x = 0; x < props.size()-1; x+=2 ) {
              processPageAttribute( elem, (String)props.elementAt(x), (String)props.elementAt(x+1));
            }
          }
        } else if ( elem.getContent().equals("taglib")) {
          processTaglib( elem );
        }
      }

			elem = elem.getLink();
    }
    // Without a taglib directive blx is loaded here, so the shared XLT handler is named before
    // generatePageStart declares it.
    if ( usesXlt && xltHandlerName == null && ! blxAutoLoaded ) {
      blxAutoLoaded = true;
      loadTagLib( null, "blx", "/blx.tld" );
    }
  }


  boolean getBooleanAttribute( JspElement jsp, String name, String value,
			       boolean allowYesNo )
  {
    // "true" is matched case-insensitively; "yes" and "no" count only when allowYesNo is set.
    // "false" gives false quietly; any other value is reported and also gives false.
    if ( value.equalsIgnoreCase("true")) return true;
    if ( allowYesNo ) {
      if ( value.equalsIgnoreCase("yes")) return true;
      if ( value.equalsIgnoreCase("no")) return false;
    }

    if ( ! value.equalsIgnoreCase("false")) {
      error( jsp, "The \"" + name
	     + "\" attribute must have a value of \"true\" or \"false\""
	     + (allowYesNo ? " or \"yes\" or \"no\"" : ""));
    }
    return false;
  }


  boolean isDerivedFrom( Class cls, Class base )
  {
    // True when base is cls itself, one of its superclasses or an interface that cls implements.
    // The superclass walk also stops at java.lang.Class.
    if ( base.isInterface() ) return base.isAssignableFrom( cls );
    while ( cls != null && cls != (classClass==null ? (classClass=classLiteral("java.lang.Class")):classClass)) {
      if ( cls == base ) return true;
      cls = cls.getSuperclass();
    }
    return false;
  }


  /**
	 * <code>servletMethodsAreFinal</code> checks to see if the Servlet/HttpServlet methods
	 * in the given base type are final.  Currently always true.
   */
  boolean servletMethodsAreFinal( Class cls )
  {
    return true;
  }



  void processPageAttribute( JspElement jsp, String attr, String value )
  {
    if ( attr.equalsIgnoreCase("language")) {
      if ( ! value.equalsIgnoreCase("java")) {
				error( jsp, "\"language\" must be set to \"Java\" in the @page directive" );
      }
    } else if ( attr.equalsIgnoreCase("extends")) {
      try {
	Class cls;

        if ( ctx == null ) {
					cls = Class.forName( value );
        } else {
					cls = ctx.loadClass( value );
        }

        if ( isDerivedFrom( cls, (httpJspPageClass==null ? (httpJspPageClass=classLiteral("javax.servlet.jsp.HttpJspPage")):httpJspPageClass)) ) {
					if ( servletMethodsAreFinal( cls )) {
	    			// The default base class stays in place unless the requested class loads and
	    			// passes the check.
	    			baseClass = cls;
	    			baseClassName = value;
					}
        } else {
					error( jsp, "@page \"extends\":  Base class \"" + value
			       + "\" must extend javax.servlet.jsp.HttpJspPage" );
        }

      } catch ( Exception e ) {
				error( jsp, "@page \"extends\":  Failed to load class \"" + value
		       + "\": " + e.toString());
      }
    } else if ( attr.equalsIgnoreCase("import") || attr.equalsIgnoreCase("imports")) {
      // Splits on commas and spaces, so "java.util.*, java.sql.*" adds two imports.
      StringTokenizer tok = new StringTokenizer( value, ", " );
      while ( tok.hasMoreTokens()) {
				imports.put( tok.nextToken(), this );
      }
    } else if ( attr.equalsIgnoreCase("session")) {
      hasSession = getBooleanAttribute( jsp, attr, value, false );
    } else if ( attr.equalsIgnoreCase("buffer")) {
      // "none" gives 0, "8kb" gives 8, and a plain number such as "16" is taken as is.
      if ( value.equalsIgnoreCase("none")) {
				bufferSize = 0;
      } else {
				int len = value.length();

				if ( len >= 2 && value.substring(len-2).equalsIgnoreCase("kb")) {
	    		value = value.substring( 0, len-2 );
				} else if ( (len >= 2 && ! Character.isDigit( value.charAt(len-2))) || ! Character.isDigit(value.charAt(len-1))) {
	    		error( jsp, "\"buffer\" attribute must be set to \"none\" or a size followed by \"kb\" in the @page directive" );
	    		return;
				}

      	try {
	    		bufferSize = Integer.parseInt( value );
      	} catch ( Exception e ) {
	   		error( jsp, "\"buffer\" attribute must have in integer value in the @page directive" );
      	}
      }

    } else if ( attr.equalsIgnoreCase("autoFlush")) {
      autoFlush = getBooleanAttribute( jsp, attr, value, false );
    } else if ( attr.equalsIgnoreCase("isThreadSafe")) {
      isThreadSafe = getBooleanAttribute( jsp, attr, value, false );
    } else if ( attr.equalsIgnoreCase("info")) {
      infoString = value;
    } else if ( attr.equalsIgnoreCase("isErrorPage")) {
      isErrorPage = getBooleanAttribute( jsp, attr, value, false );
    } else if ( attr.equalsIgnoreCase("errorPage")) {
      errorPage = value;
    } else if ( attr.equalsIgnoreCase("contentType")) {
      contentType = value;
    } else {
      error( jsp, "Unknown @page directive: \"" + attr + "\"" );
    }

  }


  void generateDecls( JspElement from )
  {
    while ( from != null ) {
      switch ( from.getType()) {
      case 6:     // declaration
				out.println( from.getContent());
				break;
      }
      from = from.getLink();
    }
  }


  /**
	 * <code>generateContent</code> generates the content for the output file
	 * from the given position (<code>from</code>) that the processing started
	 * in, upto either the stopAt element or the end of the content if
   * stopAt is null.
   */
  void generateContent( JspElement from, JspElement stopAt, String indent )
  {
    // JspDebug output goes through its _print helper instead of the page's JspWriter.
    String printCmd = "out.print";
    if ( jspDebug ) printCmd = "_print";

    // stopAt is exclusive, and null means run to the end of the list.
    while ( from != stopAt && from != null ) {
      genJspLnum( from.getLineNumber());

      switch ( from.getType()) {
      case 1:     // text
				if ( from.getContent().equals("")) break;
				out.print( indent );
				out.println( printCmd + "( \"" + from.getContent() + "\" );");
				break;

      case 2:     // text followed by an end of line
				if ( from.getContent().equals("")) {
	    		out.print( indent );
	    		out.println( printCmd + "ln();");
				} else {
	    		out.print( indent );
	    		out.println( printCmd + "ln( \"" + from.getContent() + "\" );");
				}
				break;

      case 3:     // scriptlet
				out.print( indent );
				out.println( "//***** Start Scriptlet, line " + from.getLineNumber());
				out.print( indent );
				out.println( from.getContent());
				out.print( indent );
				out.println( "//***** End Scriptlet, line " + from.getLineNumber());
				break;

      case 4:     // expression
				out.print( indent );
				if ( jspDebug ) {
	    		// All to catch exceptions on the "_print()" call and report
	    		// them as a Setup exception.
	    		out.println("_value = String.valueOf( " + from.getContent() + " );");
	    		out.print( indent );
	    		out.println( printCmd + "( _value );" );
				} else {
	    		out.println(printCmd + "( " + from.getContent() + " );");
				}
				break;

      case 7:     // tag start
				JspElement tagStart = from;
				String tagName = from.getContent();
				// Scans forward to the first end tag with the same name, compared
				// case-insensitively. After processTag, the loop continues past that end element.

				// Find the tag end for this tag
				while ( from != null ) {
	    		JspElement elm = from.getLink();
	    		if ( elm == null ) {
						error( tagStart, "Missing tag end for tag \"" + tagName + "\"" );
						break;
	    		} else {
						from = elm;
						if ( from.getType() == 8
	       				&& from.getContent().equalsIgnoreCase(tagName)) {
		    			break;
						}
	    		}
				}


				// tagStart - tag start element for the tag
				// from - tag end element for the tag.
				processTag( tagStart, from, indent );
				break;


      case 8:     // tag end
				error( from, "End tag without matching start tag" );
				break;


      case 9:     // tag without body
				// A self-closing tag is its own stop element, so processTag sees an empty body.
				processTag( from, from, indent );
				break;

      }

      from = from.getLink();
    }
  }


	/*
   |*  The valid parameter names are separated as arrays here to
   |*  make for easier checking.  The checks are implemented in
   |*  the methods below.
   */
	static String[]   useBeanValidArgs    = { "id", "scope", "class", "type", "beanName" };
	/**
	 * Attribute names in these lists are matched case-sensitively by checkTagParams.
	 */
	static String[]   setPropertyValidArgs= { "name", "property", "param", "value" };
	static String[]   getPropertyValidArgs= { "name", "property" };
	static String[]   paramValidArgs      = { "name", "value" };
	static String[]   includeValidArgs    = { "page", "flush" };
	static String[]   forwardValidArgs    = { "page", "flush" };

  // Parameter lists for looking up one-argument String and Object methods.
  static Class[]    valueOfParameters = { JspGen.stringClass==null ? (JspGen.stringClass=classLiteral("java.lang.String")):JspGen.stringClass };
  /**
   * Used both for setter lookup and for valueOf(String) lookup.
   */
  static Class[]    valueOfObjParameters = { JspGen.objectClass==null?(JspGen.objectClass=classLiteral("java.lang.Object")):JspGen.objectClass };

  /**
	 * <code>checkTagParams</code> goes through the parameter list for the given
	 * JSP tag to make sure that all parameter names are valid in one
   * of the given <code>validArgs</code>.
   *
   * @param jsp       The JspElement for an jsp: tag.
   * @param props     The parameter list for this tag as a Vector.
   * @param validArgs A String[] array of valid parameter names.
   */
  boolean checkTagParams( JspElement jsp, Vector props, String[] validArgs )
  {
    if ( props == null ) return true;
    String propName;

    // Names are compared case-sensitively. The first invalid name stops the check with a single
    // error.
    for ( int x = 0; x < props.size(); x += 2 ) {
      propName = (String) props.elementAt(x);
      boolean   bIsValid = false;
      for ( int y = 0; y < validArgs.length; y++ ) {
        if ( propName.equals( validArgs[y] )) {
          bIsValid = true;
          break;
        }
      }

      if ( ! bIsValid ) {
        error( jsp, "Attribute name \"" + propName + "\" is invalid" );
        return false;
      }
    }

    return true;
  }


  /**
	 * <code>getTagParam</code> finds a property by the given name if present,
	 * otherwise null.
   */
  String getTagParam( Vector props, String propName )
  {
    // A null props gives null. The first matching name wins.
    if ( props == null ) return null;
    for ( int x = 0; x < props.size(); x += 2 ) {
      if ( props.elementAt(x).equals(propName) ) {
	      return (String) props.elementAt(x+1);
      }
    }

    return null;
  }


  /**
	 * <code>outputRequestableString</code> handles processing of a text string from
	 * the JSP that might be exactly "<%= ... %>" and so needs special
	 * handling in the generated code.
	 */
  void outputRequestableString( String text, boolean bPossibleNonString )
  {
    // Only the trimmed text is checked for the expression form. A literal keeps its original
    // whitespace. For example, "<%= user.getName() %>" with bPossibleNonString becomes
    // String.valueOf(  user.getName()  ). Text wrapped in plain "<% %>" is also treated as an
    // expression.
    String trimmed = text.trim();
    if ( trimmed.startsWith("<%") && trimmed.endsWith("%>")) {
      if ( bPossibleNonString ) {
	      out.print( "String.valueOf( " );
      }
      int start = 2;
      if ( trimmed.startsWith("<%=")) start = 3;
      out.print( trimmed.substring( start, trimmed.length()-2 ));
      if ( bPossibleNonString ) {
	      out.print( " )" );
      }
    } else {
      out.print( "\"" );
      out.print( Utils.quoteString( text ));
      out.print( "\"" );
    }
  }


  /**
	 * <code>processUseBean</code> processes a "useBean" tag.
   */
  void processUseBean( JspElement jsp, JspElement stopAt, String indent )
  {
    Vector        props = jsp.getProps();
    if ( props == null ) return;

    if ( ! checkTagParams( jsp, props, useBeanValidArgs)) return;

    String id = getTagParam( props, "id" );
    if ( id == null || id.equals("")) {
      error( jsp, "jsp:useBean: \"id\" is required" );
      return;
    }

    // Ids must be unique across the whole page, because jsp:setProperty resolves them through this
    // table.
    if ( idlist == null ) {
      idlist = new Hashtable();
    } else if ( idlist.get(id) != null ) {
      error( jsp, "Id \"" + id + "\" is already in use" );
      return;
    }

    String scope = getTagParam( props, "scope" );
    // The scope is upper-cased into the PageContext constant, so "session" selects SESSION_SCOPE.
    // An empty scope means page scope.
    if ( scope == null || scope.equals("")) scope="page";

    String className = getTagParam( props, "class" );
    String type = getTagParam( props, "type" );
    String beanName = getTagParam( props, "beanName" );

    if ( className == null && type == null ) {
      error( jsp, "jsp:useBean must specify either \"type\" or \"class\" attribute" );
      return;
    }

    if ( className != null && beanName != null ) {
      error( jsp, "jsp:useBean:  It is not valid to provide both \"class\" and \"beanName\"" );
      return;
    }

    String t;
    t = type;
    // The declared type wins over the class. If no type is given, the class name is used for both
    // the variable and its cast.
    if ( t == null ) t = className;
    idlist.put( id, new IdInfo( t ));

    out.print( indent );
    if ( jspDebug ) {
			/*
			 *  For JspDebug the bean is obtained through the base class
			 *  _get<Scope>Bean() helper and cast to the given type.
			 */
      out.println( "// jsp:useBean \"" + id + "\"" );
      out.print( indent );

      // In JspDebug mode, "session" becomes the helper _getSessionBean.
      String purScope = Character.toUpperCase(scope.charAt(0)) + scope.substring(1).toLowerCase();
      out.print( t + " " + id + " = (" + t + ") _get" + purScope + "Bean( \"" + id + "\", " );
      if ( className != null ) out.print( className + ".class" );
      else if ( beanName != null ) outputRequestableString( beanName, false );
      else out.print( "(Class) null" );
      out.println( " );" );
    } else {
      out.println( t + " " + id + " = (" + t + ") pageContext.getAttribute( \"" + id
	       + "\", javax.servlet.jsp.PageContext." + scope.toUpperCase() + "_SCOPE ); " );

      out.print( indent );
      out.println( "if ( " + id + " == null ) {" );

      if ( className == null && beanName == null ) {
				// Force an instantiation exception
				out.print( indent );
				out.println( "    throw new java.lang.InstantiationException( \"Bean " +
	      	"" + id + " not found, class/beanName not specified\" );" );
      } else {
				if ( className != null ) {
					out.println(indent + "    " + id + " = new " + className + "();");
				} else {
					out.print( indent + "    " + id + " = (" + t + ") java.beans.Beans.instantiate( getClass().getClassLoader(), ");
					outputRequestableString( beanName, false );
					out.println( " );" );
				}

				out.print( indent );
				out.println( "    pageContext.setAttribute( \"" + id + "\", " + id + ", javax.servlet.jsp.PageContext."
		     	+ scope.toUpperCase() + "_SCOPE ); ");
      }


      // The tag body is emitted inside the null check, so it runs only when the bean was just
      // created.
      if ( stopAt != jsp ) {
				generateContent( jsp.getLink(), stopAt, indent + "    " );
      }

      out.println( indent + "}" );
    }
  }



	void processGetProperty( JspElement jsp, JspElement stopAt, String indent )
  {
    Vector        props = jsp.getProps();
    if ( ! checkTagParams( jsp, props, getPropertyValidArgs )) return;

    String name = getTagParam( props, "name" );
    if ( name == null || name.equals("") ) {
      error( jsp, "jsp:getProperty: \"name\" is required" );
      return;
    }

    String property = getTagParam( props, "property" );
    if ( property == null ) {
      error( jsp, "jsp:getProperty: \"property\" is required" );
      return;
    }

    // Property "name" becomes a call to getName() on the bean.
    String value = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1) + "()";
    out.print( "out.print( " + name + "." + value );
    out.println( ");" );
  }



  /**
	 * <code>emitIncludedParam</code> is a recursive routine to start
	 * at the "elem" and emits code as necessary depending on if
   * jsp:param's are present or not.  The "stopAt" JspElement indicates when to stop.
   *
   * If "elem" is a jsp:param, then its name and value are output
   * (after outputting code for emitting a following jsp:param if present).
   * Elements that are not jsp:param are skipped.  Once the end is reached,
   * the given page is emitted.
   */
  void emitIncludedParam( JspElement origElem, JspElement elem, JspElement stopAt, String page, String indent )
  {

    // Recursion builds nested insertParameter calls, with the page as the innermost argument. For
    // params a=1 then b=2 the output is insertParameter( insertParameter( page, "b", "2" ), "a",
    // "1" ). The origElem test ends the recursion at once for a self-closing include or forward.
    if ( elem != stopAt && origElem != stopAt ) {

      // Elements that are not an unprefixed jsp:param are passed over without output.
      if ( ! ((elem.getType() == 7 || elem.getType() == 9)
      		&& elem.getContent().equals("param")
      		&& elem.getTaglib() == null) ) {
        emitIncludedParam( origElem, elem.getLink(), stopAt, page, indent );
        return;
      }

      Vector props = elem.getProps();
      if ( props == null ) {
				error( elem, "jsp:param: \"name\" and \"value\" required" );
				return;
      }

      if ( ! checkTagParams( origElem, props, paramValidArgs )) return;

      String name = getTagParam( props, "name" );
      if ( name == null || name.equals("") ) {
				error( elem, "jsp:param: \"name\" is required" );
				return;
      }

      String value = getTagParam( props, "value" );
      if ( value == null || value.equals("") ) {
				error( elem, "jsp:param: \"value\" is required" );
				return;
      }

			/*
       * In order to output the following, we have to recursively emit
       * the next params so that, eg.
			 *     out.print( insertParameter( insertParam(....)));
       * So emit the "out.print( Utils.insertParam(" part here.
       */
      if ( jspDebug ) {
				out.println( "jspdebug.server.Utils.insertParameter( " );
      } else {
				out.println( "obvetor.utils.Utils.insertParameter( " );
      }

      // Now call again for the remaining elements (and any further jsp:param)
      String oindent = indent;
      indent = indent + "    ";
      out.print( indent );
      emitIncludedParam( origElem, elem.getLink(), stopAt, page, indent );
      out.println( "," );

      // Now finish off this level
      out.print( indent );
      outputRequestableString( name, true );
      out.print( ", " );
      outputRequestableString( value, true );
      out.println( " )" );

      out.print( oindent );

    } else {
			/*
       * There are no more params now.
       */
      outputRequestableString( page, true );  // Address of included page.
    }
  }




  /**
	 * <code>processIncludeForward</code> processes a jsp:include (or
	 * jsp:forward) call.
   *
   * @param include is "true" for include, "false" for forward.
   */
  void processIncludeForward( boolean include, JspElement jsp, JspElement stopAt, String indent )
  {
    Vector        props;
    String        page;

    props = jsp.getProps();
    if ( ! checkTagParams( jsp, props, include ? includeValidArgs : forwardValidArgs)) return;

    if ( props == null ||
					 (page = getTagParam( props, "page")) == null || page.equals("")) {
      error( jsp, "\"page\" is required" );
      return;
    }

    out.print( indent );
    if ( include ) {
      out.print( "pageContext.include( " );
    } else {
      out.print( "pageContext.forward( " );
    }

    // Handle jsp:param subelements
		emitIncludedParam( jsp, jsp.getLink(), stopAt, page, indent );

    out.println( " );" );
  }




  class SetPropInfo {
    SetPropInfo link;
    int         num;
    JspElement  start;
    String      beanName;
    Class       beanClass;

    SetPropInfo( int num, JspElement start, String beanName, Class beanClass ) {
      // Each new entry becomes the head of the list, so the methods are generated in reverse order
      // of the setProperty tags.
      link = setPropInfo;
      this.num = num;
      this.start = start;
      this.beanName = beanName;
      this.beanClass = beanClass;
      setPropInfo = this;
    }
  }


  /**
	 * <code>processSetProperty</code> processes a setProperty element.
   */
  void processSetProperty( JspElement jsp, JspElement stopAt, String indent )
  {
    Vector      props = jsp.getProps();
    if ( ! checkTagParams( jsp, props, setPropertyValidArgs )) return;

    String name = getTagParam( props, "name" );
    if ( name == null || name.equals("") ) {
      error( jsp, "jsp:setProperty: \"name\" is required" );
      return;
    }

    String property = getTagParam( props, "property" );
    if ( property == null ) {
      error( jsp, "jsp:setProperty: \"property\" is required" );
      return;
    }

    String param = getTagParam( props, "param" );
    String value = getTagParam( props, "value" );

    if (param != null && value != null) {
      error( jsp, "jsp:setProperty may not have both \"param\" and \"value\"" );
      return;
    }

    IdInfo idInfo = idlist == null ? null : (IdInfo) idlist.get( name );
    if ( idInfo == null ) {
      error( jsp, "No matching useBean found for id \"" + name + "\"" );
      return;
    }

    Class cls = null;
    try {
      cls = idInfo.getBeanClass();
    } catch ( Exception e ) {
      error( jsp, "Unable to load class \"" + idInfo.getBeanClassName()
			           + "\" for useBean id \"" + name + "\"" );
      return;
    }

    if ( property.equals("*") && (param != null || value != null) ) {
      error(
      	jsp,
      	"jsp:setProperty may not have either \"param\" or \"value\" when using property=* form"
      );
    }

    // The bean class is loaded here so the deferred _setPropertyN method can use it as its
    // parameter type.
    if ( jspDebug && property.equals("*") ) {
      /*
       * Since in doing property=* there can be an dynamic number of
       * parameters and levels of variable declarations (multiple "if" blocks)
       * within, we cannot just simply stuff it into the method that
       * was built.  Therefore, we create another method with the needed
       * logic in it that can be called from the _processJSP() call.
       */
      out.println();
      out.print( indent );
      out.println( "// jsp:setProperty name=\"" + name + "\" property=\"*\"" );

			out.print( indent );
      out.print("_setProperty");
      out.print( numSetProp );
      out.print( "( " );
      out.print( name );
      out.println( " );" );

      out.println();
      new SetPropInfo( numSetProp++, jsp, name, cls );
    } else {
      processProps( jsp, indent, name, cls, new Hashtable(), property, param, value );
    }
  }



  /**
	 * <code>canConvert</code> indicates if we have the ability to convert a String
	 * into the given class type.
   */
  boolean canConvert( Class cls )
  {
    // Arrays count only when their component is one of the simple types. Otherwise the component
    // type is checked against the scalar rules below.
    if ( cls.isArray()) {
      // Only do "simple" types
			cls = cls.getComponentType();
			if (    cls == int.class
	     			 || cls == (stringClass==null ?(stringClass=classLiteral("java.lang.String")):stringClass)
						 || cls == long.class
	     			 || cls == short.class
	     			 || cls == float.class
	     			 || cls == double.class
	     			 || cls == boolean.class
	     			 || cls == byte.class
						 || cls == char.class
	     			 || cls == (characterClass==null ?(characterClass=classLiteral("java.lang.Character")):characterClass)
	     			 || cls == (integerClass==null ? (integerClass=classLiteral("java.lang.Integer")):integerClass)
	     			 || cls == (longClass==null?(longClass=classLiteral("java.lang.Long")):longClass)
	     			 || cls == (shortClass==null ? (shortClass=classLiteral("java.lang.Short")):shortClass)
	     			 || cls == (floatClass==null?(floatClass=classLiteral("java.lang.Float")):floatClass)
	     			 || cls == (doubleClass==null?(doubleClass=classLiteral("java.lang.Double")):doubleClass)
	     			 || cls == (booleanClass==null ?(booleanClass=classLiteral("java.lang.Boolean")):booleanClass)
	     			 || cls == (byteClass==null?(byteClass=classLiteral("java.lang.Byte")):byteClass)
					 ) return true;
		}

    if ( cls == int.class
	     		 || cls == (stringClass==null?(stringClass=classLiteral("java.lang.String")):stringClass)
	     		 || cls == long.class
	     		 || cls == short.class
	     		 || cls == float.class
	     		 || cls == double.class
	     		 || cls == boolean.class
	     		 || cls == byte.class
	     		 || cls == char.class
	     		 || cls==(characterClass==null?(characterClass=classLiteral("java.lang.Character")):characterClass)
	     		 || cls == (integerClass==null?(integerClass=classLiteral("java.lang.Integer")):integerClass)
	     		 || cls == (longClass==null?(longClass=classLiteral("java.lang.Long")):longClass)
	     		 || cls == (shortClass==null?(shortClass=classLiteral("java.lang.Short")):shortClass)
	     		 || cls == (floatClass==null?(floatClass=classLiteral("java.lang.Float")):floatClass)
	     		 || cls == (doubleClass==null?(doubleClass=classLiteral("java.lang.Double")):doubleClass)
	     		 || cls == (booleanClass==null?(booleanClass=classLiteral("java.lang.Boolean")):booleanClass)
	     		 || cls == (byteClass==null?(byteClass=classLiteral("java.lang.Byte")):byteClass)
	     		 || cls == (bigDecimalClass==null?(bigDecimalClass=classLiteral("java.math.BigDecimal")):bigDecimalClass)
	     		 || cls == (bigIntegerClass==null?(bigIntegerClass=classLiteral("java.math.BigInteger")):bigIntegerClass)
	     		 || cls == (sqlDateClass==null?(sqlDateClass = classLiteral("java.sql.Date")):sqlDateClass)
	     		 || cls == (sqlTimestampClass==null?(sqlTimestampClass=classLiteral("java.sql.Timestamp")):sqlTimestampClass)
				) return true;

    /* Otherwise, is there a "valueOf()"?  If the return type == the class,
		 * then we can call it.
     */
    try {
			// Any other class is accepted if it has a public valueOf(String) whose return type is
			// exactly that class.
			Method m = cls.getMethod( "valueOf", valueOfParameters );
      return m.getReturnType() == cls;
    } catch ( Exception e ) {
      return false;
    }
  }



  /**
	 * <code>printValueConversion</code> generates a call to convert a string
	 * as an argument to the given class type.
   *
   * @param bAnyValueOf  if true, any other class gets a "valueOf()" call;
   *                     otherwise only the known types do.
   * @return true if able to handle the type, otherwise false.
   */
  boolean printValueConversion( Class cls, String varname, boolean bAnyValueOf )
  {
    if ( cls.isArray()) {
      // Only do "simple" types
			cls = cls.getComponentType();
			if ( cls == (stringClass==null ? (stringClass=classLiteral("java.lang.String")):stringClass) ) {
				out.print(varname);
				return true;
			}
			else if ( cls == int.class ) out.print("obvetor.utils.Utils.stringToIntArray( ");
			else if ( cls == (integerClass==null ? (integerClass=classLiteral("java.lang.Integer")):integerClass)) out.print( "obvetor.utils.Utils.stringToIntegerArray( ");
			else if ( cls == short.class) out.print( "obvetor.utils.Utils.stringToShortArray( ");
			else if ( cls == (shortClass==null ? (shortClass=classLiteral("java.lang.Short")):shortClass)) out.print( "obvetor.utils.Utils.stringToShort2Array( ");
			else if ( cls == long.class) out.print("obvetor.utils.Utils.stringToLongArray( ");
			else if ( cls == (longClass==null ? (longClass=classLiteral("java.lang.Long")):longClass)) out.print("obvetor.utils.Utils.stringToLong2Array( ");
			else if ( cls == byte.class) out.print("obvetor.utils.Utils.stringToByteArray( ");
			else if ( cls == (byteClass==null ? (byteClass=classLiteral("java.lang.Byte")):byteClass)) out.print("obvetor.utils.Utils.stringToByte2Array( ");
			else if ( cls == char.class) out.print("obvetor.utils.Utils.stringToCharArray( ");
			else if ( cls == (characterClass==null ? (characterClass=classLiteral("java.lang.Character")):characterClass)) out.print("obvetor.utils.Utils.stringToCharacterArray( ");
			else if ( cls == float.class) out.print("obvetor.utils.Utils.stringToFloatArray( ");
			else if ( cls == (floatClass==null ? (floatClass=classLiteral("java.lang.Float")):floatClass)) out.print( "obvetor.utils.Utils.stringToFloat2Array( ");
			else if ( cls == double.class) out.print( "obvetor.utils.Utils.stringToDoubleArray( ");
			else if ( cls == (doubleClass==null ? (doubleClass=classLiteral("java.lang.Double")):doubleClass)) out.print( "obvetor.utils.Utils.stringToDouble2Array( ");
			else if ( cls == boolean.class) out.print( "obvetor.utils.Utils.stringToBooleanArray( ");
			else if ( cls == (booleanClass==null ? (booleanClass=classLiteral("java.lang.Boolean")):booleanClass)) out.print( "obvetor.utils.Utils.stringToBoolean2Array( ");
			else return false;

			out.print(varname);
			out.print(" )");
			return true;
    }

    if ( cls == int.class ) {
      out.print( "Integer.parseInt( ");
      out.print( varname );
      out.print( " )" );
    } else if ( cls == float.class ) {
      // float is parsed through Double and narrowed, so "1.5" gives 1.5f.
      out.print( "Double.valueOf( ");
      out.print( varname );
      out.print( " ).floatValue()" );
    } else if ( cls == double.class ) {
      out.print( "Double.valueOf( ");
      out.print( varname );
      out.print( " ).doubleValue()" );
    } else if ( cls == boolean.class ) {
      if ( jspDebug && jspDebugData!= null && jspDebugData.onValueException ) {
				out.print( "jspdebug.server.Utils.booleanValue( \"" + varname + "\", " + varname + " )" );
      } else {
				out.print( "Boolean.valueOf( " + varname + " ).booleanValue()" );
      }
    } else if ( cls == byte.class ) {
      out.print( "Byte.valueOf( " + varname + " ).byteValue()" );
    } else if ( cls == char.class ) {
      out.print( varname );
      out.print( ".charAt(0)" );
    } else if ( cls == long.class ) {
      out.print( "Long.valueOf( ");
      out.print( varname );
      out.print( " ).longValue()" );
    } else if ( cls == short.class ) {
      out.print( "Short.valueOf( ");
      out.print( varname );
      out.print( " ).shortValue()" );
    } else if ( cls == (stringClass==null ? (stringClass=classLiteral("java.lang.String")):stringClass) ) {
      out.print( varname );
    } else if ( cls == (characterClass==null ? (characterClass=classLiteral("java.lang.Character")):characterClass) ) {
      out.print( "new Character( " );
      out.print( varname );
      out.print( ".charAt(0))" );
    } else if ( cls == (utilDateClass==null ? (utilDateClass=classLiteral("java.util.Date")):utilDateClass) ) {
      // The generated call uses the request locale, so request must be in scope wherever this is
      // emitted.
      out.print( "obvetor.utils.Utils.parseDate( ");
      out.print( varname );
      out.print( ", request.getLocale())" );
    } else if (    ! bAnyValueOf
	    							 && cls != (integerClass==null ? (integerClass=classLiteral("java.lang.Integer")):integerClass)
	     							 && cls != (longClass==null ? (longClass=classLiteral("java.lang.Long")):longClass)
	     							 && cls != (byteClass==null ? (byteClass=classLiteral("java.lang.Byte")):byteClass)
	     							 && cls != (booleanClass==null ? (booleanClass=classLiteral("java.lang.Boolean")):booleanClass)
	     							 && cls != (shortClass==null ? (shortClass=classLiteral("java.lang.Short")):shortClass)
	     							 && cls != (floatClass==null ? (floatClass=classLiteral("java.lang.Float")):floatClass)
	     							 && cls != (doubleClass==null ? (doubleClass=classLiteral("java.lang.Double")):doubleClass)
									 && cls != (bigDecimalClass==null ? (bigDecimalClass=classLiteral("java.math.BigDecimal")):bigDecimalClass)
									 && cls != (bigIntegerClass==null ? (bigIntegerClass=classLiteral("java.math.BigInteger")):bigIntegerClass)
									 && cls != (sqlDateClass==null ? (sqlDateClass = classLiteral("java.sql.Date")):sqlDateClass)
									 && cls != (sqlTimestampClass==null ? (sqlTimestampClass=classLiteral("java.sql.Timestamp")):sqlTimestampClass)
									 && cls != (sqlTimeClass==null ? (sqlTimeClass=classLiteral("java.sql.Time")):sqlTimeClass)
			) {
				// Not one of the types known to have a "valueOf( String )"
				return false;
			} else {
				// BigDecimal and BigInteger have no valueOf( String ): their constructor takes it
				out.print( cls.getName().startsWith( "java.math." ) ? "new " + cls.getName() + "( " : cls.getName() + ".valueOf( " );
				out.print( varname );
				out.print( " )" );
			}

    return true;
  }



	/**
	 * <code>getMethodExists</code> checks to see if the "getPropertyName()" is defined
	 * and returns the type of the setter's argument.
	 */
  boolean getMethodExists( Class cls, String propName, String propNameUc, Class[] argLists )
  {
  	Method			m = null;

		try {
  		// Per the JDK, a null parameter array means a method with no parameters. The getter counts
  		// only if its return type equals the setter's argument type exactly.
  		m = cls.getMethod( "get" + propName, null );
		} catch ( Exception e ) {}
		if ( m == null && ! propName.equals(propNameUc)) {
	  	try {
    		m = cls.getMethod( "get" + propNameUc, null );
	  	} catch ( Exception e ) {}
		}

		return m != null && argLists[0].equals( m.getReturnType());
  }


  /**
	 * <code>processProps</code> generates the "setXxx()" calls on the bean
	 * for the matching properties.
   *
   * @param jsp        The JSP tag information element for the jsp:setProperty tag.
   * @param indent     The indentation to prepend for this code.
   * @param beanName   Name of the bean variable.
   * @param cls        The Class of the object for the beanName.
   * @param skipNames  If not null, Hashtable of property names already
   *                   processed, which are skipped.  Each processed property
   *                   is added with its lower-case-first name as the value.
   * @param property   Name of the desired property in the bean
   *                   (typically the value of the "property" attribute in the JSP tag).
   *                   It can be "*" if all properties are to be used.
   * @param param      Value from the "param" attribute in the JSP tag.
   * @param value      Value from the "value" attribute in the JSP tag.
   */
  void processProps( JspElement jsp, String indent, String beanName, Class cls, Hashtable skipNames, String property, String param, String value )
  {
    // Nothing is generated for a missing bean class or for java.lang.Class itself.
    if ( cls == null || cls == (classClass==null ? (classClass=classLiteral("java.lang.Class")):classClass) ) return;

    if ( jspDebug && property.equals("*")) {
      out.println();
      out.println(indent + "// ******************************************");
      out.println(indent + "// Expansion for jsp:setProperty * follows");
      out.println(indent + "// ******************************************");
      out.println();
    }

    Method[]  m = cls.getMethods();

    int       mx;
    boolean   foundMatch = false;

    for ( mx = 0; mx < m.length; mx++ ) {
      Method    mthd = m[mx];
      String    name = mthd.getName();

      if ( name.length() <= 3 || ! name.startsWith("set") ) continue;
      name = name.substring(3);
      // skipNames keeps only the first setter of a given name. With overloads such as setX(int)
      // and setX(String), which one wins depends on the order getMethods returns, and the JDK does
      // not specify that order.
      if ( skipNames != null && skipNames.get( name ) != null ) continue;

      Class[]  argLists = mthd.getParameterTypes();
      if ( argLists.length != 1
				|| ! canConvert( argLists[0] )) continue;

      // For setFirstName, name is "FirstName", nameLc is "firstName" and nameUc is "FirstName".
      // nameLc is the request parameter read when no "param" is given.
      String nameLc = Character.toLowerCase(name.charAt(0)) + name.substring(1);
      String nameUc = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      if ( property.equals("*")
				 || property.equals(nameLc)
					 || property.equals(nameUc))  {
				boolean bGetCheck = false;
				// When JspDebug requires a getter and it is missing, the property is either
				// skipped or, if getMissingException is set, replaced by a generated call that
				// reports the missing getter.
				if ( jspDebugData != null
						 && jspDebugData.getRequired
						 && ! getMethodExists( cls, name, nameUc, argLists)) {
				  if ( ! jspDebugData.getMissingException ) {
				    continue;   // If we shouldn't throw an exception for missing get, skip it
				  }
				  bGetCheck = true;   // Generate a check that reports the missing "get".
				}

				if ( skipNames != null ) {
				  skipNames.put( name, nameLc );
				}

				foundMatch = true;

				String  varName = "_obvetor_strvalue";
				if ( jspDebug ) {
				  out.print( indent );
				  if ( value != null ) {
		    		if ( argLists[0].isArray()) {
		      		varName = "_values";
		    		} else {
		     			varName = "_value";
		    		}
				    out.print(varName + " = ");
				    outputRequestableString( value, true );
				    out.println(";");
				  } else {
		        if ( argLists[0].isArray()) {
		 				  varName = "_values";
				      out.print("_values = request.getParameterValues( \"");
		        } else {
						   varName = "_value";
				     	out.print("_value = request.getParameter( \"");
		        }
						if ( param != null ) {
				      out.print(param);
						} else {
				      out.print(nameLc);
						}
				    out.println("\" );");
		      }
		    } else {
		      // The braces give each property its own scope, so repeating the same
		      // _obvetor_strvalue declaration for several setters does not clash.
		      out.print(indent);
		      out.println("{");

		      out.print(indent);
		      out.print("    String");
		      if ( argLists[0].isArray()) {
						out.print("[]");
		      }
		      out.print(" ");
		      out.print(varName);

		      if ( value != null ) {
						out.print(" = ");
						outputRequestableString( value, true );
						out.println(";");
		      } else {
		        if ( argLists[0].isArray()) {
				      out.print(" = request.getParameterValues( \"");
		        } else {
				      out.print(" = request.getParameter( \"");
		        }
						if ( param != null ) {
				      out.print(param);
						} else {
				      out.print(nameLc);
						}
				    out.println("\" );");
		      }

		    }

		    /*
		     * The above generates the sequence:
		     * 'String foo = request.getParameter( "foo" )'
		     */

		    out.print( indent );
		    if ( ! jspDebug ) {
          out.print("    ");
        }
        out.print("if ( ");
				if ( jspDebug ) {
		      out.print("_notEmpty( ");
		      out.print(varName);
          out.println(" ))");
				} else {
		      out.print(varName);
          if ( argLists[0].isArray()) {
						// The non-empty guard also makes the char and Character conversions, which
						// take charAt(0), safe in the generated code.
						out.print(" != null && ");
				    out.print(varName);
		        out.print(".length > 0 ) ");
          } else {
						out.print(" != null && ! ");
				    out.print(varName);
		        out.print(".equals(\"\")) ");
          }
				}

		    if ( jspDebug ) {
		      out.print( indent );
          out.print("    ");
		    }
		    if ( bGetCheck ) {
		      out.print("_jspdebug_getCheck( \"" + nameUc + "\" );");
	    	} else {
		      out.print(beanName);
		      out.print(".set");
		      out.print(name);
		      out.print("( ");
		      printValueConversion( argLists[0], varName, true );
		      out.println(");");
		    }

				if ( jspDebug ) out.println();

	    	if ( !jspDebug ) {
	      	out.print(indent);
	      	out.println("}");
	      }
		  }
    }

    // Reports an error only for a named property; "*" matching nothing is not an error.
    if ( ! foundMatch && ! property.equals("*")) {
      error( jsp, "No match for property \"" + property + "\"" );
    } else if ( jspDebug && property.equals("*")) {
      out.println();
      out.println(indent + "// ******************************************");
      out.println(indent + "// Expansion for jsp:setProperty * finished");
      out.println(indent + "// ******************************************");
      out.println();
    }
  }


  /**
	 * <code>processTag</code> handles a jsp: action or a taglib tag from
	 * <code>jsp</code> up to its end tag <code>stopAt</code>.
   */
  void processTag( JspElement jsp, JspElement stopAt, String indent )
  {
    String taglib = (String) jsp.getTaglib();
    String tagName = jsp.getContent();

    if ( taglib == null ) {
      // Standard action names are matched case-sensitively.
      if ( tagName.equals("useBean")) {
        processUseBean( jsp, stopAt, indent );
      } else if ( tagName.equals("setProperty")) {
        processSetProperty( jsp, stopAt, indent );
      } else if ( tagName.equals("getProperty")) {
        processGetProperty( jsp, stopAt, indent );
      } else if ( tagName.equals("include")) {
        processIncludeForward( true, jsp, stopAt, indent );
      } else if ( tagName.equals("forward")) {
        processIncludeForward( false, jsp, stopAt, indent );
      } else {
        error( jsp, "Unknown jsp: action \"" + tagName + "\"" );
      }
      return;
    }

    String fullName = taglib + ":" + tagName;
    TagInfo info = null;
    if ( taglibs != null ) {
      info = (TagInfo) taglibs.get( fullName );
    }

    // Load the internal blx taglib the first time an unknown "blx:" tag is used.
    if ( info == null && fullName.startsWith("blx:") && ! blxAutoLoaded ) {
      // The flag is set before loading so that a failed load is not retried for every later
      // unknown blx tag.
      blxAutoLoaded = true;
      loadTagLib( null, "blx", "/blx.tld" );
      if ( taglibs != null ) {
        info = (TagInfo) taglibs.get( fullName );
      }
    }

    if ( info == null ) {
      error( jsp, "Unknown action \"" + fullName + "\"" );
      return;
    }

    VariableInfo[] varInfo = getVariableInfo( jsp, info );
    // AT_BEGIN variables are declared outside the tag's block so they stay in scope after the tag;
    // NESTED ones are declared inside it.
    DeclareTagextVars( varInfo, indent, VariableInfo.AT_BEGIN, false, true );

    if ( jspDebug ) {
      processJspDebugTag( varInfo, info, indent, fullName, jsp, stopAt );
      return;
    }

    out.print( indent );
    out.println( "{" );
    String handler = "_ds_tagHandler" + tagNum;
    String retVar = "_ds_retVar" + tagNum;
    tagNum++;
    String inner = indent + "    ";
    String bodyIndent = inner + "        ";

    // Translate tags share the one XLT handler created at the page start.
    boolean bSharedXlt = false;
    // Translate tags reuse the single handler created once at the top of _jspService, so no new
    // instance or setPageContext call is emitted for them. This depends on checkTaglib having set
    // xltHandlerName while usesXlt was true.
    if ( info.tagClassCls == (translateClass ==null ? (translateClass=classLiteral("obvetor.jsp.tagext.Translate")) : translateClass)
         && usesXlt ) {
      handler = xltHandlerName;
      bSharedXlt = true;
    }

    DeclareTagextVars( varInfo, inner, VariableInfo.NESTED, false, true );
    if ( ! bSharedXlt ) {
      out.print( inner );
      out.print( info.tagClass );
      out.print( " " );
      out.print( handler );
      out.print( " = new " );
      out.print( info.tagClass );
      out.println( "();" );
      out.print( inner );
      out.print( handler );
      out.println( ".setPageContext( pageContext );" );
    }

    out.print( inner );
    out.print( handler );
    out.print( ".setParent( (javax.servlet.jsp.tagext.Tag) " );
    out.print( outerTag );
    out.println( " );" );

    // outerTag names the handler variable of the enclosing tag for setParent in nested tags. It is
    // swapped in here and restored after the body so sibling tags get the right parent.
    String savedOuterTag = outerTag;
    outerTag = handler;
    genTaglibTagAttributes( jsp, info, handler, inner );

    out.print( inner );
    out.print( "switch ( " );
    out.print( handler );
    out.println( ".doStartTag()) {" );
    out.print( inner );

    // The tag has no body when it is self-closing (start is also the stop element), when no end
    // was found, or when the end tag follows the start tag directly.
    boolean bEmpty = jsp == stopAt || stopAt == null || jsp.getLink() == stopAt;
    if ( info.bodyTag ) {
      out.println( "case javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_TAG: " );
      if ( ! bEmpty ) {
        // Recorded so the generated catch block pops every pushed BodyContent before clearing the
        // buffer; otherwise the buffer of a body, not the page writer, would be cleared and
        // written out.
        bOutMaybePushed = true;
        out.print( inner );
        out.print( "    " );
        out.println( "out = pageContext.pushBody();" );
        out.print( inner );
        out.print( "    " );
        out.print( handler );
        out.println( ".setBodyContent( (javax.servlet.jsp.tagext.BodyContent) out );" );
        out.print( inner );
        out.print( "    " );
        out.print( handler );
        out.println( ".doInitBody();" );
        out.print( inner );
        out.print( "    " );
        out.println( "do {" );
        // AT_BEGIN and NESTED scripting variables are re-read from the page context on each pass
        // of the body loop, because the handler may change them in doInitBody or doAfterBody.
        DeclareTagextVars( varInfo, bodyIndent, VariableInfo.AT_BEGIN, true, false );
        DeclareTagextVars( varInfo, bodyIndent, VariableInfo.NESTED, true, false );
        generateContent( jsp.getLink(), stopAt, bodyIndent );
        out.print( inner );
        out.print( "    } while ( " );
        out.print( handler );
        out.println( ".doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_TAG );" );
        out.print( inner );
        out.println( "    out = pageContext.popBody();" );
      }
    } else {
      out.println( "case javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE:" );
      DeclareTagextVars( varInfo, bodyIndent, VariableInfo.AT_BEGIN, true, false );
      if ( ! bEmpty ) {
        DeclareTagextVars( varInfo, bodyIndent, VariableInfo.NESTED, true, false );
        generateContent( jsp.getLink(), stopAt, bodyIndent );
      }
    }

    DeclareTagextVars( varInfo, inner, VariableInfo.AT_BEGIN, true, false );
    out.print( inner );
    out.println( "    break;" );
    out.print( inner );
    out.println( "case javax.servlet.jsp.tagext.Tag.SKIP_BODY:    break;" );
    out.print( inner );
    out.print( "default:  throw new ServletException( \"Invalid return value from doStartTag in \\\""
               + fullName + "\\\" (" );
    if ( info.bodyTag ) {
      out.print( "BodyTag implementations must return EVAL_BODY_TAG or SKIP_BODY)" );
    } else {
      out.print( "non-BodyTag implementations must return EVAL_BODY_INCLUDE or SKIP_BODY)" );
    }
    out.println( "\" );" );
    out.print( inner );
    out.println( "}" );

    out.print( inner );
    out.print( "int " );
    out.print( retVar );
    out.print( " = " );
    out.print( handler );
    out.println( ".doEndTag();" );
    out.print( inner );
    out.print( handler );
    out.println( ".release();" );
    out.print( inner );
    out.print( inner );
    out.print( "if ( " );
    out.print( retVar );
    // The return leaves _jspService from inside its try block, so the finally clause still
    // releases the page context. The handler has already been released by this point.
    out.println( " == javax.servlet.jsp.tagext.Tag.SKIP_PAGE ) return;" );

    outerTag = savedOuterTag;
    out.print( indent );
    out.println( "}" );
    // AT_END variables are declared and assigned only after the tag's block closes, so they are
    // visible to the rest of the page.
    DeclareTagextVars( varInfo, indent, VariableInfo.AT_END, true, true );
  }


  /**
	 * <code>processJspDebugTag</code> generates the JspDebug form of the
	 * code for a taglib tag.
   */
  void processJspDebugTag( VariableInfo[] varInfo, TagInfo info, String indent, String fullName,
                           JspElement jsp, JspElement stopAt )
  {
    out.println();
    out.print( indent );
    out.println( "// Tag processing for " + fullName + ", Line " + jsp.getLineNumber());

    String tagVar = "_tag" + tagNum;
    tagNum++;

    DeclareTagextVars( varInfo, indent, VariableInfo.NESTED, false, true );
    out.print( indent );
    out.print( info.tagClass );
    out.print( " " );
    out.print( tagVar );
    out.print( " = (" );
    out.print( info.tagClass );
    out.print( ") _newTag( " );
    out.print( info.tagClass );
    // The string "null" marks a top-level tag, so no parent is passed to _newTag.
    if ( outerTag.equals("null")) {
      out.println( ".class );" );
    } else {
      out.println( ".class, " + outerTag + " );" );
    }

    String savedOuterTag = outerTag;
    outerTag = tagVar;
    genTaglibTagAttributes( jsp, info, tagVar, indent );

    boolean bEmpty = jsp == stopAt || stopAt == null || jsp.getLink() == stopAt;
    out.println();
    out.print( indent );
    out.println( "if ( _tagInit( " + tagVar + " )) {" );

    String inner = indent + "    ";
    out.print( inner );
    out.println( "// Process tag body." );
    // In JspDebug the body loop repeats while doAfterBody returns EVAL_BODY_TAG, and _popOut
    // restores the writer afterwards.
    if ( info.bodyTag ) {
      DeclareTagextVars( varInfo, inner, VariableInfo.AT_BEGIN, true, false );
      out.print( inner );
      out.println( "do {" );
      String bodyIndent = inner + "    ";
      if ( bEmpty ) {
        out.print( bodyIndent );
        out.println( "    // Empty tag, body evaluation is a no-op" );
      } else {
        DeclareTagextVars( varInfo, bodyIndent, VariableInfo.NESTED, true, false );
        generateContent( jsp.getLink(), stopAt, bodyIndent );
      }
      out.print( inner );
      out.println( "} while ( " + tagVar + ".doAfterBody() == BodyTag.EVAL_BODY_TAG );" );
      out.println();
      out.print( inner );
      out.println( "_popOut(); // Get old 'out' back." );
    } else {
      DeclareTagextVars( varInfo, inner, VariableInfo.AT_BEGIN, true, false );
      if ( ! bEmpty ) {
        DeclareTagextVars( varInfo, inner, VariableInfo.NESTED, true, false );
        generateContent( jsp.getLink(), stopAt, inner );
      }
    }

    out.print( indent );
    out.println( "}" );
    out.println();
    out.print( indent );
    out.println( "if ( ! _tagEnd( " + tagVar + " )) return;" );
    out.println();
    outerTag = savedOuterTag;
  }



  class TagAttrInfo {
    String  attrName = null;
    boolean required = false;
    boolean rtexprvalue = false;
    TagAttrInfo link = null;
  }


  class TagGenList {
    TagGenList  link;
    String      tagName;
    String      procName;
    boolean     topLevel;
    JspElement  start;
    JspElement  end;

    TagGenList( String tagName, String procName, boolean topLevel, JspElement start, JspElement end ) {
      this.tagName = tagName;
      this.procName = procName;
      this.topLevel = topLevel;
      this.start = start;
      this.end = end;
      // Entries are appended, so tagGenList runs from first to last in creation order.
      if ( tagGenLast == null ) {
        tagGenList = this;
      } else {
        tagGenLast.link = this;
      }
      tagGenLast = this;
    }
  }


  class TagInfo {
    String                 tagName = null;
    String                 tagClass = null;
    Class                  tagClassCls = null;
    String                 teiClass = null;
    boolean                bodyTag = false;
    int                    bodyContentType = BODYCONTENT_EVALUATED;
    TagAttrInfo                       attrs = null;

    static final int            BODYCONTENT_QUOTED = 1;    // "body-content" is treated as plain text
    static final int            BODYCONTENT_EVALUATED = 2;
    static final int                     BODYCONTENT_EMPTY = 3;
  }


  class IdInfo {
    public boolean isBean = true;

    String className;
    Class cls;

    IdInfo( String className ) {
      this.className = className;

      /* The class is only loaded the first time it is required.
       */
      this.cls = null;
    }

    String getBeanClassName() {
      return className;
    }

    /**
		 * <code>getBeanClass</code> returns the Class for the bean
		 * represented by this object.
     */
    Class getBeanClass() throws ClassNotFoundException {
      // The class is loaded on first use and cached. A ClassNotFoundException is passed to the
      // caller.
      if ( cls != null  ) return cls;
      if ( ctx == null ) {
				cls = Class.forName( className );
      } else {
				cls = ctx.loadClass( className );
      }
      return cls;
    }
  }



  /**
	 * <code>DeclareTagextVars</code> outputs the scripting variables of the
	 * given scope, declaring them if <code>bDeclare</code> is set and
	 * assigning them from the page context if <code>bAssign</code> is set.
   */
  void DeclareTagextVars( VariableInfo[] info, String indent,
						int   Scope, boolean bAssign,
						boolean bDeclare )
  {
    if ( info == null ) return;

    for ( int x = 0; x < info.length; x++ ) {
      String varName = info[x].getVarName();

      if ( info[x].getScope() == Scope ) {
				// A variable whose VariableInfo says not to declare it is only assigned, never
				// declared.
				if ( bDeclare && ! info[x].getDeclare() ) {
						if ( ! bAssign ) continue;
				}

      	// Produces "Type name;", "name = (Type) pageContext.getAttribute( \"name\" );" or both
      	// combined, depending on bDeclare and bAssign.
      	out.print( indent );
        if ( bDeclare && info[x].getDeclare() ) {
	  			out.print( info[x].getClassName());
	  			out.print( " " );
        }
      	out.print( varName );
      	if ( bAssign ) {
					out.print( " = (" );
					out.print( info[x].getClassName());
					out.print( ") pageContext.getAttribute( \"" );
					out.print( info[x].getVarName());
					out.print( "\" )" );
      	}
      	out.println( ";" );
      }
    }
  }


  VariableInfo[] getVariableInfo( JspElement jsp, TagInfo info )
  {
    if ( info.teiClass == null ) return null;

    TagExtraInfo  tei;
    try {
			// A new TagExtraInfo is created for every use of the tag, through the context loader
			// when one is present.
			tei = (TagExtraInfo) (ctx==null ? Class.forName(info.teiClass).newInstance()
      			  : ctx.loadClass( info.teiClass ).newInstance());
    } catch ( Exception e ) {
      error( jsp, "Could not instantiate class \"" + info.teiClass
	     + "\"" );
      return null;
    }

    Hashtable attributeValues = new Hashtable();

    // If tag has parameters
    Vector params = jsp.getProps();
    if ( params != null ) {
      for ( int x = 0; x < params.size(); x+=2 ) {
				String name = (String) params.elementAt(x);

				// Find name that matches within the TagInfo
				TagAttrInfo     ti = info.attrs;
				while ( ti != null ) {
	    		if ( ti.attrName.equals( name )) {
        		// A request-time attribute has no value at translation time, so the TagExtraInfo
        		// sees TagData.REQUEST_TIME_VALUE instead. Attributes not declared in the TLD are
        		// left out of the TagData.
        		String v = ((String) params.elementAt(x+1)).trim();
        		if ( ti.rtexprvalue && v.startsWith("<%") && v.endsWith("%>") ) {
	    				attributeValues.put( name, TagData.REQUEST_TIME_VALUE );
        		} else {
			  			attributeValues.put( name, params.elementAt(x+1));
        		}
        		break;
	    		}
	    		ti = ti.link;
				}
      }
    }

    TagData tagData = new TagData(attributeValues);
    // An invalid result is reported, but variable info is still returned so generation can
    // continue.
    if ( ! tei.isValid( tagData )) {
      error( jsp, "Tag attributes are not valid" );
    }

    return tei.getVariableInfo( tagData );
  }


  void genTaglibTagAttributes( JspElement jsp, TagInfo info, String varName, String indent )
  {
    TagAttrInfo ti = info.attrs;
    Vector      listElem = jsp.getProps();
    Object      elem;

    while ( ti != null ) {
      if ( ti.required ) {
	// Make sure the required parameter has been specified.
	boolean found = false;
	if ( listElem != null ) {
	  for ( int i = 0; i < listElem.size(); i += 2 ) {
	    elem = listElem.elementAt(i);
	    if ( ((String) elem).equals( ti.attrName )) {
	      found = true;
	      break;
	    }
	  }
	}
	if ( found == false ) {
	  error( jsp, "Attribute \"" + ti.attrName
		 + "\" is required in the tag" );
	}
      }

      ti = ti.link;
    }

    if ( listElem == null ) return;

    String propName, propValue;
    for ( int i = 0; i < listElem.size(); i += 2 ) {
      propName = (String) listElem.elementAt(i);
      propValue = (String) listElem.elementAt(i+1);

      ti = info.attrs;
      while ( ti != null ) {
				if ( ti.attrName.equals( propName )) {
	    		break;
				}
				ti = ti.link;
      }
      if ( ti == null ) {
				error( jsp, "Attribute \"" + propName + "\" not defined in tag" );
      } else {
				out.print( indent );
				out.print( varName );
				out.print( ".set" );
				// Attribute "maxRows" becomes a call to setMaxRows on the handler. The name must
				// be non-empty.
				out.print(Character.toUpperCase(propName.charAt(0)));
				out.print(propName.substring(1));
				out.print( "( " );
				// Only rtexprvalue attributes may carry a request-time expression. Other values
				// are always emitted as quoted string literals, even if they look like "<%= %>".
				if ( ti.rtexprvalue ) {
			    	outputRequestableString( propValue, true );
				} else {
	    		out.print("\"");
	    		out.print( Utils.quoteString( propValue ));
	    		out.print("\"");
				}
				out.println(" );");
      }
    }
  }


  /**
	 * <code>generateJspDebugBody</code> generates a "_processJSP()" method
	 * to represent the JSP content.
   */
  void generateJspDebugBody( JspElement jspBase, Vector dependencies )
  {
    out.println();
    out.println("    // The JSP processing happens in the method below.");
    out.println("    // Breakpoints can be set within it.");
    out.println();
    out.println("    public void _processJSP() throws Exception");
    out.println("    {");

    if ( contentType != null ) {
      // Output some special header stuff as necessary
			out.println( "        response.setContentType( \"" + contentType + "\" );");
    }

    generateContent( jspBase, null, "        ");

    out.println( "    }");
		out.println();

    // Each setProperty="*" tag collected during _processJSP generation becomes its own method
    // here, with a fresh skip table.
    SetPropInfo   spi = setPropInfo;
    while ( spi != null ) {
      out.print( "    void _setProperty" );
      out.print( spi.num );
      out.print( "( " );
      out.print( spi.beanClass.getName());
      out.print( " " );
      out.print( spi.beanName );
      out.println( " )" );
      out.println( "    {" );
      processProps( spi.start, "        ", spi.beanName, spi.beanClass, new Hashtable(), "*", null, null );
			out.println( "    }");
			if ( spi.link != null ) {
				out.println();
			}
      spi = spi.link;
    }

  }




  /**
	 * <code>generateBody</code> generates the "_jspService()" method,
	 * outputing it to the <code>out</code> writer.
   */
  void generateBody( JspElement jspBase, Vector dependencies )
  {
    out.println("    public void _jspService( HttpServletRequest request, HttpServletResponse response )");
    out.println("                             throws ServletException, IOException");
    out.println("    {");
    if ( jspDebug ) {
      out.println("        // ***** BEGIN Common JSP Initialization code *****");
    }

    out.println("        JspFactory factory = JspFactory.getDefaultFactory();");
    out.println("        PageContext pageContext = factory.getPageContext( this, request, response,");
    out.println("                                    " + (errorPage == null ? "null" : "\"" + errorPage + "\"") + ",");
    out.println("                                    " + hasSession + ",");
    out.println("                                    JspWriter.DEFAULT_BUFFER,");

    // The @page buffer size is not used; DEFAULT_BUFFER is always passed above.

    out.println("                                    " + autoFlush);
    out.println("                                    );");
    out.println();
    out.println("        // implicit variables.");
    // The implicit session variable exists only when the page uses a session, and exception exists
    // only on error pages.
    if ( hasSession ) {
      out.println("        HttpSession session = pageContext.getSession();");
    }
    if ( isErrorPage ) {
      out.println("        Throwable exception = (Throwable) request.getAttribute( \"javax.servlet.jsp.jspException\" );");
    }
    out.println("        JspWriter out = pageContext.getOut();");
    out.println("        ServletConfig config = getServletConfig();");
    out.println("        ServletContext application = config.getServletContext();");
    out.println("        Object page = this;");   // Spec says "this"

    if ( jspDebug ) {
      out.println("        // ***** END Common JSP Initialization code *****");
    }

    out.println("        try {");

    // The shared Translate handler is created once, before any content, so every Translate tag on
    // the page can use it.
    if ( xltHandlerName != null && usesXlt ) {
      out.println( "            obvetor.jsp.tagext.Translate " + xltHandlerName + " = new obvetor.jsp.tagext.Translate();");
      out.println( "            " + xltHandlerName + ".setPageContext( pageContext );");
    }

    if ( contentType != null ) {
      // Output some special header stuff as necessary
      out.println( "            response.setContentType( \"" + contentType + "\" );");
    }

    generateContent( jspBase, null, "            ");

    out.println("        } catch (Exception ex) {");
    if ( bOutMaybePushed ) {
      out.println("            while ( out instanceof javax.servlet.jsp.tagext.BodyContent )");
      out.println("                out = pageContext.popBody();");
    }
    out.println("            out.clearBuffer();");
    out.println("            request.setAttribute( \"javax.servlet.jsp.jspException\", ex );");
    if ( ! jspDebug ) {
      out.println("            request.setAttribute( \"obvetor.jsp.lineNumber\", new Integer( _ds_jsp_lnum ));");
    }
    out.println("            pageContext.handlePageException(ex);");
    out.println("        } finally {");
    out.println("            factory.releasePageContext(pageContext);");
    out.println("        }");
    out.println("    }");
    out.println();

    // Methods for getting the dependency lists
    if ( ! forDebugging ) {
      out.println();
      out.println("    public String[] _obvetor_jsp_getDependentFiles() { return _obvetor_jsp_dependencyList; }");
      out.println("    public long[] _obvetor_jsp_getModTimes() { return _obvetor_jsp_dependencyModTimes; }");

			out.println();
      out.print("    static String[] _obvetor_jsp_dependencyList = ");
      // Both arrays are null only when there is no file time and no dependency. Otherwise index 0
      // is the JSP itself and the other entries follow dependencies in order, keeping the two
      // arrays parallel.
      if ( jspFileTime == 0 && (dependencies == null || dependencies.size() == 0) ) {
				out.println( "null;" );
      } else {
				out.print( "{ " );
				out.print( "\"" + Utils.quoteString(filename) + "\"" );
				if ( dependencies != null ) {
	    		for ( int x = 0; x < dependencies.size(); x++ ) {
						String s = (String) dependencies.elementAt(x);
						out.print( ", \"" + Utils.quoteString(s) + "\"" );
	    		}
				}
				out.println( " };" );
      }

      out.print("    static long [] _obvetor_jsp_dependencyModTimes = ");
      if ( jspFileTime == 0
	   								&& (dependencies == null || dependencies.size() == 0) ) {
				out.println( "null;" );
      } else {
				out.print( "{ " );
				out.print( "" + jspFileTime + "L" );  // It is given as a long

				if ( dependencies != null ) {
	    				for ( int x = 0; x < dependencies.size(); x++ ) {
	      			File fobj;
							String depName = (String) dependencies.elementAt(x);
            	// Files are resolved through the context first (its time, as the recompile check
            	// reads it), then basedir, then the working directory. Per the JDK, lastModified
            	// gives 0 for a missing file.
            	if ( ctx != null ) {
              	out.print( ", " + ctx.getLastModified( depName ) + "L" );
              	continue;
            	} else if ( basedir != null ) {
              	fobj = new File( basedir, depName );
            	} else {
              	fobj = new File( depName );
            	}
	      		out.print( ", " + fobj.lastModified() + "L" );
	    		}
				}

				out.println( " };" );
      }

			out.println();
    }


  }


  /**
	 * <code>generatePageEnd</code> just adds on the final "}" for now.
   */
  void generatePageEnd()
  {
    out.println( "}" );
  }


  void error( JspElement jsp, String s )
  {
    bError = true;

    String msg;
    // The line number appears only when it is positive. Messages end in <BR> because they are
    // meant for HTML display.
    if ( jsp == null || jsp.getLineNumber() <= 0 ) {
      msg = filename + ": " + s + "<BR>";
      err.println( msg );
    } else {
      msg = filename + " Line " + jsp.getLineNumber() + ": " + s + "<BR>";
      err.println( msg );
    }

    // In JspDebug mode the first error stops generation by throwing.
    if ( jspDebug ) {
      throw new RuntimeException( msg );
    }
  }


	public boolean hasError() { return bError; }



  // Loads a class by name for the cached class references below.
  static Class classLiteral(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      // A missing library class becomes an Error, since the cached class fields cannot be null
      // after loading.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  static Class stringClass;

  static Class objectClass;

  static Class tagInterfaceClass;

  static Class translateClass;

  static Class bodyTagClass;

  static Class tagExtraInfoClass;

  static Class classClass;

  static Class httpJspPageClass;

  static Class characterClass;

  static Class integerClass;

  static Class longClass;

  static Class shortClass;

  static Class floatClass;

  static Class doubleClass;

  static Class booleanClass;

  static Class byteClass;

  static Class bigDecimalClass;

  static Class bigIntegerClass;

  static Class sqlDateClass;

  static Class sqlTimestampClass;

  static Class utilDateClass;

  static Class sqlTimeClass;

}
