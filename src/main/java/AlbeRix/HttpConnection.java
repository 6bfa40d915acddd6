package AlbeRix;

/** A REST connection over the settings of a SessionContext. */
public class HttpConnection
{
	private final HttpRequest request;

	public HttpConnection(SessionContext session)
	{
		this.request = new HttpRequest(session);
	}

	/** Sends a GET and returns the response body. */
	public String get() throws AuthException
	{
		// A status of 400 or more throws RequestException; the response stream is already closed
		// when this returns.
		return this.request.execute("GET");
	}

	public void close()
	{
		this.request.close();
	}
}
