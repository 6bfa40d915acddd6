package AlbeRix;

/**
 * Sends one DELETE request without a body and discards the answer (the caller deletes a Bulk 2.0
 * job).
 */
public class HttpTransport
{
	private final SessionContext session;
	private HttpRequest request;

	public HttpTransport(SessionContext session)
	{
		this.session = session;
	}

	public void open() throws AuthException
	{
		this.request = new HttpRequest(this.session);
		// A status of 400 or more throws RequestException; otherwise the response body is read and
		// discarded.
		this.request.execute("DELETE");
	}

	public void close()
	{
		if (this.request != null)
			this.request.close();
	}
}
