/*
 * Keeps JspElements in a singly linked list through their link fields, with a tail pointer so each
 * append takes constant time. append sets the new element's link to null, so any chain that
 * element already had is cut off.
 */
package obvetor.jsp;

public class JspElementList
{
   JspElement list=null,last=null;

   public void append(JspElement newElem)
   {
      if(last==null) list=newElem; else last.setLink(newElem);
      newElem.setLink(null);
      last=newElem;
   }

   public JspElement getList() { return list; }

   public JspElement getLast() { return last; }
}
