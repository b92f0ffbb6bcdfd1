package obvetor.jndi;

//---------------------------------------------------------------
// This interface must be implemented by users of delayed lookups.
//---------------------------------------------------------------

public interface DelayedLookup
{
   /**
    * Implementations return the object for lookupString; callers must cast the plain Object
    * result.
    */
   public Object lookup(String lookupString);
}
