package obvetor.jms.client;

import obvetor.jms.MessageBase;
import obvetor.jms.Msg;
import obvetor.jms.main.ServerInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public abstract class JmsConnection implements javax.jms.Connection, Runnable
{


   String clientId = null;

   Socket socket = null;
   DataOutputStream output = null;    // socket output stream
   DataInputStream input = null;           // socket input stream
   boolean started = false;

   Thread thread = null;		     // socket reader thread, recreated on reconnect

   String conid;                           // unique connection identifier
   JmsMetaData metaData = null;                        // shared JmsMetaData object

   int msgid = 1;			     		// message number

   Vector consumers = new Vector();                    // consumers on this connection

   Object writeLock = new Object();      // object to use to lock writing to socket (output stream)
   Object stopLock = new Object();
   Vector responseLocks = new Vector();          // list of locks for waiting for responses from server
   boolean stopping = false;         // set to true when the connection is closed to terminate socket loop in run()


   Hashtable localMessages = null;           // for quicker filtering of local messages when non-local filtering is enabled by user
   int remoteServerId = -1;		//provided by the server in the connection header

   ExceptionListener exceptionListener = null;                    // ExceptionListener object for any caught exceptions on this connection in the run() method

   ServerInfo[] servers;		//The set of available servers in the network
   String hostname;   			//The primary hostname to contact for connection
   int hostport;				//The port to be used in conjunction with the primary hostname
   String username;
   String password;

   String connectionLost = "Connection to JMS server lost";

   int connectionAttempt = 1;						//Number of times the connection has been (re)established

   //Each request records this value before writing to the socket. On an I/O error the recorded value
   //is passed to connectionFailure(), which only reconnects if no other thread has already done so.

   int serverIndex = 0;


   int nTempIds = 0;
   int tempIds[] = new int[8];
   Object tempIdsLock = new Object();      // guards nTempIds and tempIds, which is replaced as it grows

   static final long RESPONSE_WAIT = 10000;

   /**
    * Slot in responseLocks for one pending request. Status 0 is free, 1 waiting, 2 answered, 3
    * reconnect failed, 4 connection reset. The slot index travels with the request and the server
    * echoes it back in the 'R' frame.
    */
   private class ResponseLock
   {
      byte status = 0;      // 0 = no thread waiting, 1 = thread waiting, 2 = response received, 3 = connection lost, 4 = connection reset after i/o error
      byte resp = 0;                // response type (i.e. 49, 70, 82, 120)
      String reason = null;                 // failure reason, set if response is 70
      int data1 = 0;                                // returned value 1 (optional), used by register()
      int data2 = 0;
      // returned value 2 (optional), used by register()

      void waitFor()
      {
         synchronized(this)
         {
            // The timed wait only rechecks status every RESPONSE_WAIT ms; it never gives up while
            // status stays 1.
            while (status == 1)
            {
               try
               {
                  wait(RESPONSE_WAIT);
               } catch (InterruptedException e) {}
            }
         }
      }

      void check(boolean ignoreError) throws JMSException, IOException
      {
         waitFor();
         byte r = resp;
         String s = reason;
         // resp and reason are copied before status goes back to 0, because a free slot can be
         // handed to another thread by getResponseLock at once.
         resp = 0;
         if (status == 4)
         {
            status = 0;
            throw new IOException();
         }
         status = 0;
         // With ignoreError a failure response is swallowed; status 3 also ends here, as resp is
         // then 70.
         if (r == 70 && !ignoreError)
            throw new JMSException(s);
      }

      int[] check2(boolean ignoreError) throws JMSException, IOException
      {
         waitFor();
         byte r = resp;
         String s = reason;
         int d1 = data1;
         int d2 = data2;
         if (status == 4)
         {
            status = 0;
            throw new IOException();
         }
         status = 0;
         // A failure response always throws here, whatever ignoreError says.
         if (r == 70)
            throw new JMSException(s);
         int[] ints = new int[2];
         ints[0] = d1;
         ints[1] = d2;
         return ints;
      }
   }

   //Called to write a string to the output socket.
   void writeString(String s) throws IOException
   {
      // Null is sent as an empty string, so the server sees no difference between the two.
      if (s == null)
         output.writeUTF("");
      else
         output.writeUTF(s);
   }

   boolean connect(InetAddress addr,int port)
   {
      try
      {
         // Cleared first so the catch below closes only the streams opened by this attempt.
         socket = null;
         input = null;
         output = null;

         socket = new Socket(addr, port);
         output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
         input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         // Handshake: 'C', username, password; the server answers with the connection id and its
         // server id.
         output.writeByte('C');
         writeString(this.username);
         writeString(this.password);
         output.flush();
         conid = input.readUTF();
         remoteServerId = input.readInt();
         // Temporary ids obtained earlier are announced again on each new socket, so they survive
         // a reconnect.
         if (nTempIds > 0)
         {
            output.writeByte('t');
            output.writeInt(nTempIds);
            for (int i = 0; i < nTempIds; i++)
            {
               output.writeInt(tempIds[i]);
            }
            output.flush();
         }
         return true;
      } catch (Exception e)
      {
         if (socket != null)
         {
            try {
               socket.close();
            } catch (Throwable e2) {}
         }
         if (input != null) {
            try { input.close(); } catch (Throwable e2) {}
         }
         if (output != null) {
            try { output.close(); } catch (Throwable e2) {}
         }
         return false;
      }
   }

   boolean connect()
   {
      //This first tries to load balance and spread the connections around
      if (this.servers != null)
      {
         for (int i = 0; i < this.servers.length; i++)
         {
            // Round robin starting at serverIndex. With 3 servers and serverIndex 1 the order is
            // 1, 2, 0; if 2 answers, serverIndex becomes 0 for the next connect.
            int j = (this.serverIndex + i) % this.servers.length;
            if (connect(this.servers[j].addr, this.servers[j].port))
            {
               this.serverIndex = (j + 1) % this.servers.length;
               return true;
            }
         }
      }

      // The hostname and port are tried only when no listed server answered or there is no list.
      if (hostname == null || hostname.equals("")) {
         return false;
      }

      try {
         InetAddress addr = InetAddress.getByName(this.hostname);
         if (connect(addr, this.hostport))
         {
            return true;
         }
      }
      catch (Exception e) {
         return false;
      }

      return false;
   }

   JmsConnection(
      ServerInfo[] servers,
      String hostname,
      int hostport,
      String username,
      String password) throws JMSException
   {

      this.servers = servers;
      this.hostname = hostname;
      this.hostport = hostport;
      this.username = username;
      this.password = password;

      if (!connect())
         throw new JMSException("Could not connect to any JMS server");
      // The extra wording is used only when there are at least two servers to fail over to.
      if (this.servers != null && this.servers.length >= 2)
      {
         connectionLost = connectionLost + "; could not reconnect to any JMS server";
      }

      //Now create the thread that will process input from the socket and detect disconnection.
      this.thread = new Thread(this);
      this.thread.start();
   }

   public String getClientID() throws JMSException
   {
      return this.clientId;
   }

   /**
    * Connection consumers are an application server facility and are not provided here.
    */
   public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
      ServerSessionPool sessionPool, int maxMessages) throws JMSException
   {
      throw new javax.jms.IllegalStateException("Connection consumers are not supported");
   }

   public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
   {
      throw new javax.jms.IllegalStateException("Connection consumers are not supported");
   }

   boolean isPropertyName(String S)
   {
      S = S.toUpperCase();
      // Case-insensitive: JMS header fields and selector keywords keep their names without the
      // suffix.
      if (S.startsWith("JMS"))
      {
         return false;
      }
      if (S.equals("NULL") || S.equals("TRUE") || S.equals("FALSE") || S.equals("NOT") || S.equals("AND") || S.equals("OR") || S.equals("BETWEEN") || S.equals("LIKE") || S.equals("IN") || S.equals("IS") || S.equals("ESCAPE"))
      {
         return false;
      }
      return true;
   }


   /**
    * Rewrites a selector for the server. TRUE and FALSE become 1 and 0, and property names get '_'
    * appended. Literals are copied unchanged, so "color = 'red' AND flag = TRUE" becomes "color_ =
    * 'red' AND flag_ = 1".
    */
   String parseSelector(String s)
   {
      if (s == null || s.equals(""))
      {
         return s;
      }
      StringBuffer ret = new StringBuffer();
      StringBuffer buf = new StringBuffer();
      int p = 0;
      int l = s.length();
      char c;
      while (p < l)
      {
         c = s.charAt(p++);

         if (Character.isJavaIdentifierStart(c))
         {
            buf.setLength(0);
            buf.append(c);
            while (p < l)
            {
               if (!Character.isJavaIdentifierPart(c = s.charAt(p)))
                  break;
               ++p;
               buf.append(c);
            }
            String val = buf.toString();
            if (val.equalsIgnoreCase("true"))
            {

               ret.append("1");
            }
            else if (val.equalsIgnoreCase("false"))
            {

               ret.append("0");
            }
            else
            {

               ret.append(val);
               if (isPropertyName(val))
               {
                  ret.append('_');
               }
            }
         }
         else if (Character.isDigit(c))
         {
            ret.append(c);
            while (p < l && Character.isDigit(c = s.charAt(p)))
            {
               ++p;
               ret.append(c);
            }
            //If followed by a period, copy all chars until non-digit encountered
            if (p < l)
            {
               if (c == '.')
               {
                  ++p;
                  ret.append(c);
                  while (p < l && Character.isDigit(c = s.charAt(p)))
                  {
                     ++p;
                     ret.append(c);
                  }
               }
               //If followed by an 'E' copy that and the following digits
               if (p < l && (c == 'e' || c == 'E'))
               {
                  ++p;
                  ret.append(c);
                  while (p < l && Character.isDigit(c = s.charAt(p)))
                  {
                     ++p;
                     ret.append(c);
                  }
                  if (c == '.')
                  {
                     ++p;
                     ret.append(c);
                     while (p < l && Character.isDigit(c = s.charAt(p)))
                     {
                        ++p;
                        ret.append(c);
                     }
                  }
               }
            }
         }
         else if (c == '\'')
         {     //string constant
            ret.append(c);
            while (p < l)
            {
               char d = s.charAt(p++);
               ret.append(d);
               if (d == '\'')
               {
                  break;
               }
            }
         }
         else
         {
            ret.append(c);
         }
      }
      return ret.toString();
   }

   public void register(JmsConsumer consumer, boolean addToList) throws JMSException
   {
      int l = -1;

      if (stopping) throw new JMSException(connectionLost);
      // Reconnect passes false so each consumer keeps the slot index it already has.
      if (addToList)
      {
         // consumer.index is the slot the server uses to route messages back in readMessage; freed
         // slots are reused first.
         synchronized (consumers) //Reuse a free slot in the consumers vector or append a new one
         {
            for (int i = 0; i < consumers.size(); i++)
            {
               if (consumers.elementAt(i) == null)
               {
                  l = i;
                  consumers.setElementAt(consumer, i);
                  break;
               }
            }
            if (l == -1)
            {
               consumers.addElement(consumer);
               l = consumers.size() - 1;
            }
         }
         consumer.index = l;
      }
      String selector = parseSelector(consumer.selector);

      int rIndex = getResponseLock();
      // save another copy of the connection Attempt
      int connectionAttemptRecord = connectionAttempt;

      try
      {
         // write request over the socket
         synchronized (writeLock)
         {
            output.writeByte('R');
            output.writeByte(consumer.ttype);
            output.writeInt(consumer.tid);
            output.writeBoolean(consumer.browseOnly);
            writeString(consumer.subscription);
            writeString(selector);
            output.writeInt(consumer.index);
            output.writeInt(remoteServerId);
            output.writeInt(consumer.lastMessageIndex);
            output.writeInt(rIndex);
         }
         output.flush();
      }
      catch (IOException e)
      {

         connectionFailure(connectionAttemptRecord);
         return;
      }

      //Wait until reception is acknowledged
      ResponseLock recover = (ResponseLock)responseLocks.elementAt(rIndex);
      recover.waitFor();

      //If JMS Server returned a failure response
      byte r = recover.resp;
      if (r == 70)
      {
         String s = recover.reason;
         recover.status = 0;
         // The 9-character "selector:" prefix marks a selector error and is stripped from the
         // message.
         if (s.startsWith("selector:"))
         {
            throw new InvalidSelectorException(s.substring(9));
         }
         throw new JMSException(s);
      }
      //Otherwise store the remote index and subscription id returned by the server
      else if (!consumer.browseOnly)
      {
         consumer.remoteIndex = recover.data1;
         consumer.subsid = recover.data2;
      }
      recover.status = 0;
   }

   public int[] lookupDestination(String name) throws JMSException
   {

      if (stopping) throw new JMSException(connectionLost);

      if (name == null) throw new JMSException("Null destination name");

      int rIndex = getResponseLock();
      int connectionAttemptRecord = connectionAttempt;

      try
      {
         //Write lookup request to the socket
         synchronized (writeLock)
         {
            output.writeByte('L');
            writeString(name);
            output.writeInt(rIndex);
         }
         output.flush();
      }
      catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
         // Resend on the new socket. If reconnecting fails, connectionFailure throws and ends the
         // recursion.
         return lookupDestination(name);
      }
      //Wait until reception is acknowledged and retrieve response to the lookup request
      ResponseLock recover = (ResponseLock)responseLocks.elementAt(rIndex);
      try
      {
         return recover.check2(false);
      }
      catch (IOException e)
      {
         // IOException here means status 4, a reset connection, so the request is repeated.
         return lookupDestination(name);
      }
   }

   public void unregister(JmsConsumer consumer)
   {

      if (stopping) return;

      int lindex = consumer.index;
      int rindex = consumer.remoteIndex;
      // Cleared before the request goes out, so readMessage and evalExpired no longer match this
      // consumer and drop anything that arrives for it meanwhile.
      consumer.index = -1;
      consumer.remoteIndex = -1;

      // Create response lock and index
      int rIndex = getResponseLock();

      try
      { //Write unregister request to the socket
         synchronized (writeLock)
         {
            output.writeByte('U');
            output.writeInt(rindex);
            output.writeInt(rIndex);
         }
         output.flush();
      } catch (IOException e)
      { //non fatal
         return;
      }
      //Wait for response (success or failure?)
      ResponseLock recover = (ResponseLock)responseLocks.elementAt(rIndex);
      recover.waitFor();

      recover.status = 0;

      if (lindex >= 0 && lindex < consumers.size())
      {
         consumers.setElementAt(null, lindex);
      }
   }

   void sendByte(char b) throws JMSException
   {
      sendByte(b, true);
   }

   void sendByte(char b, boolean flush) throws JMSException
   {
      int connectionAttemptRecord = connectionAttempt;

      synchronized (writeLock)
      {
         try {
            output.writeByte(b);
            if (flush)
            {
               output.flush();
            }
         } catch (IOException e)
         {
            e.printStackTrace();
            connectionFailure(connectionAttemptRecord);
         }
      }


   }

   //Sets Client ID, called during setup of connection and re-connection after server restart
   public void setClientID(String id) throws JMSException
   {

      if (clientId != null && !clientId.equals(""))
      {
         throw new javax.jms.IllegalStateException("Client ID has already been set");
      }
      clientId = id;
      int s = getResponseLock();
      //Send request to set Client ID to the socket
      int connectionAttemptRecord = connectionAttempt;
      try
      {
         synchronized (writeLock)
         {
            output.writeByte('I');
            this.writeString(id);
            output.writeInt(s);
         }
         output.flush();
      } catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
         return;
      }

      //Wait for server to respond
      ResponseLock l = (ResponseLock)responseLocks.elementAt(s);
      try {
         l.check(false);
      } catch (IOException e) {}
   }


   public int[] getTempId(byte type) throws JMSException
   {
      if (stopping) throw new JMSException(connectionLost);
      int s = getResponseLock();
      //Write request for temporary ID to the socket
      int connectionAttemptRecord = connectionAttempt;
      try
      {
         synchronized (writeLock)
         {
            output.writeByte('P');
            output.writeByte(type);
            output.writeInt(s);
         }
         output.flush();
      } catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
         return getTempId(type);
      }
      //Wait for response and return it
      ResponseLock recover = (ResponseLock)responseLocks.elementAt(s);
      try
      {
         int[] ret = recover.check2(false);
         // Recorded so that connect() re-announces it after a reconnect.
         addTempId(ret[0]);
         return ret;
      }
      catch (IOException e)
      {
         return getTempId(type);
      }
   }


   void addTempId(int tid)
   {
      synchronized (tempIdsLock)
      {
         // Doubles capacity as needed, for example 8 to 16 when the ninth id arrives.
         while (nTempIds >= tempIds.length)
         {
            int[] I = new int[2 * tempIds.length];
            System.arraycopy(tempIds, 0, I, 0, tempIds.length);
            tempIds = I;
         }
         tempIds[nTempIds++] = tid;
      }
   }



   //Get the JmsMetaData object as part of the required implementation of javax.jms.Connection
   public javax.jms.ConnectionMetaData getMetaData() throws JMSException
   {
      if (metaData == null)
         metaData = new JmsMetaData();
      return metaData;
   }


   public javax.jms.ExceptionListener getExceptionListener() throws JMSException
   {
      return exceptionListener;
   }


   public void setExceptionListener(javax.jms.ExceptionListener l) throws JMSException
   {
      exceptionListener = l;
   }    // listener object set by user

   public void start() throws JMSException
   {
      if (stopping) throw new JMSException(connectionLost);
      int connectionAttemptRecord = connectionAttempt;

      // Set before sending so that a reconnect sends 'S' again.
      started = true;
      try
      {
         synchronized (writeLock)
         {
            output.writeByte('S');
         }
         output.flush();
      } catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
      }
   }

   void processMessageResponse() throws IOException
   {
      int s = input.readInt();
      byte resp = input.readByte();
      String reason = null;
      // The payload is read in full, even for an unknown slot index, so the stream stays aligned
      // on the next frame byte.
      int d1 = 0;
      int d2 = 0;
      switch (resp)
      {
         case 49: d1 = input.readInt(); break;				//MessageReceived reponse
         case 70: reason = input.readUTF(); break;			//Failure response with reason
         case 82: d1 = input.readInt(); d2 = input.readInt(); break; //Registration response with remote indeces
         default:
      }
      if (s >= 0 && s < responseLocks.size())
      {
         ResponseLock lock = (ResponseLock)responseLocks.elementAt(s);
         //Notify thread that response has been received
         synchronized(lock)
         {
            if (resp == 70)
            {
               lock.reason = reason;
            }
            else if (resp == 82)
            {
               lock.data1 = d1;
               lock.data2 = d2;
            }
            else if (resp == 49) lock.data1 = d1;
            lock.resp = resp;
            // Response 49 leaves status at 1, so waitFor keeps blocking. Only the wait loop in
            // sendMessage, which watches resp, sees it; the final response then sets status 2.
            if (resp != 49) lock.status = 2;
            lock.notify();            //notify holding thread of response
         }
      }
   }

   int getResponseLock()
   {
      // Claiming a slot under this lock keeps two threads from getting the same index. The vector
      // grows but never shrinks.
      synchronized (responseLocks)
      {
         //Search system for an unused ResponseLock
         for (int i = 0; i < responseLocks.size(); i++)
         {
            ResponseLock lock = (ResponseLock)responseLocks.elementAt(i);
            if (lock.status == 0)
            {
               lock.status = 1;
               return i;
            }
         }
         ResponseLock lock = new ResponseLock();
         lock.status = 1;
         responseLocks.addElement(lock);
         return responseLocks.size() - 1;
      }
   }

   String nextId()
   {
      String ret;
      synchronized(conid)
      {
         // Ids are the connection id, a dot and a counter starting at 1, e.g. "c1.1", "c1.2".
         ret = new StringBuffer().append(conid).append(".").append(msgid++).toString();
      }
      return ret;
   }

   //Send a message over the socket and wait for the server's response; a failure response
   // is thrown as a JMSException and an I/O error causes a reconnect and resend
   public void sendMessage(Msg msg, int ttype) throws JMSException
   {
      if (stopping) throw new JMSException(connectionLost);

      msg.setId(nextId());

      int s = getResponseLock();
      ResponseLock lock = (ResponseLock)responseLocks.elementAt(s);
      // Sentinel that no response has arrived yet. It is needed because a 49 response changes resp
      // but not status.
      lock.resp = (byte)'x';

      //Write message to the socket
      int connectionAttemptRecord = connectionAttempt;
      try
      {
         synchronized (writeLock)
         {
            output.writeByte('M');
            output.writeInt(ttype);
            output.writeInt(s);
            msg.writeMessage(output);
         }

         output.flush();
         if (localMessages != null && msg.JMSDestination.ttype == 1) //If non-local filtering is enabled and the message is Pub/Sub save the msg id
         {
            // Only the key is looked up by isLocalMessage; the stored value is not used.
            localMessages.put(msg.getId(), writeLock);
         }

         //Wait for confirmation of successful delivery of the message
         synchronized (lock)
         {
            while (lock.resp == (byte)'x')
            {
               try {
                  lock.wait(RESPONSE_WAIT);
               } catch (InterruptedException e) {}
            }
         }

         // 49 is the byte value of '1', the intermediate reply; its value replaces ttype before
         // waiting for the final response.
         if (lock.resp == (byte)'1') //Delivery response carrying a value from the server
         {
            ttype = lock.data1;
            lock.waitFor();    // wait for the final response
         }
         if (lock.resp == 70)
         {
            String s2 = lock.reason;
            lock.status = 0;
            throw new JMSException(s2);
         }
         lock.status = 0;
      }
      catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
         sendMessage(msg, ttype);
      }
   }


   // Acknowledge the Msg from the JMS server so it is removed from the queue
   public void sendAck(Msg s) throws JMSException
   {
      if (stopping) throw new JMSException(connectionLost);

      int connectionAttemptRecord = connectionAttempt;
      try
      {
         int tid = s.tid;
         int subsid = s.subsid;
         int messageIndex = s.messageIndex;
         byte ttype = s.ttype;
         // Messages with a negative topic id or index are never acknowledged to the server.
         if (tid < 0 || messageIndex < 0) return;
         //Assemble ack message with type and indeces and write to socket
         synchronized (writeLock)
         {
            output.writeByte('A');
            output.writeInt(tid);
            output.writeInt(messageIndex);
            output.writeByte(ttype);
            // The subscription id is sent only for type 1, the type sendMessage treats as Pub/Sub.
            if (ttype == 1)
            {
               output.writeInt(subsid);
            }
         }
         output.flush();
      }
      catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
         sendAck(s);
      }
   }

   void evalExpired() throws IOException
   {
      //For every consumer, if the consumer index matched entry index call onExpired in consumer
      for (int i = 0; i < this.consumers.size(); i++)
      {
         JmsConsumer consumer = (JmsConsumer)consumers.elementAt(i);
         // Skips freed slots and consumers whose index was cleared by unregister.
         if (consumer != null && consumer.index == i) consumer.onExpired();
      }
   }

   void readMessage() throws IOException, JMSException
   {
      //Read the message from the socket and pass it to the consumer if its index matches,
      //otherwise read and discard the message
      int i = input.readInt();
      JmsConsumer consumer = (JmsConsumer)consumers.elementAt(i);
      if (consumer != null && consumer.index == i)
         consumer.onMessage(MessageBase.readServerMessage(input, consumer.session));
      else MessageBase.readServerMessage(input, null);
   }

   // Delete the durable subscription with the given name
   public void deleteSubscriber(String name, boolean force) throws JMSException
   {

      int rIndex = getResponseLock();
      int connectionAttemptRecord = connectionAttempt;

      try
      {
         synchronized (writeLock)
         {
            output.writeByte('B');
            writeString(name);
            output.writeInt(rIndex);
         }
         output.flush();
      } catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
         // Retries pass true, so a failure response to the repeated request is ignored.
         deleteSubscriber(name, true);
         return;
      }


      ResponseLock recover = (ResponseLock)responseLocks.elementAt(rIndex);
      try
      {
         recover.check(force);
      }
      catch (IOException e)
      {
         deleteSubscriber(name, true);
      }
   }

   //Delete the temporary queue with the given ID
   public void deleteTemporaryQueue(int tid) throws JMSException
   {
      int connectionAttemptRecord = connectionAttempt;

      try
      {
         synchronized (writeLock)
         {
            output.writeByte('Q');
            output.writeInt(tid);
         }
         output.flush();
         // Removed only after the request is flushed, so a reconnect before then still
         // re-announces the id.
         removeTempId(tid);
      } catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
         deleteTemporaryQueue(tid);
      }
   }

   void removeTempId(int tid)
   {
      synchronized (tempIdsLock)
      {
         for (int i = 0; i < nTempIds; i++)
         {
            if (tempIds[i] == tid)
            {
               // Shifts later entries down over the match. For [5,7,9], removing 7 leaves [5,9]
               // with nTempIds 2; only the first match is removed.
               if (--nTempIds > i)
               {
                  System.arraycopy(tempIds, i + 1, tempIds, i, nTempIds - i);
               }
               return;
            }
         }
      }
   }


   public void run()
   {

      // Recorded once per thread, so this reader only reconnects for the socket it was started on.
      int connectionAttemptRecord = connectionAttempt;
      try
      {
         byte frame;
         //Process input from server (i.e. consumer messages, node status info) until connection is closed
         while (!stopping)
         {
            frame = input.readByte();
            // Frames other than 'M', 'X' and 'R' are skipped without reading any payload.
            switch (frame)
            {
               case (byte)'M':
                  try
                  {
                     readMessage();
                     break;
                  } catch (JMSException e)
                  {
                     if (this.exceptionListener != null)
                     {
                        try {
                           exceptionListener.onException(e);
                        } catch (Throwable se) {}
                     }
                     e.printStackTrace();
                  }
                  break;
               case (byte)'X':
                  evalExpired();
                  break;            //Expiration notice on a queue message
               case (byte)'R':
                  processMessageResponse();
                  break;
            }

         }
      } catch (IOException e)
      {
         // close() sets stopping before closing the socket, so the read error it causes ends the
         // thread without reconnecting.
         int stat = 4;
         if (stopping)
         {
            stat = 3;      //Connection was closed; pending requests are released below
         }
         else
         {
            //Assume here that IOException here is due to server failure
            try
            {
               connectionFailure(connectionAttemptRecord);
            } catch (JMSException e2) {
               stat = 3;
            }
         }
         // Wakes every pending request. Status 4 makes check() throw IOException so callers resend
         // on the new socket; status 3 leaves them with a failure response carrying
         // connectionLost.
         for (int i = 0; i < responseLocks.size(); i++)
         {
            ResponseLock lock = (ResponseLock)responseLocks.elementAt(i);
            if (lock != null && lock.status > 0)
            {
               lock.resp = 70;
               lock.reason = this.connectionLost;
               lock.status = (byte)stat; // 4 = connection was reset, 3 = reconnection failed
               synchronized (lock)
               {
                  lock.notify();
               }
            }
         }
      }
   }


   public void stop() throws JMSException
   {
      if (stopping) throw new JMSException(connectionLost);

      int s = getResponseLock();
      int connectionAttemptRecord = connectionAttempt;

      // Cleared before sending so a reconnect does not restart delivery.
      started = false;
      try
      {
         synchronized (writeLock)
         {
            output.writeByte('T');
            output.writeInt(s);
         }
         output.flush();
      } catch (IOException e)
      {
         connectionFailure(connectionAttemptRecord);
         return;
      }
      ResponseLock lock = (ResponseLock)responseLocks.elementAt(s);
      lock.waitFor();
      lock.status = 0;
   }

   //This is called by the JMS pub/sub session if non-local filtering is set to true
   synchronized void enableNonLocalFiltering()
   {
      if (localMessages == null)
         localMessages = new Hashtable();
   }

   //Checks if message with id is in the localMessage table and returns true if it is.
   boolean isLocalMessage(Msg msg)
   {
      if (localMessages == null) return false;
      return localMessages.containsKey(msg.getId());
   }


   //Attempt to reconnect network to server again and re-set the client id, consumers and started state
   synchronized void connectionFailure(int connectionAttemptRecord) throws JMSException
   {
      // Another thread has already reconnected since this caller recorded its attempt number.
      if (connectionAttempt > connectionAttemptRecord)
      {
         return;
      }

      if (input != null) { try { input.close(); } catch (Throwable e) {} }
      if (output != null) { try { output.close(); } catch (Throwable e) {} }
      if (socket != null) { try { socket.close(); } catch (Throwable e) {} }


      // With no server reachable the connection is closed for good, and consumers are told through
      // onShutDown.
      if (!connect())
      {
         this.stopping = true;
         input = null;
         output = null;
         socket = null;
         this.close();
         throw new JMSException(connectionLost);
      }

      // Bumped before re-registering, so requests made during recovery record the new attempt
      // number and the reader thread of the old socket cannot trigger a second reconnect.
      connectionAttempt=connectionAttemptRecord+1;  //If two threads receive an error from the socket and both go throught connectionFailure the second one should not reestablish the connection again.

      // The new reader thread must run before the re-registration below, because register and
      // start wait on response locks that only this thread fills.
      this.thread = new Thread(this);
      this.thread.start();

      try
      {
         if (clientId != null && !clientId.equals(""))
         {    //Reset previously set clientId if there is one
            String id = clientId;
            clientId = null;
            setClientID(id);
         }
         for (int i = 0; i < consumers.size(); i++)
         {  //get the consumers in its current state and register them
            JmsConsumer consumer = (JmsConsumer)consumers.elementAt(i);
            if (consumer != null) register(consumer, false);
         }

         if (started)
         {    //If the connection has already called start once
            start();    //start the socket loop again
         }

      }
      catch (JMSException e)
      {
         System.out.println("Error in recovering from JMS server failure.");
         e.printStackTrace();
         throw e;
      }
   }

   public boolean isStopping() {
      return this.stopping;
   }

   public void close() throws JMSException
   {
      // Set first so the reader thread treats the coming socket error as a normal exit.
      this.stopping=true;

      if (input != null) { try { input.close(); } catch (Throwable e) {} }
      if (output != null) { try { output.close(); } catch (Throwable e) {} }
      if (socket != null) { try { socket.close(); } catch (Throwable e) {} }

      input = null;
      output = null;
      socket = null;

      if (consumers != null) {
         for (int i = 0; i < consumers.size(); i++) {
            JmsConsumer consumer = (JmsConsumer)consumers.elementAt(i);
            if (consumer != null) {
               consumer.onShutDown();
            }
         }
      }
   }

}
