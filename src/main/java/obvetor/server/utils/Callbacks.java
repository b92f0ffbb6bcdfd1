package obvetor.server.utils;

import java.io.UnsupportedEncodingException;

public class Callbacks {
  byte[] byteBuffer;
  static JniConnect jConnect;

  public Callbacks () {
    byteBuffer = new byte[256];
  }

  public static JniConnect getJConnect() {
    return jConnect;
  }
  
  public void updateSession() {
    try {
      // first byte holds the length of the session id that follows
      String str = new String(this.byteBuffer, 1, this.byteBuffer[0] & 0xFF, "ISO-8859-1");
      jConnect.updateSessionTime(str);
    } catch (UnsupportedEncodingException e) {}
  }
}
