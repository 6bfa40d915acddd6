package AlbeRix;

/**
 * Base of the logins that reach Salesforce through a token from elsewhere (SSO). login picks up
 * the connection; completeLogin opens the Salesforce session with the SAML assertion.
 */
public abstract class AbstractLogin
{
	protected ConnectionConfig config;

	public void login(CommandContext context) throws AuthException
	{
		// The connection must be set as the "connection" attribute first; null or any other type
		// fails.
		Object conn = context.getAttribute("connection");
		if (!(conn instanceof ConnectionConfig))
			throw new AuthException("LoginException", "Login failed: the operation has no connection.");
		this.config = (ConnectionConfig) conn;
	}

	/**
	 * Stores the session the assertion opened at the endpoint (the instance) in the connection:
	 * session id, the instance's SOAP server url, sandbox flag and expiry time.
	 */
	protected void completeLogin(CommandContext context, String endpoint, String assertion, String organizationId,
			String sandbox, String expiry) throws AuthException
	{
		// login must run before this, since config stays null until then. The assertion itself is
		// kept as the session id.
		this.config.setProperty("_sessionid", assertion);
		this.config.setProperty("_serverurl", SamlBuilder.soapUrl(context, endpoint, organizationId));
		this.config.setProperty("_sandbox", sandbox);
		this.config.setProperty("_sessionexpiry", expiry);
	}
}
