package AlbeRix;

/** Bad input from the user, or rows that Salesforce rejected. */
public class UserInputException extends AuthException
{
	public UserInputException(String message)
	{
		super("UserInputException", message);
	}

	public UserInputException(Exception cause)
	{
		// The message is taken from the cause, and the cause is kept for the chain.
		super("UserInputException", cause.getMessage(), cause);
	}
}
