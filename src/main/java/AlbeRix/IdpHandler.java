package AlbeRix;

/** An identity provider that signs the user in and returns a SAML assertion. */
public interface IdpHandler
{
	/**
	 * Any failure during sign-in is thrown to the caller.
	 */
	String getAssertion(CommandContext context) throws Exception;
}
