package AlbeRix;

/**
 * Byte handler of one server session: receives the bytes read from the client.
 */
public interface SessionHandler extends ByteOutput {
    /**
     * Receives the options of the server session it belongs to.
     */
    void setOptions(SessionOptions options);
}
