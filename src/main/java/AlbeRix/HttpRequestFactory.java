package AlbeRix;

/**
 * Creates the Bulk API 1.0 requests of an operation: each carries the session id in the
 * X-SFDC-Session header, plus the extra header lines ("Name: value") given at construction.
 */
public class HttpRequestFactory
{
	private final CommandContext context;
	private final String extraHeaderText;

	public HttpRequestFactory(CommandContext context)
	{
		this(context, true, null);
	}

	public HttpRequestFactory(CommandContext context, boolean secure, String extraHeaderText)
	{
		this.context = context;
		this.extraHeaderText = extraHeaderText;
	}

	public CommandContext getContext()
	{
		return this.context;
	}

	/** True when extra headers (such as PK chunking) are sent. */
	public boolean hasExtraHeaders()
	{
		return !StringUtil.isEmpty(this.extraHeaderText);
	}

	public HttpRequest createRequest(String url) throws AuthException
	{
		// This uses the context's session id and an XML content type.
		return createRequest(url, SessionUtil.getSessionId(this.context), null);
	}

	/** The proxy is the JDK's default; the argument is accepted for the callers' shape. */
	public HttpRequest createRequest(String url, String sessionId, Object proxy) throws AuthException
	{
		// Requests from this path have no logger.
		SessionContext session = new SessionContext(this.context.getSettings(), null);
		return build(session, url, sessionId, "application/xml; charset=UTF-8");
	}

	public HttpRequest create(String url, Object executor, TraceLogger logger) throws AuthException
	{
		return create(url, "application/xml; charset=UTF-8", executor, logger);
	}

	public HttpRequest create(String url, String contentType, Object executor, TraceLogger logger) throws AuthException
	{
		SessionContext session = new SessionContext(this.context.getSettings(), logger);
		return build(session, url, SessionUtil.getSessionId(this.context), contentType);
	}

	private HttpRequest build(SessionContext session, String url, String sessionId, String contentType)
	{
		session.setUrl(url);
		if (contentType != null)
			session.setContentType(contentType);
		session.setHeader("X-SFDC-Session", sessionId);
		session.setMaskSecrets(true);
		session.getMaskedHeaders().add("X-SFDC-Session");
		if (this.extraHeaderText != null)
		{
			// Lines may end in LF or CRLF; each is split at its first colon so values can contain
			// colons, for example "Sforce-Enable-PKChunking: chunkSize=1000".
			String[] lines = this.extraHeaderText.split("\r?\n");
			for (int i = 0; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				// A line with no colon, or one that starts with a colon, is skipped.
				if (colon > 0)
					session.setHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		return new HttpRequest(session);
	}
}
