package obvetor.blazixui;

/** Interface which should be implemented by all classes to be used for
 * updating status.
 */
public interface UpdateStatus {

    /**
     * Appends one line of progress text.
     */
    public void addMessage(String s);

    /**
     * false reports a failure.
     */
    public void setStatus(boolean flag);
}
