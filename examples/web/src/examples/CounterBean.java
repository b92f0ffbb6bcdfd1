package examples;

/** Counts the visits of one session (a session-scoped bean of counter.jsp). */
public class CounterBean implements java.io.Serializable {
    int count;

    public int next() {
        return ++count;
    }
}
