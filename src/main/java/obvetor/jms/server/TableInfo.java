/*
 * Describes one JMS destination: its id, type, name and the table that stores it.
 */
package obvetor.jms.server;

import java.sql.ResultSet;
import java.sql.SQLException;

class TableInfo {
  int tid;
  int ttype;
  String name;
  String tablename;
  Object serverLink=null;
  Object listenerLink=null;
  String[] propNames=null;
  int[] propTypes=null;
  int creationTime=0;

  TableInfo(ResultSet rs,int id) throws SQLException {
    tid=id;
    // Only the low two bits of column 2 are kept, so ttype is 0 to 3. Type 0 uses a JMSQ_ table
    // and every other type uses JMST_.
    ttype=rs.getInt(2)&3;
    name=rs.getString(3);
    tablename=new StringBuffer(ttype==0?"JMSQ_":"JMST_").append(name).toString();
  }

  TableInfo(int tid,int ttype,String name,String tablename) {
    this.tid=tid;
    this.ttype=ttype;
    this.name=name;
    this.tablename=tablename;
  }

}
