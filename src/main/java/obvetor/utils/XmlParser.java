package obvetor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML file into a tree of XmlElement, through the JDK's SAX parser without namespaces.
 * Element names keep their prefix, text keeps CDATA as written, and whitespace-only text is
 * dropped. External DTDs and entities are never fetched; they read as empty.
 */
public class XmlParser extends DefaultHandler
{
  InputSource     source;
  XmlElement      root = null;
  XmlElement      current = null;
  XmlElement      last = null;
  Stack           parents = new Stack ();
  StringBuffer    text = new StringBuffer ();
  String          error = null;
  int             errorLine = 0;

  public XmlParser (InputStream in)
  {
    source = new InputSource (in);
  }

  public XmlParser (Reader in)
  {
    source = new InputSource (in);
  }

  /**
   * Returns the root element, or null when the file has a syntax error.
   */
  public XmlElement parse () throws IOException
  {
    try
    {
      SAXParserFactory.newInstance ().newSAXParser ().parse (source, this);
    }
    catch (SAXParseException e)
    {
      error = e.getMessage ();
      errorLine = e.getLineNumber () > 0 ? e.getLineNumber () : 1;
      return null;
    }
    catch (SAXException e)
    {
      error = e.getMessage ();
      errorLine = 1;
      return null;
    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      throw new IOException (e.toString ());
    }
    return root;
  }

  public boolean errorInFile ()
  {
    return error != null;
  }

  public int getErrorLine ()
  {
    return errorLine;
  }

  public String getError ()
  {
    return error;
  }

  /**
   * Links a new node after the last child of the current element.
   */
  void add (XmlElement e)
  {
    if (last != null)
      last.next = e;
    else if (current != null)
      current.sub = e;
  }

  void flushText ()
  {
    if (text.toString ().trim ().length () > 0)
    {
      XmlElement e = new XmlElement ();
      e.content = text.toString ();
      add (e);
      last = e;
    }
    text.setLength (0);
  }

  public void startElement (String uri, String localName, String qName, Attributes attrs)
  {
    flushText ();
    XmlElement e = new XmlElement ();
    e.eltype = XmlElement.TAG;
    e.content = qName;
    for (int i = 0; i < attrs.getLength (); i++)
      e.putAttribute (attrs.getQName (i), attrs.getValue (i));
    add (e);
    parents.push (current);
    if (root == null)
      root = e;
    current = e;
    last = null;
  }

  public void endElement (String uri, String localName, String qName)
  {
    flushText ();
    last = current;
    current = (XmlElement) parents.pop ();
  }

  public void characters (char[] ch, int start, int length)
  {
    text.append (ch, start, length);
  }

  public InputSource resolveEntity (String publicId, String systemId)
  {
    return new InputSource (new StringReader (""));
  }
}
