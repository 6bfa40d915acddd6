package AlbeRix;

/** OneLogin: signs the user of the connection in and returns the SAML assertion. */
public class OneLoginIdp implements IdpHandler
{
	private final ConnectionConfig config;

	public OneLoginIdp(ConnectionConfig config)
	{
		this.config = config;
	}

	public String getAssertion(CommandContext context) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
