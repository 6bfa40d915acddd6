/*
 * Callbacks of a sender component. GisbSenderComponent.send raises onConnected, onHeader,
 * onDisconnected and onError, in that order; the other four methods are not called there.
 */
package AlbeRix;

/**
 * Events a GisbSenderComponent raises; GisbReceiptSender implements them.
 */
public interface GisbSenderEvents {
    void onError(int errorCode, String errorMessage);

    void onConnected(int statusCode, String description);

    void onDisconnected(int statusCode, String description);

    void onHeader(String name, String value);

    void onLog(String logType, byte[] logData);

    void onSslServerAuthentication(byte[] certEncoded, String requestUrl, String headerName, String headerValue, boolean[] accept);

    void onSslStatus(String message);

    void onTransfer(int messageNumber, long messageLength, int parameterChain, byte[] label);
}
