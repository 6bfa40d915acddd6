/*
 * fetch runs an HttpTransfer with this object as its handler, appends each incoming chunk to a
 * byte buffer and returns the buffer. The first error the transfer reports becomes a
 * RequestException instead; every other event is ignored.
 */
package AlbeRix;

import java.io.ByteArrayOutputStream;

/** Collects the bytes of an HttpTransfer. */
public class HttpDownloader implements HttpEventHandler
{
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int errorCode;
	private String errorText;

	public byte[] fetch(HttpTransfer transfer, String method) throws AuthException
	{
		// Both are reset at the start of each fetch, so a reused downloader neither returns an
		// earlier call's bytes nor rethrows an earlier error.
		this.data.reset();
		this.errorText = null;
		transfer.setMethod(method);
		transfer.setHandler(this);
		transfer.execute();
		// When an error was reported, the bytes received so far are not returned; they stay
		// buffered until the next fetch resets them.
		if (this.errorText != null)
			throw new RequestException(StringUtil.toErrorCode(this.errorCode), this.errorText);
		return this.data.toByteArray();
	}

	public void onConnected(int statusCode, String description)
	{
	}

	public void onConnectionStatus(String connectionEvent, int statusCode, String description)
	{
	}

	public void onDisconnected(int statusCode, String description)
	{
	}

	public void onLog(int logLevel, String message, String logType)
	{
	}

	public void onRedirect(String location, boolean[] accept)
	{
	}

	public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure)
	{
	}

	public void onSslServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept)
	{
	}

	public void onSslStatus(String message)
	{
	}

	public void onStartTransfer(int direction)
	{
	}

	public void onStatus(String httpVersion, int statusCode, String description)
	{
	}

	public void onHeader(String field, String value)
	{
	}

	public void onError(int errorCode, String description)
	{
		// Only the first error is kept, so a later read failure cannot overwrite an HTTP status
		// error reported earlier.
		if (this.errorText == null)
		{
			this.errorCode = errorCode;
			this.errorText = description;
		}
	}

	public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] chunk)
	{
		// Only direction 1 (incoming) is collected; chunks for any other direction are dropped.
		if (direction == 1)
			this.data.write(chunk, 0, chunk.length);
	}

	public void onEndTransfer(int direction)
	{
	}
}
