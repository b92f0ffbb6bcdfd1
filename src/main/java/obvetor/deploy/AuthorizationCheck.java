package obvetor.deploy;

import java.util.Hashtable;

/**
 * Interface to create custom validate class.
 * The instantiate class must implements four methods:
 *  * initialize - initialize the module
 *  * authorize - validate if the user can access the requested service
 *  * isUserInRole - return true if the username is in the specified role
 *  * isUserInAnyRole - return true if the username is in one of the specified roles
 */
public interface AuthorizationCheck extends AuthCheck {

/**
 * Initialize the module. The initParam are
 * taken from property "authParam.x = value"
 */
    public void initialize(Hashtable initParams);
/**
 * Validate if the user can access
 * @param beanName The bean that the user requests to access.
 * @param user user to validate
 * @param pwd password.
 * @param request the request of the access; can be null.
 * @return true if the user can access.
 */
    public boolean authorize(String beanName, String user, String pwd, javax.servlet.ServletRequest request);

    /**
 * Return true if the username has the specified role
 * @param beanName The bean that the user requests to access.
 * @param user user to validate
 * @param roleName role to validate
 * @return true if the user has the role.
 */
    public boolean isUserInRole(String beanName, String user, String roleName);

    /**
 * Return true if the username has at least one of the specified roles
 * @param beanName The bean that the user requests to access.
 * @param user user to validate
 * @param roleNames roles to validate
 * @return true if the user has at least one of the roles.
 */
    public boolean isUserInAnyRole(String beanName, String user, String[] roleNames);

}
