/*
 * The event sink type ForwardingControl keeps in its events field. Each fire method has the same
 * parameters as the matching on method of ForwardingEventHandler, so an implementation can forward
 * every call one to one.
 */
package AlbeRix;

/**
 * Events a ForwardingControl raises; ForwardingListener implements them.
 */
public interface ForwardingEvents {
    void fireConnectionRequest(String sourceHost, String sourcePort, int destinationPort, String destinationHost);

    void fireConnected(String sourceHost, String sourcePort, String destinationHost);

    void fireStarted();

    /**
     * Like onReverseConnectionRequest, this takes the destination host and port before the source.
     */
    void fireReverseConnectionRequest(String destinationHost, String destinationPort, int sourcePort, String sourceHost);

    void fireError(int errorCode, String errorDescription);

    void fireDisconnected(String destinationHost, String reason);

    void fireTunnelOpened(String sourceHost, String sourcePort, String destinationHost, String destinationPort);

    void fireTunnelClosed(String reason, String sourceHost, String sourcePort);

    void fireLogin(String accountName, String sourceHost, String sourcePort);

    void fireDestinationClosed(String destinationHost);

    void fireConnectionFailed(String destinationHost, String reason, String sourceHost, String sourcePort);

    /**
     * Takes both error fields and HTTP status fields, in the same order as onHttpResponse.
     */
    void fireHttpResponse(int errorCode, String errorDescription, int statusCode, String statusMessage, String headersText, String bodyText, String bodyFile, int truncated);
}
