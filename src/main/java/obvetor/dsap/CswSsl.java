/*
 * Overrides newClient so connections are made through a ClientSsl.
 */
package obvetor.dsap;

public class CswSsl extends Csw
{
	protected Client newClient()
	{
		return new ClientSsl();
	}

}
