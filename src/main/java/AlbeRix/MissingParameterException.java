package AlbeRix;

/** One or more required parameters were not given. */
public class MissingParameterException extends AuthException
{
	public MissingParameterException(String code, String[] names)
	{
		// For example, names {"user", "pwd"} give "Missing required parameter(s): user, pwd".
		super(code, "Missing required parameter(s): " + String.join(", ", names));
	}
}
