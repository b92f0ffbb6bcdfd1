package obvetor.cluster;

/**
 * Describes the data stored in a session
 */
public class SessionData {
    SessionBytes data;
    long timeout;
    int generation;
}
