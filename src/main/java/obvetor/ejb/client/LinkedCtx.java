/*
 * Contract for objects holding a link, answering a time check, and notified on removal.
 */
package obvetor.ejb.client;

public interface LinkedCtx 
{
        void _ds_setLink(Object link);
        Object _ds_getLink();
        boolean _ds_timecheck();
        void _ds_onRemove();
}
