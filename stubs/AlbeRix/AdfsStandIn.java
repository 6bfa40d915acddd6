// Stand-in for ADFS (an identity provider: the WS-Trust 1.3 security token service); not part of the driver.
package AlbeRix;

import com.sun.net.httpserver.HttpExchange;

/**
 * ADFS over loopback: POST /adfs/services/trust/13/usernamemixed takes a WS-Trust Issue request
 * with a user name token and answers the signed SAML 2.0 assertion for the AppliesTo address; a
 * wrong password gets the SOAP 1.2 fault "MSIS7068: Access denied.".
 * Run: java AlbeRix.AdfsStandIn <adfsPort> <salesforcePort> user=password... (starts both, the org trusting ADFS)
 */
public class AdfsStandIn extends IdentityProviderStandIn
{
	public AdfsStandIn() throws Exception
	{
		super(null);
	}

	public static void main(String[] args) throws Exception
	{
		new AdfsStandIn().start(SalesforceStandIn.start(Integer.parseInt(args[1])), args, 2);
	}

	public void handle(HttpExchange exchange) throws java.io.IOException
	{
		String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>";
		try
		{
			String request = SalesforceStandIn.readAll(exchange.getRequestBody());
			// Only the user name and password are checked. ADFS also rejects an AppliesTo without
			// a matching relying party trust.
			if (!exchange.getRequestURI().getPath().equals("/adfs/services/trust/13/usernamemixed") || !signIn(value(request, "Username"), value(request, "Password")))
			{
				SalesforceStandIn.reply(exchange, 500, "application/soap+xml; charset=utf-8", envelope
					+ "<s:Fault><s:Reason><s:Text xml:lang=\"en-US\">MSIS7068: Access denied.</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
				return;
			}
			SalesforceStandIn.reply(exchange, 200, "application/soap+xml; charset=utf-8", envelope + "<t:RequestSecurityTokenResponseCollection xmlns:t=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
				+ "<t:RequestSecurityTokenResponse><t:RequestedSecurityToken>" + assertion(value(request, "Username"), value(request, "Address"))
				+ "</t:RequestedSecurityToken></t:RequestSecurityTokenResponse></t:RequestSecurityTokenResponseCollection></s:Body></s:Envelope>");
		}
		catch (Exception e)
		{
			SalesforceStandIn.reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}
}
