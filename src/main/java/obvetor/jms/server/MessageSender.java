/*
 * Streams the rows of one JMS destination table to a client connection on its own thread. The
 * constructor prepares the statements: one deletes expired rows, one lists candidate JMS_INDEX
 * values above lastid, one loads a full row with its property columns, and, for queue consumers
 * only, one claims a row. run() then loops: it purges expired rows, reads up to ten ids while
 * holding sendLock, claims and loads each row, and passes it to JmsServer.writeMessage.
 * stopSender() and wakeup() notify sendLock to end or cut short the idle wait. On exit the sender
 * deregisters and releases its queue claims.
 */
package obvetor.jms.server;

import obvetor.jms.MessageBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class MessageSender extends Thread {
  Connection dbms;
  int subsid;
  /**
   * Highest JMS_INDEX already handled. Ids are queried strictly above it, so -1 starts from the
   * lowest row, and it only advances when getLock is null.
   */
  int lastid=-1;
  PreparedStatement getIds=null;
  PreparedStatement getMessage=null;
  PreparedStatement getLock=null;
  PreparedStatement deleteExpired=null;
  /**
   * Monitor for the idle wait in run(). stopSender() and wakeup() notify it, and the id query runs
   * while holding it.
   */
  Object sendLock=new Object();
  boolean stopThread=false;
  boolean browseOnly=false;
  Object listenerData=null;
  TableInfo tinfo;
  ServerData sdata;
  JmsServer server;
  int conIndex;
  int conId;
  int sindex=-1;
  String[] propNames=null;

  MessageSender(Connection dbms,JmsServer server,TableInfo tinfo,ServerData sdata,int subsid,String condition,int conIndex,int conId,boolean browseOnly) throws SQLException {
    this.dbms=dbms;
    this.server=server;
    this.tinfo=tinfo;
    this.sdata=sdata;
    this.subsid=subsid;
    this.conIndex=conIndex;
    this.conId=conId;
    this.browseOnly=browseOnly;
    Statement st=this.dbms.createStatement();
    try {
    String table;
    StringBuffer sql=new StringBuffer("SELECT JMS_INDEX,JMS_MSGTYPE,JMSDestinationName,JMSDestinationTid,JMSDestinationTtype,JMSDestinationCreationTime,"+
      "JMSDeliveryMode,JMSExpiration,JMSPriority,JMSMessageID,JMSTimestamp,"+
      "JMSCorrelationID,JMSReplyToName,JMSReplyToTid,JMSReplyToTtype,JMSReplyToCreationTime,"+
      "JMSType,JMSRedelivered,JMSXUserID,JMSXAppID,JMSXDeliveryCount,"+
      "JMSXGroupID,JMSXGroupSeq,JMSXProducerTXID,JMSXConsumerTXID,JMSXRcvTimestamp,JMSXState,"+
      "JMS_PROPTYPES,");
    // Adds one column per property of this table, named with a trailing underscore, in PROPNAME
    // order. propNames keeps that same order for retrieveFields and stays null when there are
    // none.
    ResultSet rset=st.executeQuery("SELECT PROPNAME FROM JMSPROPERTIES WHERE TID="+tinfo.tid+" ORDER BY PROPNAME ASC");
    Vector pnames=new Vector();
    while (rset.next()) {      
      String name=rset.getString(1);
      sql.append(name);
      sql.append("_,");
      pnames.add(name);
    }
    int s=pnames.size();
    if (s>0) {
      propNames=new String[s];
      for (int i=0;i<s;i++) {
        propNames[i]=(String)pnames.elementAt(i);
      }
    }
    sql.append("JMS_MESSAGE FROM ");
    sql.append(tinfo.tablename);
    sql.append(" WHERE JMS_INDEX=?");
    if (tinfo.ttype>1) {
      sql.append(" AND TID=");
      sql.append(tinfo.tid);
    }
    // For ttype 1 the selector is checked when the row is loaded, not when ids are listed. A
    // non-matching message therefore loads no row, yet lastid still moves past it.
    if (tinfo.ttype==1) {
      if (condition!=null && !condition.equals("")) {
        sql.append(" AND (");
        sql.append(condition);
        sql.append(")");
      }
    }
    // A subscription resumes from the LASTINDEX stored in JMSSUBS; if no row is stored, lastid
    // stays -1.
    if (tinfo.ttype==1 && subsid>=0) {
      rset=st.executeQuery("SELECT LASTINDEX FROM JMSSUBS WHERE SUBSID="+subsid);
      if (rset.next()) {
        lastid=rset.getInt(1);
      }
      rset.close();
    }
    // create (prepared) delete expired messages
    table=tinfo.tablename;
    deleteExpired=dbms.prepareStatement("DELETE FROM "+table+" WHERE JMSExpiration <> 0 AND JMSExpiration <= ?");
    // create query get ids stmt
    StringBuffer idSql=new StringBuffer("SELECT ");
    if (tinfo.ttype==1 && subsid>=0) {
      idSql.append("JMS_INDEX FROM ");
      idSql.append(table);
      idSql.append(" WHERE JMS_INDEX > ? ORDER BY JMS_INDEX ASC");
      getIds=dbms.prepareStatement(idSql.toString());
      getLock=null;
      getMessage=dbms.prepareStatement(sql.toString());
    } else {
      idSql.append("JMS_INDEX FROM ");
      idSql.append(table);
      idSql.append(" WHERE JMS_INDEX > ? ");
      // Queue consumers list only rows whose JMS_SENT is below the cutoff set in run(), meaning
      // rows that are unclaimed or were claimed longer ago than the ack expiration; browsers see
      // every row.
      if (tinfo.ttype==0) {
        if (!browseOnly) {
          idSql.append("AND JMS_SENT < ? ");
        }
        if (condition!=null && !condition.equals("")) {
          idSql.append("AND (");
          idSql.append(condition);
          idSql.append(")");
        }
      }
      // Consumers take higher priority first, then the lower index; browsers and topics go in
      // plain index order, which the lastid tracking relies on.
      if (tinfo.ttype==0 && !browseOnly) {
        idSql.append("ORDER BY JMSPriority DESC, JMS_INDEX ASC");
      } else {
        idSql.append("ORDER BY JMS_INDEX ASC");
      }
      getIds=dbms.prepareStatement(idSql.toString());
      // create query lock stmt
      if (tinfo.ttype==0 && !browseOnly) {
        // The claim only matches while JMS_SENT is still below the cutoff. Once one sender has
        // stamped the current second, another sender's update for that row changes nothing.
        getLock=dbms.prepareStatement("UPDATE "+table+" SET JMS_SENT=?, JMS_SENTBY="+JmsServer.serverId+",JMS_CONID="+conId+" WHERE JMS_SENT < ? AND JMS_INDEX=?");
      } else {
        getLock=null;
      }
      getMessage=dbms.prepareStatement(sql.toString());
    }
    st.close();
    } catch (SQLException e) {
      try { st.close(); } catch (Throwable ex) {}
      try { if (deleteExpired!=null) deleteExpired.close(); } catch (Throwable ex) {}
      try { if (getIds!=null) getIds.close(); } catch (Throwable ex) {}
      try { if (getMessage!=null) getMessage.close(); } catch (Throwable ex) {}
      try { if (getLock!=null) getLock.close(); } catch (Throwable ex) {}
      throw e;
    }
  }

  void stopSender() {
    stopThread=true;
    synchronized(sendLock) { sendLock.notify(); }
  }

  void expired() {
    try {
      server.writeExpired();
    } catch (Exception e) {}
    stopSender();
  }

  void wakeup() {
    synchronized(sendLock) { sendLock.notify(); }
  }

  public void run() {
    try {
      java.sql.ResultSet rset;
      int[] ids=new int[10];
      MessageBase m=new MessageBase();
      while (!stopThread) {
        try {
          long now=System.currentTimeMillis();
          if (JmsServer.canSetLong) {
            deleteExpired.setLong(1,now);
          } else {
            deleteExpired.setString(1,String.valueOf(now));
          }
          deleteExpired.executeUpdate();
          int j=0;
          int curtime;
          synchronized(sendLock) {
            // Cutoff in seconds: a now of 5,000,000 ms gives 5000, and with messageAckExpiration
            // 60 it becomes 4940. A row claimed at 4930 is offered again, while one claimed at
            // 4950 is not.
            curtime=(int)(now/1000);
            curtime-=JmsServer.messageAckExpiration;
            getIds.clearParameters();
            getIds.setInt(1,lastid);
            if (tinfo.ttype==0 && !browseOnly) {
              getIds.setInt(2,curtime);
            }
            rset=getIds.executeQuery();
            for (int i=0; i<ids.length && rset.next();++j,++i) {
              ids[i]=rset.getInt(1);
            }
            rset.close();
            if (j==0) {
              // A browser ends once nothing is left to read. Other senders sleep for up to
              // senderWaitTime, or until notified, and then poll again.
              if (browseOnly || stopThread) return;
              try { sendLock.wait(JmsServer.senderWaitTime); } catch (InterruptedException e) {}
              continue;
            }
          }
          for (int i=0;i<j;i++) {
            if (getLock!=null) {
              getLock.clearParameters();
              getMessage.clearParameters();
              getLock.setInt(1,(int)(System.currentTimeMillis()/1000));
              getLock.setInt(2,curtime);
              if (tinfo.ttype==0) {
                getLock.setInt(3,ids[i]);
              }
              getMessage.setInt(1,ids[i]);
              // Zero updated rows means another sender claimed this row first, so it is skipped.
              if (getLock.executeUpdate()<1) {
                continue;
              }
            } else {
              getMessage.setInt(1,ids[i]);
            }
            rset=getMessage.executeQuery();
            if (rset.next()) {
              m.retrieveFields(rset,propNames);
              m.JMSDestination.tableid=tinfo.tid;
              m.JMSDestination.name=tinfo.name;
              if (!stopThread) {
                this.server.writeMessage(conIndex,m);
              }
            }
            // Queue consumers never move lastid, so each pass rescans from -1 and relies on the
            // JMS_SENT cutoff to skip rows already claimed.
            if (getLock==null) lastid=ids[i];
            rset.close();
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    } catch (IOException e) {
      // client fails. Ignore
    } finally {
      if (!browseOnly) {
        this.server.removeSender(this);
      }
      // Frees every row this server and connection still hold, so unacknowledged messages can be
      // claimed again, then wakes the table's listeners.
      if (tinfo.ttype==0 && !browseOnly) {
        try {
          Statement st=dbms.createStatement();
          st.executeUpdate("UPDATE "+tinfo.tablename+" SET JMS_SENT=0,JMS_SENTBY=0,JMS_CONID=0 WHERE JMS_SENTBY="+JmsServer.serverId+" AND JMS_CONID="+conId);
          st.close();
          server.wakeupListeners(tinfo.tid,true);
        } catch (Exception ex) {
        }
      }
      try { if (deleteExpired!=null) deleteExpired.close(); } catch (Throwable ex) {}
      try { if (getIds!=null) getIds.close(); } catch (Throwable ex) {}
      try { if (getMessage!=null) getMessage.close(); } catch (Throwable ex) {}
      try { if (getLock!=null) getLock.close(); } catch (Throwable ex) {}
    }
  }
}
