// Stand-in for OneLogin (an identity provider: API access tokens and the SAML assertion API); not part of the driver.
package AlbeRix;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

/**
 * OneLogin over loopback: POST /auth/oauth2/v2/token gives an API client (client_id:..,
 * client_secret:..) an access token; POST /api/2/saml_assertion with it answers the signed SAML
 * response of a user for the app. Wrong client or user credentials get OneLogin's 401 answers.
 * Run: java AlbeRix.OneLoginStandIn <oneLoginPort> <salesforcePort> clientId=clientSecret user=password...
 * (starts both, the org trusting OneLogin)
 */
public class OneLoginStandIn extends IdentityProviderStandIn
{
	final Map<String, String> clients = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public OneLoginStandIn(String audience) throws Exception
	{
		super(audience);
	}

	public static void main(String[] args) throws Exception
	{
		SalesforceStandIn salesforce = SalesforceStandIn.start(Integer.parseInt(args[1]));
		OneLoginStandIn oneLogin = new OneLoginStandIn(salesforce.getBaseUrl());
		oneLogin.clients.put(args[2].substring(0, args[2].indexOf('=')), args[2].substring(args[2].indexOf('=') + 1));
		oneLogin.start(salesforce, args, 3);
	}

	public void handle(HttpExchange exchange) throws java.io.IOException
	{
		String path = exchange.getRequestURI().getPath();
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String body = SalesforceStandIn.readAll(exchange.getRequestBody());
		try
		{
			// The body's grant_type is not read; OneLogin requires grant_type client_credentials.
			if (path.equals("/auth/oauth2/v2/token"))
			{
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("client_id:\\s*([^,]*),\\s*client_secret:\\s*(.*)").matcher(auth);
				if (!m.matches() || !m.group(2).equals(clients.get(m.group(1))))
				{
					SalesforceStandIn.reply(exchange, 401, "application/json", "{\"message\":\"Authentication Failure\"}");
					return;
				}
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, m.group(1));
				SalesforceStandIn.reply(exchange, 200, "application/json", "{\"access_token\":\"" + token + "\"}");
				return;
			}
			// app_id and subdomain in the body are ignored, though OneLogin requires both.
			if (!path.equals("/api/2/saml_assertion") || !tokens.containsKey(auth.replaceFirst("^Bearer ", ""))
				|| !signIn(value(body, "username_or_email"), value(body, "password")))
			{
				SalesforceStandIn.reply(exchange, 401, "application/json", "{\"message\":\"Authentication Failed: Invalid user credentials\"}");
				return;
			}
			SalesforceStandIn.reply(exchange, 200, "application/json", "{\"data\":\"" + response(value(body, "username_or_email")) + "\"}");
		}
		catch (Exception e)
		{
			SalesforceStandIn.reply(exchange, 500, "application/json", "{\"message\":\"" + e + "\"}");
		}
	}
}
