package AlbeRix;

/** An HTTP request failed; the code is the HTTP status when there was one. */
public class RequestException extends AuthException
{
	/**
	 * code carries the HTTP status as text when one was received.
	 */
	public RequestException(String code, String message)
	{
		super(code, message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public RequestException(String code, String message, Throwable cause)
	{
		super(code, message, cause);
	}
}
