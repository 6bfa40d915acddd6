package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		// the Okta authentication API gives a session token (the domain defaults to the SSO URL's host) ...
		String url = context.getString("SSOLoginUrl");
		String base = StringUtil.isEmpty(this.domain) ? OAuthHelper.toServerUrl(url)
			: (this.domain.startsWith("http://") || this.domain.startsWith("https://")) ? this.domain : "https://" + this.domain;
		// When the API token is set, it is sent as an SSWS authorization header.
		String answer = SsoResponse.post(context, base + "/api/v1/authn", "application/json", "{\"username\":" + StringUtil.escapeJson(this.user, true)
			+ ",\"password\":" + StringUtil.escapeJson(this.password, true) + "}", StringUtil.isEmpty(this.apiToken) ? null : "SSWS " + this.apiToken);
		Map<?, ?> authn = (Map<?, ?>) JsonResultParser.readJson(answer);
		// Any status other than SUCCESS, or a missing status, ends the login.
		if (!"SUCCESS".equals(authn.get("status")))
			throw new AuthException("LoginException", "Okta did not sign the user in: " + authn.get("status") + ".");
		// ... which the Salesforce app's embed link takes for the page posting the SAML response
		String page = SsoResponse.post(context, url + (url.indexOf('?') < 0 ? "?" : "&") + "sessionToken="
			+ SamlBuilder.encode((String) authn.get("sessionToken")), null, null, null);
		// Takes the first SAMLResponse input in which the name attribute comes before the value.
		Matcher m = Pattern.compile("name=\"SAMLResponse\"[^>]*value=\"([^\"]*)\"").matcher(page);
		if (!m.find())
			throw new AuthException("LoginException", "Okta gave no SAML response.");
		// The MIME decoder tolerates line breaks inside the base64 value.
		return new String(Base64.getMimeDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
	}
}
