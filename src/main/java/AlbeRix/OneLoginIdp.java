package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** OneLogin: signs the user of the connection in and returns the SAML assertion. */
public class OneLoginIdp implements IdpHandler
{
	private final ConnectionConfig config;

	public OneLoginIdp(ConnectionConfig config)
	{
		this.config = config;
	}

	public String getAssertion(CommandContext context) throws Exception
	{
		// an API token for the client of SSOProperties, then the SAML assertion of the user for the app
		String api = StringUtil.orDefault(context.getString("SSOLoginUrl"), "https://api.us.onelogin.com");
		// The client id and secret go in the authorization argument of the token request.
		Map<?, ?> token = (Map<?, ?>) JsonResultParser.readJson(SsoResponse.post(context, api + "/auth/oauth2/v2/token", "application/json",
			"{\"grant_type\":\"client_credentials\"}", "client_id:" + context.getString("OAuthClientId") + ", client_secret:" + context.getString("OAuthClientSecret")));
		Map<?, ?> saml = (Map<?, ?>) JsonResultParser.readJson(SsoResponse.post(context, api + "/api/2/saml_assertion", "application/json",
			"{\"username_or_email\":" + StringUtil.escapeJson(context.getString("user"), true) + ",\"password\":" + StringUtil.escapeJson(context.getString("password"), true)
			+ ",\"app_id\":" + StringUtil.escapeJson(context.getString("AppId"), true) + ",\"subdomain\":" + StringUtil.escapeJson(context.getString("Subdomain"), true) + "}",
			"Bearer " + token.get("access_token")));
		// A missing or non-string data field means there is no assertion; the API's message goes
		// into the error.
		if (!(saml.get("data") instanceof String))
			throw new AuthException("LoginException", "OneLogin gave no SAML assertion: " + saml.get("message") + ".");
		// The assertion comes as base64; the MIME decoder tolerates line breaks.
		return new String(Base64.getMimeDecoder().decode((String) saml.get("data")), StandardCharsets.UTF_8);
	}
}
