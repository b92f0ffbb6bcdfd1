/*
 * Contract for objects whose _ds_timecheck Misc registers through its timeout methods.
 */
package obvetor.ejb.client;

public interface Timecheck 
{
        boolean _ds_timecheck();
}
