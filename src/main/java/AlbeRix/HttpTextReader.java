package AlbeRix;

/** Reads the response text of a GET. */
public class HttpTextReader
{
	public String read(HttpRequest request) throws AuthException
	{
		// A status of 400 or more throws RequestException instead of returning text.
		return request.execute("GET");
	}
}
