/*
 * Serves the dynamic authorization hook with the password and user name of the request bound to
 * the calling thread through CommData, returning null when there is none.
 */
package obvetor.server.conn;

import obvetor.deploy.DynamicAuthorization;
import obvetor.server.common.CommData;
import obvetor.server.servlets.Request;

public class WebAuth implements DynamicAuthorization
{
  public String getPwd ()
  {
    Request r = CommData.getCurrentRequest ();
    if (r == null)
      return (null);
    return (r.getAuthPwd ());
  }

  public String getUsername ()
  {
    Request r = CommData.getCurrentRequest ();
    if (r == null)
      return (null);
    String u = r.getRemoteUser();

    return (u);
  }

}
