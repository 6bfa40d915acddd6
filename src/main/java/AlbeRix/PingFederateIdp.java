package AlbeRix;

/** PingFederate: signs the user in; the assertion is addressed to replyTo. */
public class PingFederateIdp implements IdpHandler
{
	private final ConnectionConfig config;
	private final String replyTo;

	public PingFederateIdp(ConnectionConfig config, String replyTo)
	{
		this.config = config;
		this.replyTo = replyTo;
	}

	public String getAssertion(CommandContext context) throws Exception
	{
		return AdfsIdp.issue(context, this.replyTo);
	}
}
