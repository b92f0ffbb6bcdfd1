package examples;

/** The remote interface of the CSW/ION example: the server computes, the client calls. */
public interface Calc {
    int add(int a, int b);

    /** Counts from 1 to n, telling the client's CalcListener of each step; returns the sum. */
    long countTo(int n);
}
