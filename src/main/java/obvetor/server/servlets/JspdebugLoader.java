package obvetor.server.servlets;

public
class JspdebugLoader extends ClassLoader {
    
    Context ctx;

    public JspdebugLoader(Context ctx) {
	this.ctx = ctx;
    }

    /**
     * Called when a class must be found. Loads the class data from the
     * context and defines the class.
     *
     * @param name Name of the class to find.
     * @return java.lang.Class Class that was found.
     * @throws ClassNotFoundException if the context has no data for the class.
     */
    protected Class findClass( String name ) throws ClassNotFoundException {
	System.out.println("FindClass: " + name);
	    byte[] data = ctx.loadClassData(name);
	    if (data==null) throw new ClassNotFoundException(name);
	    return defineClass(name, data, 0, data.length);
    }

 
    /**
     * Loads a class by calling the inherited defineClass method.
     *
     * @param classData Class data to load.
     * @param resolve Whether to resolve the class.
     * @return java.lang.Class Class loaded.
     */
    public Class loadClass(byte [] classData, boolean resolve) {
	System.out.println("LoadClass");
	Class cls = defineClass(null, classData, 0, classData.length);
	if (resolve ) resolveClass(cls);
	return cls;
    }

    /**
     * Loads a class without resolving it.
     *
     * @param name Name of the class to load.
     * @return java.lang.Class Class loaded.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
	System.out.println("LoadClass: " + name);
	return loadClass(name, false);
    }

    /**
     * Loads a class and resolves it.
     *
     * @param name Name of the class to load.
     * @return java.lang.Class Class loaded.
     */
    public Class loadAndResolve(String name) throws ClassNotFoundException {
	return loadClass(name, true);
    }
}
