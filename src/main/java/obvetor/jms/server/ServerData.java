/*
 * Holds prepared and general statements plus vectors of insert statements and properties, and
 * close() releases the statements.
 */
package obvetor.jms.server;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Vector;

class ServerData {
  PreparedStatement getIdStmt=null;
  PreparedStatement lockIdStmt=null;
  Statement generalStatement=null;
  Vector inserts=new Vector();
  Vector props=new Vector();

  void close() {
    if (getIdStmt!=null)
      try { getIdStmt.close(); } catch (Throwable t) {}
    if (lockIdStmt!=null)
      try { lockIdStmt.close(); } catch (Throwable t) {}
    if (generalStatement!=null)
      try { generalStatement.close(); } catch (Throwable t) {}
    // Null entries in inserts are skipped, and errors from each close are swallowed so that the
    // remaining statements still close.
    for (int i=0;i<inserts.size();i++) {
      PreparedStatement ps=(PreparedStatement)inserts.elementAt(i);
      if (ps!=null) {
        try { ps.close(); } catch (Throwable t) {}
      }
    }
  }

}
