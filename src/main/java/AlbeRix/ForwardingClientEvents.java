/*
 * Callbacks a ForwardingComponent calls: its send reports onError with code 302 on failure and
 * onData with "sent" on success, both skipped while initializing.
 */
package AlbeRix;

/**
 * Events a ForwardingComponent raises; EventForwardingClient implements them.
 */
public interface ForwardingClientEvents {
    void onRequest(String localHost, String localPort, boolean[] proxyAutoDetect);

    void onError(int errorCode, String description);

    void onData(String status, byte[] data);

    void onRecord(String host, String information, String recordInfo, String localHost);

    void onMessage(String channel, String errors, String message, byte[] data);

    /**
     * accept is an array, so a handler can set its elements and the caller sees the change;
     * proxyAutoDetect works the same way.
     */
    void onSslServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);

    void onSslStatus(String message);
}
