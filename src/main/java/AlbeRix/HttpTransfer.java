/*
 * execute sends the request through a fresh HttpRequest and reports the result to the handler. It
 * calls onStatus first, then either onError with the body text, or onStartTransfer, onTransfer per
 * chunk and onEndTransfer. close releases the request's stream.
 */
package AlbeRix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A streamed download: the response body goes to the handler's onTransfer in chunks (with the
 * running total), then onEndTransfer. An HTTP status of 400 or more is reported by onError.
 */
public class HttpTransfer
{
	private final SessionContext session;
	private HttpEventHandler handler;
	private HttpRequest request;
	private String method = "GET";

	public HttpTransfer(SessionContext session)
	{
		this.session = session;
	}

	public void setHandler(HttpEventHandler handler)
	{
		this.handler = handler;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void execute() throws AuthException
	{
		this.request = new HttpRequest(this.session);
		InputStream in = this.request.openStream(this.method);
		int status = this.request.getStatusCode();
		// Without a handler the body is not read, and its stream stays open until close is called.
		if (this.handler == null)
			return;
		this.handler.onStatus("HTTP/1.1", status, "");
		// On an error status, the whole body becomes the error text, and onStartTransfer and
		// onEndTransfer are not called.
		if (status >= 400)
		{
			String text;
			try
			{
				text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				text = e.getMessage();
			}
			this.handler.onError(status, "HTTP " + status + ": " + text);
			return;
		}
		this.handler.onStartTransfer(1);
		byte[] buf = new byte[8192];
		long total = 0;
		try
		{
			int n;
			// The loop stops at end of stream. If each read fills the buffer, 20000 bytes give
			// totals of 8192, 16384 and 20000.
			while ((n = in.read(buf)) > 0)
			{
				total += n;
				// The chunk is copied because buf is reused by the next read, so the handler may
				// keep it.
				this.handler.onTransfer(1, total, 0, Arrays.copyOf(buf, n));
			}
		}
		catch (IOException e)
		{
			// A read failure is reported with code 1, and onEndTransfer still follows.
			this.handler.onError(1, "Error reading the response: " + e.getMessage());
		}
		this.handler.onEndTransfer(1);
	}

	public void close()
	{
		if (this.request != null)
			this.request.close();
	}
}
