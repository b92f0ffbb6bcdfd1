package obvetor.dsap;

/** The interface that CswTunnelTest registers and calls. */
public interface Summer {
    long sumTo(int n);
}
