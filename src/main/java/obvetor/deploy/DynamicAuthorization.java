package obvetor.deploy;

/**
 * Interface to obtain the current existing authorization.
 */

public interface DynamicAuthorization {
	/**
	 * Obtain the username
	 * 
	 * @return the username, or null
	 */
	public String getUsername();
	
	/**
	 * Obtain the password
	 * 
  	 *	@return the password, or null
	 */
	public String getPwd();
}
