package AlbeRix;

/** Session inputs of an operation, as SessionLoader builds them. */
public class SalesforceInputs
{
	/**
	 * Both methods only hand on to SessionLoader; an AuthException reaches the caller unchanged.
	 */
	public static String getApiVersion(CommandContext context) throws AuthException
	{
		return SessionLoader.apiVersionFor(context);
	}

	public static void applyTo(CommandContext context, DataRow row) throws AuthException
	{
		SessionLoader.configure(context, row);
	}
}
