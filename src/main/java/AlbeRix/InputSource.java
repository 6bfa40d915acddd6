package AlbeRix;

/**
 * Receives the leaf values of a parsed response, each under its path ("/json/id",
 * "/json/[1]/message").
 */
public interface InputSource
{
	void setValue(String path, String value) throws AuthException;
}
