/*
 * Callbacks for observing port forwarding: connection requests in both directions, tunnels opening
 * and closing, logins, disconnects, failures and HTTP responses. Each method matches a fire method
 * of ForwardingEvents with the same parameter list.
 */
package AlbeRix;

/**
 * Listener handed to ForwardingListener.
 */
public interface ForwardingEventHandler {
    void onConnectionRequest(String sourceHost, String sourcePort, int destinationPort, String destinationHost);

    void onConnected(String sourceHost, String sourcePort, String destinationHost);

    void onStarted();

    /**
     * Destination host and port come before the source here, the reverse of the order in
     * onConnectionRequest.
     */
    void onReverseConnectionRequest(String destinationHost, String destinationPort, int sourcePort, String sourceHost);

    void onError(int errorCode, String errorDescription);

    void onDisconnected(String destinationHost, String reason);

    void onTunnelOpened(String sourceHost, String sourcePort, String destinationHost, String destinationPort);

    void onTunnelClosed(String reason, String sourceHost, String sourcePort);

    void onLogin(String accountName, String sourceHost, String sourcePort);

    void onDestinationClosed(String destinationHost);

    void onConnectionFailed(String destinationHost, String reason, String sourceHost, String sourcePort);

    /**
     * Carries both an error code and description and an HTTP status code and message, together
     * with the headers, the body as text or file, and truncated.
     */
    void onHttpResponse(int errorCode, String errorDescription, int statusCode, String statusMessage, String headersText, String bodyText, String bodyFile, int truncated);
}
