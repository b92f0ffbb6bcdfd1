package obvetor.dsap;

/** The call-back interface that CswTunnelTest registers. */
public interface SummerListener {
    void step(int i);
}
