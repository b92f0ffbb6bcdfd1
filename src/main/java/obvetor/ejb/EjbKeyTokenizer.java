/*
 * Reads fields written as length|text; for example, "3|abc2|xy" yields abc, then xy. It returns an
 * empty string once no bar remains, and a bad length throws EJBException.
 */
package obvetor.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBException;

public class EjbKeyTokenizer {
  int index = 0;
  String str;
  
  public EjbKeyTokenizer(String s) {
    str = s;
  }
  
  public String next() throws RemoteException {
    if (index >= str.length()) return "";
    int delim = str.indexOf('|', index);
    if (delim == -1) {
      return "";
    }
    int len;
    try {
      len = Integer.parseInt(str.substring(index, delim));
      index = len+delim+1;
      return str.substring(delim+1, index);
    }
    catch (Exception ex) {
      throw new EJBException("Invalid entity bean handle");
    }
  }
}
