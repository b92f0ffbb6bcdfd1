package obvetor.ejbtools;

import java.io.File;

/**
 *
 * Produces the bean implementation for a session object.
 *
 */

public class SessionBeanGenerator extends BeanGenerator
{
    //--------------------------------------

	public SessionBeanGenerator( Class classObj, File srcDir, EjbGenerator home, boolean checkCompiles, boolean lint )
	{
		// Adds nothing; all generation uses BeanGenerator with these arguments as given.
		super( classObj, srcDir, home, checkCompiles, lint );
	}

}
