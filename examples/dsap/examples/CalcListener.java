package examples;

/** The call-back interface of the CSW/ION example: the server calls it on the client. */
public interface CalcListener {
    void step(int i);
}
