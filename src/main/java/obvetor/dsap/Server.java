/*
 * Contract for services that check credentials, then handle a keyed connection over servlet
 * streams.
 */
package obvetor.dsap;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

public interface Server
{
	public boolean authCheck(String password, String username);
	public void onConnect(String serviceKey, ServletInputStream in, ServletOutputStream out) throws IOException;
}
