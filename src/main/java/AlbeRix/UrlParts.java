/*
 * Parses a URL once into a java.net.URI, which throws URISyntaxException on malformed text, then
 * reads its host and decoded path.
 */
package AlbeRix;

import java.net.URI;
import java.net.URISyntaxException;

/** Host and path of a URL. */
public class UrlParts
{
	private final URI uri;

	public UrlParts(String url) throws URISyntaxException
	{
		this.uri = new URI(url);
	}

	public String getHost()
	{
		return this.uri.getHost();
	}

	public String getPath()
	{
		return this.uri.getPath();
	}
}
