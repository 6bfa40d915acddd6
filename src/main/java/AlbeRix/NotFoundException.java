package AlbeRix;

/** The requested resource does not exist (HTTP 404). */
public class NotFoundException extends AuthException
{
	public NotFoundException(String message)
	{
		// The code is always "404"; only the message varies.
		super("404", message);
	}
}
