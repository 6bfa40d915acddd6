package AlbeRix;

/** ADFS: signs the user in for the relying party. */
public class AdfsIdp implements IdpHandler
{
	private final ConnectionConfig config;
	private final String relyingParty;

	public AdfsIdp(ConnectionConfig config, String relyingParty)
	{
		this.config = config;
		this.relyingParty = relyingParty;
	}

	public String getAssertion(CommandContext context) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
