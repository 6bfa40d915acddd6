package AlbeRix;

import java.net.URI;

/** OAuth URL and grant type helpers. */
public class OAuthHelper
{
	/** scheme://host of the login url, or the Salesforce login (test for a sandbox) server. */
	public static String loginServer(String loginUrl, boolean sandbox)
	{
		if (!StringUtil.isEmpty(loginUrl))
		{
			// A login url with a path is cut down to its scheme and authority.
			String base = toServerUrl(loginUrl);
			if (!StringUtil.isEmpty(base))
				return base;
		}
		// Reached when no login url is given, or when it yields nothing.
		return sandbox ? "https://test.salesforce.com" : "https://login.salesforce.com";
	}

	/** scheme://host[:port] of a url; the url itself when it cannot be parsed. */
	public static String toServerUrl(String url)
	{
		try
		{
			URI uri = new URI(url.trim());
			// A url without a scheme, such as "host/path", has no authority and comes back
			// unchanged.
			if (uri.getScheme() == null || uri.getRawAuthority() == null)
				return url;
			return uri.getScheme() + "://" + uri.getRawAuthority();
		}
		catch (Exception e)
		{
			// A null url also ends up here and comes back as null.
			return url;
		}
	}

	/** Sets GrantType from the OAuthGrantType property (CODE, PASSWORD, CLIENT, REFRESH or the grant name). */
	public static void applyGrantType(ConnectionConfig config, CommandContext context, DataRow row)
	{
		String grant = config.getProperty("oauthgranttype");
		if (StringUtil.isEmpty(grant))
			return;
		// Shortcuts match ignoring case and surrounding spaces, so " Client " gives
		// "client_credentials"; any other value passes through trimmed with its case kept.
		String g = grant.trim().toLowerCase();
		String value = grant.trim();
		if (g.equals("code"))
			value = "authorization_code";
		else if (g.equals("password"))
			value = "password";
		else if (g.equals("client"))
			value = "client_credentials";
		else if (g.equals("refresh"))
			value = "refresh_token";
		row.set("GrantType", value);
	}
}
