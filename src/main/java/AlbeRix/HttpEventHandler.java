/*
 * Callbacks of an HTTP transfer. HttpTransfer calls onStatus, onStartTransfer, onTransfer,
 * onEndTransfer and onError; implementers may leave the other methods empty.
 */
package AlbeRix;

/** Events of an HTTP transfer (direction 1 = incoming data). */
public interface HttpEventHandler
{
	void onConnected(int statusCode, String description);

	void onConnectionStatus(String connectionEvent, int statusCode, String description);

	void onDisconnected(int statusCode, String description);

	void onLog(int logLevel, String message, String logType);

	void onRedirect(String location, boolean[] accept);

	void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

	void onSslServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);

	void onSslStatus(String message);

	void onStartTransfer(int direction);

	void onStatus(String httpVersion, int statusCode, String description);

	void onHeader(String field, String value);

	void onError(int errorCode, String description);

	/**
	 * As HttpTransfer calls it, bytesTransferred is the running total including this chunk, and
	 * percentDone is always 0.
	 */
	void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data);

	void onEndTransfer(int direction);
}
