package AlbeRix;

/**
 * Sends one request without a body and discards the answer. The method is DELETE unless set
 * otherwise (the caller deletes a Bulk 2.0 job).
 */
public class HttpTransport
{
	private final SessionContext session;
	private HttpRequest request;
	private String method = "DELETE";

	public HttpTransport(SessionContext session)
	{
		this.session = session;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void open() throws AuthException
	{
		this.request = new HttpRequest(this.session);
		this.request.execute(this.method);
	}

	public int getStatusCode()
	{
		return (this.request == null) ? 0 : this.request.getStatusCode();
	}

	public void close()
	{
		if (this.request != null)
			this.request.close();
	}
}
