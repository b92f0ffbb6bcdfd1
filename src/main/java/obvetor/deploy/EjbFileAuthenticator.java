package obvetor.deploy;

/**
 * It is a derived class from FileAuthenticator, where a null
 * username never has a role.
 */



public class EjbFileAuthenticator extends FileAuthenticator {

/**
 * Return true if the username has the specified role.
 * A null username has no role.
 * 
 * @param beanName requested bean. 
 * @param username user to validate
 * @param roleName role to validate
 * @return true if the user has the role.
 */ 
public boolean isUserInRole(String beanName, String username, String roleName) {
	if(username==null)
		return false;
	return super.isUserInRole(beanName,username,roleName);
}

/**
 * Return true if the username has at least one of the specified roles.
 * A null username has no role.
 * 
 * @param beanName requested bean. 
 * @param username user to validate
 * @param roleNames roles to validate
 * @return true if the user has at least one of the roles.
 */ 
public boolean isUserInAnyRole(String beanName, String username, String[] roleNames) {
	if(username==null)
		return false;
	return super.isUserInAnyRole(beanName,username,roleNames);
}

}
