/*
 * Wraps one java.net.http call built from a SessionContext. openStream sends it and keeps the
 * status, headers and body stream in fields. execute then reads that stream into responseBody,
 * closes it and checks the status. The getters therefore describe only the most recent call. The
 * optional ResponseHandler sees only bodies of successful calls, and transport or URL failures
 * become RequestExceptions with code "HTTP".
 */
package AlbeRix;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;

/**
 * One HTTP call described by a SessionContext. execute and send do the call and return the
 * response body; an HTTP status of 400 or more throws a RequestException whose code is the status.
 */
public class HttpRequest
{
	private final SessionContext session;
	private String body;
	/**
	 * A binary body takes precedence over the text body when both are set.
	 */
	private byte[] bytes;
	private String responseBody;
	private int statusCode;
	private ResponseHandler handler;
	private InputStream stream;
	private java.net.http.HttpHeaders headers;

	public HttpRequest(SessionContext session)
	{
		this.session = session;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	/** A binary body (a ZIP batch). */
	public void setBody(byte[] body)
	{
		this.bytes = body;
	}

	/** Body of the last response (also of a failed one). */
	public String getBody()
	{
		return this.responseBody;
	}

	/** A header of the last response, or null. */
	public String getHeader(String name)
	{
		return (this.headers == null) ? null : this.headers.firstValue(name).orElse(null);
	}

	public int getStatusCode()
	{
		return this.statusCode;
	}

	public void setHandler(ResponseHandler handler)
	{
		this.handler = handler;
	}

	public String send(String method) throws AuthException
	{
		return execute(method);
	}

	public String execute(String method) throws AuthException
	{
		InputStream in = openStream(method);
		try
		{
			// The whole body is decoded as UTF-8 before the status is checked, so the error
			// message below can include it and getBody still returns it after a failure.
			this.responseBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new RequestException("HTTP", "Error reading the response of " + this.session.getUrl() + ": " + e.getMessage(), e);
		}
		finally
		{
			// The stream is closed in finally, so a read failure does not leave the connection
			// open.
			close();
		}
		if (this.statusCode >= 400)
			throw new RequestException(String.valueOf(this.statusCode),
				"HTTP " + this.statusCode + " from " + this.session.getUrl() + ": " + this.responseBody);
		// Reached only for statuses below 400.
		if (this.handler != null)
			this.handler.handleResponse(this.responseBody);
		return this.responseBody;
	}

	/**
	 * Sends the request and returns the response body as a stream; the status is known after the
	 * call. The caller closes the stream (close()).
	 */
	public InputStream openStream(String method) throws AuthException
	{
		String url = this.session.getUrl();
		if (url == null)
			throw new RequestException("HTTP", "No URL is set for the request.");
		java.net.http.HttpRequest.Builder builder;
		try
		{
			builder = java.net.http.HttpRequest.newBuilder(URI.create(url));
		}
		catch (IllegalArgumentException e)
		{
			throw new RequestException("HTTP", "Invalid URL " + url + ": " + e.getMessage(), e);
		}
		// Every request gets a ten-minute timeout, whatever the session settings.
		builder.timeout(Duration.ofMinutes(10));
		if (this.session.getContentType() != null)
			builder.header("Content-Type", this.session.getContentType());
		if (this.session.getAccept() != null)
			builder.header("Accept", this.session.getAccept());
		if (this.session.getAuthorization() != null)
			builder.header("Authorization", this.session.getAuthorization());
		// Builder.header adds values rather than replacing them, so a session header repeating
		// Content-Type, Accept or Authorization sends both values.
		Iterator<Map.Entry<String, String>> it = this.session.getHeaders().entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, String> h = it.next();
			builder.header(h.getKey(), h.getValue());
		}
		// The body is chosen in this order: bytes first, else the text body as UTF-8, else no
		// body.
		java.net.http.HttpRequest.BodyPublisher pub = (this.bytes != null) ? java.net.http.HttpRequest.BodyPublishers.ofByteArray(this.bytes) : (this.body == null)
			? java.net.http.HttpRequest.BodyPublishers.noBody()
			: java.net.http.HttpRequest.BodyPublishers.ofString(this.body, StandardCharsets.UTF_8);
		// A null method means GET, and any other method is upper-cased, so "post" is sent as POST.
		String verb = (method == null) ? "GET" : method.toUpperCase();
		builder.method(verb, pub);
		TraceLogger logger = this.session.getLogger();
		if (logger != null)
			logger.log(3, LogCategory.CONNECTOR, verb + " " + url);
		try
		{
			// A new client is built per call and follows redirects with the NORMAL policy, which
			// does not go from HTTPS to HTTP.
			HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
			HttpResponse<InputStream> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
			this.statusCode = response.statusCode();
			this.headers = response.headers();
			this.stream = response.body();
			return this.stream;
		}
		catch (IOException e)
		{
			throw new RequestException("HTTP", "Error sending the request to " + url + ": " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored before the exception is thrown, so callers further up
			// can still see the interruption.
			Thread.currentThread().interrupt();
			throw new RequestException("HTTP", "Interrupted while sending the request to " + url, e);
		}
	}

	public void close()
	{
		if (this.stream != null)
		{
			try
			{
				this.stream.close();
			}
			catch (IOException e)
			{
				// nothing left to read
			}
			// Clearing the field makes close safe to call again, as execute and callers both may
			// do.
			this.stream = null;
		}
	}
}
