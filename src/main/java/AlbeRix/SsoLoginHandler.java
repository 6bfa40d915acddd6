/*
 * Performs SSO login. After the base login it checks the credentials and endpoints, then picks an
 * identity-provider handler from the resolved IdP type. It gets a SAML assertion from that
 * handler, exchanges the assertion at the token endpoint, and completes login either with no
 * expiry or with one computed from the session timeout. Any failure during the exchange and
 * completion phase is rethrown as a LoginException that carries the original message.
 */
package AlbeRix;

import java.util.Date;

public class SsoLoginHandler extends AbstractLogin
{

	@Override
	public void login(CommandContext connectorContext) 
		throws AuthException 
	{
		super.login(connectorContext);

		IdpType idpType = IdpResolver.resolve(this.config);
		String loginURL = connectorContext.getString("SSOLoginUrl");
		String exchangeURL = connectorContext.getString("SSOExchangeUrl");
		String user = connectorContext.getString("user");
		String pw = connectorContext.getString("password");

		// Validate input
		if (StringUtil.isEmpty(user) || StringUtil.isEmpty(pw))
		{			
			throw ErrorFactory.create("LoginException", ErrorFactory.localize("Login failed: You must provide a user and password to login."), new Object[0]);
		}
		
		if(StringUtil.isEmpty(exchangeURL))
		{
			throw ErrorFactory.create("LoginException", ErrorFactory.localize("Login failed: You must provide the OAuth Token Endpoint for SSO authentication."), new Object[0]);
		}
		
		// The login URL may be empty only for the ONE_LOGIN type; every other type requires it.
		if (StringUtil.isEmpty(loginURL) && idpType != IdpType.ONE_LOGIN)
		{			
			throw ErrorFactory.create("LoginException", "Login failed: You must provide a SSOLoginURL to login.", new Object[0]);
		}

		IdpHandler idp = null;
		if (idpType == IdpType.ONE_LOGIN)
		{
			idp = new OneLoginIdp(config);
		}
		else if (idpType == IdpType.PING_FEDERATE)
		{
			// Ping Federate is given the token endpoint as its reply address.
			String replyTo = exchangeURL;
			idp = new PingFederateIdp(config, replyTo);
		}
		else if (idpType == IdpType.OKTA)
		{
			String domain = connectorContext.getString("domain");
			String token = connectorContext.getString("apiToken");
			// Okta is the only provider built from the raw user and password rather than from the
			// config.
			idp = new OktaIdp(user, pw, domain, token);
		}
		else if (idpType == IdpType.ADFS)
		{
			String relyingParty = connectorContext.getString("relyingParty");
			idp = new AdfsIdp(config, relyingParty);
		}
		else 
		{
			throw ErrorFactory.create("LoginException", ErrorFactory.localize("You must provide a correct IDPName as following options: onelogin(default), pingfederate, okta, adfs."), new Object[0]);
		}

		// Obtain the assertion from the identity provider and log in with it
		try 
		{
			SsoResponse response = new SsoResponse(exchangeURL);
			String saml = idp.getAssertion(connectorContext); 
			response.exchange(connectorContext, saml);
			
			// When SessionUtil applies to the config, login completes with an empty expiry;
			// otherwise the expiry is derived from the session timeout.
			if (SessionUtil.appliesTo(this.config))
			{
				loginWithToken(connectorContext, response);
			}
			else
			{
				// Example: the fallback "10" gives now plus 600000 ms, while zero or negative
				// minutes set the expiry to the current time.
				String sessionTimeout = sessionTimeoutMinutes();
				int minutes = StringUtil.toInt(sessionTimeout);
				String expiration = "";
				Date now = new Date();
				if (minutes > 0) 
				{
					expiration = StringUtil.formatTimestamp(now.getTime()  + (1000L * 60 * minutes));
				}
				else
				{
					expiration = StringUtil.formatTimestamp(now.getTime());
				}
				loginWithTokenAndExpiry(connectorContext, response, expiration);
			}
		}
		catch (Exception e) 
		{
			// This catch also wraps AuthException thrown by the completion methods, so every error
			// in this phase surfaces as one SSO failure message.
			throw ErrorFactory.create("LoginException", ErrorFactory.format("SSO Login failed: '{0}'.", new Object[]{StringUtil.getMessage(e)}), new Object[0]);
		}
	}

	private String sessionTimeoutMinutes()
	{
		// Reads the _sessiontimeout property, passing "10" minutes as the fallback to
		// valueOrDefault.
		return StringUtil.valueOrDefault(this.config.getProperty("_sessiontimeout"), "10");
	}

	protected void loginWithToken(CommandContext context, SsoResponse response) 
		throws AuthException 
	{
		loginWithTokenAndExpiry(context, response, "");
	}

	protected void loginWithTokenAndExpiry(CommandContext context, SsoResponse response, String expiryTime)
			throws AuthException 
	{		
		// The token from the exchange response is turned into a SAML assertion, which is then
		// completed against the response endpoint with the given expiry.
		String samlAssertion = SamlBuilder.build(context, response.token);
		completeLogin(context, response.endpoint, samlAssertion, "", "false", expiryTime);
	}
}
