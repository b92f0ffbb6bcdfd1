package obvetor.dsap;

// Implement this interface to perform things on the client side
// during a connection
public interface IonServer
{
	/*
	 * The callback
	 */
	public void setCallback(Object obj);
       
	/*
	 * Do something when a connection has been established
	 */
	public void onConnect();

	/*
	 * Called when the connection is about to close so that you can do
	 * some clean up.
	 */
	public void onClose();
}
