/*
 * Holds the settings of one HTTP request: url, content and accept types, authorization and scheme,
 * a logger, mode flags, the header names and values to mask, and extra headers. One constructor
 * starts from a settings row and the other from a client name, each with a logger; the rest is
 * filled by setters. The mask lists and the header map are returned as they are, so callers change
 * them in place.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of one HTTP request: url, content type, authorization, extra headers, logger and
 * the values to mask in logs.
 */
public class SessionContext
{
	private DataRow settings;
	private String clientName;
	private TraceLogger logger;
	private String url;
	private String contentType;
	private String accept;
	private String authorization;
	private String authScheme;
	private boolean rawMode;
	private boolean failoverDisabled;
	private boolean maskSecrets;
	private final List<String> maskedHeaders = new ArrayList<String>();
	private final List<String> maskedValues = new ArrayList<String>();
	/**
	 * A LinkedHashMap keeps headers in the order first set. Setting an existing name again
	 * replaces its value without moving it.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public SessionContext(DataRow settings, TraceLogger logger)
	{
		this.settings = settings;
		this.logger = logger;
	}

	public SessionContext(String clientName, TraceLogger logger)
	{
		this.clientName = clientName;
		this.logger = logger;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setEndpoint(String url)
	{
		// Same as setUrl; both write the same field.
		setUrl(url);
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getContentType()
	{
		return this.contentType;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getAccept()
	{
		return this.accept;
	}

	public void setAuthorization(String authorization)
	{
		this.authorization = authorization;
	}

	public String getAuthorization()
	{
		return this.authorization;
	}

	public void setAuthScheme(String authScheme)
	{
		this.authScheme = authScheme;
	}

	public void setLogger(TraceLogger logger)
	{
		this.logger = logger;
	}

	public TraceLogger getLogger()
	{
		return this.logger;
	}

	public void setRawMode(boolean rawMode)
	{
		this.rawMode = rawMode;
	}

	public void setFailoverDisabled(boolean failoverDisabled)
	{
		this.failoverDisabled = failoverDisabled;
	}

	public void setMaskSecrets(boolean maskSecrets)
	{
		this.maskSecrets = maskSecrets;
	}

	public List<String> getMaskedHeaders()
	{
		return this.maskedHeaders;
	}

	public List<String> getMaskedValues()
	{
		return this.maskedValues;
	}

	/** Extra request headers, sent in insertion order. */
	public void setHeader(String name, String value)
	{
		// A null value removes the header, so setHeader(name, null) unsets it rather than storing
		// null.
		if (value == null)
			this.headers.remove(name);
		else
			this.headers.put(name, value);
	}

	public Map<String, String> getHeaders()
	{
		return this.headers;
	}
}
