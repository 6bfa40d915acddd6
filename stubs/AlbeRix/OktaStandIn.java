// Stand-in for Okta (an identity provider: authentication API and the Salesforce app's SAML sign-in); not part of the driver.
package AlbeRix;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

/**
 * Okta over loopback: POST /api/v1/authn signs a user in and gives a one-time session token;
 * GET /home/salesforce/{app}/{n}?sessionToken=... (the Salesforce app's embed link) answers the
 * page that posts the signed SAML response to Salesforce. A wrong password gets Okta's
 * E0000004 error.
 * Run: java AlbeRix.OktaStandIn <oktaPort> <salesforcePort> user=password... (starts both, the org trusting Okta)
 */
public class OktaStandIn extends IdentityProviderStandIn
{
	private final Map<String, String> sessionTokens = new ConcurrentHashMap<String, String>();

	public OktaStandIn(String audience) throws Exception
	{
		super(audience);
	}

	public static void main(String[] args) throws Exception
	{
		SalesforceStandIn salesforce = SalesforceStandIn.start(Integer.parseInt(args[1]));
		new OktaStandIn(salesforce.getBaseUrl()).start(salesforce, args, 2);
	}

	public void handle(HttpExchange exchange) throws java.io.IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			if (path.equals("/api/v1/authn"))
			{
				String body = SalesforceStandIn.readAll(exchange.getRequestBody());
				String user = value(body, "username");
				if (!signIn(user, value(body, "password")))
				{
					SalesforceStandIn.reply(exchange, 401, "application/json", "{\"errorCode\":\"E0000004\",\"errorSummary\":\"Authentication failed\"}");
					return;
				}
				// Always SUCCESS here; Okta can also answer statuses such as MFA_REQUIRED or
				// PASSWORD_EXPIRED.
				String token = UUID.randomUUID().toString().replace("-", "");
				sessionTokens.put(token, user);
				SalesforceStandIn.reply(exchange, 200, "application/json", "{\"status\":\"SUCCESS\",\"sessionToken\":\"" + token + "\"}");
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			// Only a query starting with sessionToken= is read; Okta finds the parameter anywhere
			// in the query.
			String token = (query == null || !query.startsWith("sessionToken=")) ? "" : URLDecoder.decode(query.substring(13), StandardCharsets.UTF_8);
			String user = sessionTokens.remove(token);
			if (!path.startsWith("/home/salesforce/") || user == null)
			{
				SalesforceStandIn.reply(exchange, 403, "text/html", "<html><body>Sign in to Okta first.</body></html>");
				return;
			}
			SalesforceStandIn.reply(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"POST\" action=\"" + audience
				+ "\"><input name=\"SAMLResponse\" type=\"hidden\" value=\"" + response(user) + "\"/></form></body></html>");
		}
		catch (Exception e)
		{
			SalesforceStandIn.reply(exchange, 500, "application/json", "{\"errorCode\":\"E0000009\",\"errorSummary\":\"Internal Server Error\"}");
		}
	}
}
