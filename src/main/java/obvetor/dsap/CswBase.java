package obvetor.dsap;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class CswBase {
  public static boolean logExceptions = true;

  public abstract void methodCall(ObjectInputStream input, ObjectOutputStream output, Object callback,
                                  String methodname) throws java.io.IOException, java.lang.ClassNotFoundException;

  protected void sendException(ObjectOutputStream output, Throwable err) throws java.io.IOException {
    if (logExceptions)
      obvetor.utils.Utils.printStackTrace(err, System.out);
    output.writeByte('E');
    output.writeObject(err);
  }

  public void sendMethodCall(ObjectOutputStream output, String methodName) throws java.io.IOException {
    output.writeByte('C');
    output.writeUTF(methodName);
  }

  protected void sendReturnValue(ObjectOutputStream output) throws java.io.IOException {
    output.writeByte('R');
  }

  public Throwable waitForMethodResponse(ObjectInputStream input, ObjectOutputStream output,
                                         CswBase subCallback, Object regCallback)
      throws java.io.IOException, java.lang.ClassNotFoundException {
    while (true) { // I wait for the request from the server for the calls
      int code = input.readByte();
      if (code == 'R') { // fine
        return null;
      }
      else if (code == 'C') { // I must call a callback method;
        if (subCallback == null || regCallback == null) {
          sendException(output, new NullPointerException("Callback is null"));
          output.flush();
          try { output.close(); } catch (Throwable err) {} // must notify the server
          try { input.close(); } catch (Throwable err) {} // must notify the server
          return new java.io.IOException("Callback is null"); // the connection must be closed
        }
        // I will call now subcallback with the invoke, but it can generate an exception.
        subCallback.methodCall(input, output, regCallback, input.readUTF());
      }
      else if (code == 'E')
        try {
          return (Throwable)input.readObject();
        }
        catch (java.lang.ClassNotFoundException cnfe) {
          return new java.io.IOException("CLASSPATH mismatch: " + cnfe.toString());
        }
    }
  }

  public void close(ObjectInputStream input, ObjectOutputStream output) {
    try {
      input.close();
    }
    catch (Throwable err) {}
    try {
      output.close();
    }
    catch (Throwable err) {}
  }

}
