/*
 * Gets a SAML assertion from an ADFS token service for one relying party. getAssertion passes the
 * relying party given at construction to issue. issue builds a WS-Trust Issue request carrying the
 * context's user name and password, posts it to SSOLoginUrl through SsoResponse, and cuts the
 * Assertion element out of the reply text with a pattern.
 */
package AlbeRix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		return issue(context, this.relyingParty);
	}

	/**
	 * Asks the security token service at SSOLoginUrl (WS-Trust 1.3, user name and password) for a
	 * SAML 2.0 bearer assertion for appliesTo; returns the assertion element.
	 */
	static String issue(CommandContext context, String appliesTo) throws Exception
	{
		String url = context.getString("SSOLoginUrl");
		// Each value placed in the envelope (url, user, password and relying party) goes through
		// xmlEscape first. The key type asks for a bearer token.
		String rst = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
			+ "<a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action><a:To s:mustUnderstand=\"1\">"
			+ StringUtil.xmlEscape(url) + "</a:To><o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
			+ "<o:UsernameToken><o:Username>" + StringUtil.xmlEscape(context.getString("user")) + "</o:Username><o:Password>"
			+ StringUtil.xmlEscape(context.getString("password")) + "</o:Password></o:UsernameToken></o:Security></s:Header><s:Body>"
			+ "<t:RequestSecurityToken xmlns:t=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\"><wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
			+ "<a:EndpointReference><a:Address>" + StringUtil.xmlEscape(appliesTo) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
			+ "<t:KeyType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Bearer</t:KeyType><t:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</t:RequestType>"
			+ "<t:TokenType>urn:oasis:names:tc:SAML:2.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>";
		String answer = SsoResponse.post(context, url, "application/soap+xml; charset=utf-8", rst, null);
		// Matches from the first opening Assertion tag to the last closing one, with any namespace
		// prefix. DOTALL lets the match span line breaks, and the greedy .* takes repeated
		// assertions as one span.
		Matcher m = Pattern.compile("<(\\w+:)?Assertion[\\s>].*</(\\w+:)?Assertion>", Pattern.DOTALL).matcher(answer);
		// A reply without a match ends the login with a LoginException rather than returning
		// partial text.
		if (!m.find())
			throw new AuthException("LoginException", "The security token service gave no SAML assertion.");
		return m.group();
	}
}
