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
		Object conn = context.getAttribute("connection");
		if (!(conn instanceof ConnectionConfig))
			throw new AuthException("LoginException", "Login failed: the operation has no connection.");
		this.config = (ConnectionConfig) conn;
	}

	/**
	 * Logs in at the endpoint with the assertion and stores the session (server url, session id,
	 * sandbox flag, expiry time) in the connection.
	 */
	protected void completeLogin(CommandContext context, String endpoint, String assertion, String organizationId,
			String sandbox, String expiry) throws AuthException
	{
		throw new UnsupportedOperationException();
	}
}
