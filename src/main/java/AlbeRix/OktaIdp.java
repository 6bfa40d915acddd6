package AlbeRix;

/** Okta: signs the user in to the Okta domain (with an optional API token). */
public class OktaIdp implements IdpHandler
{
	private final String user;
	private final String password;
	private final String domain;
	private final String apiToken;

	public OktaIdp(String user, String password, String domain, String apiToken)
	{
		this.user = user;
		this.password = password;
		this.domain = domain;
		this.apiToken = apiToken;
	}

	public String getAssertion(CommandContext context) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
