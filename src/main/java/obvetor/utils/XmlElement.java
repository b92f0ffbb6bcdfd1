/*
 * Node of a simple XML tree: eltype marks a tag, declaration or content node, and next and sub
 * link to other elements. Attributes go into a Hashtable that is created on the first put, and
 * getIncludedContent returns the trimmed content of the sub element.
 */
package obvetor.utils;

import java.util.Hashtable;

public class XmlElement
{
  public  static final int TAG = 1;
  public  static final int DECL = 2;
  public  static final int CONTENT = 3;

  public  String   content      = "";
  public  int      eltype       = CONTENT;
  public  XmlElement      next  = null;
  public  XmlElement      sub   = null;
  public  volatile Hashtable attribs  = null;
    
  public void putAttribute (String key, String value)
  {
    // Double-checked creation: because attribs is volatile, a thread that sees it non-null also
    // sees the finished table, and Hashtable's own locking guards the put.
    if (attribs == null)
    {
      synchronized (this)
      {
        if (attribs == null)
        {
          attribs = new Hashtable ();
        }
      }
    }
    attribs.put (key, value);
  }

  public String getAttribute (String key)
  {
    if (attribs == null)
      return null;
    return (String) attribs.get (key);
  }

  public String getIncludedContent ()
  {
    if (sub == null || sub.content == null)
      return null;
    return sub.content.trim ();
  }
}
