package obvetor.dsap;

public interface CswServer
{
	/**
	 * Called when a client connects.
	 */
	public void onConnect();
	
	/**
	 * Passes the callback object for this connection.
	 */
	public void setCallback( Object callback );

	/**
	 * Called when the client disconnects.
	 */
	public void onClose();
}
