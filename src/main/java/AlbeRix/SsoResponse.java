package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Exchanges a SAML assertion for an OAuth access token at the token endpoint (SAML 2.0 bearer
 * grant). token and endpoint (the instance url) hold the answer.
 */
public class SsoResponse
{
	private final String exchangeUrl;
	public String token;
	public String endpoint;

	public SsoResponse(String exchangeUrl)
	{
		this.exchangeUrl = exchangeUrl;
	}

	public void exchange(CommandContext context, String saml) throws AuthException
	{
		// The assertion is Base64url-encoded without padding, then form-encoded again as the value
		// of the assertion field.
		String assertion = Base64.getUrlEncoder().withoutPadding().encodeToString(saml.getBytes(StandardCharsets.UTF_8));
		// A null authorization sends no Authorization header of its own; the body is not null, so
		// this is always a POST.
		Object answer = JsonResultParser.readJson(post(context, this.exchangeUrl, "application/x-www-form-urlencoded", "grant_type="
			+ SamlBuilder.encode("urn:ietf:params:oauth:grant-type:saml2-bearer") + "&assertion=" + SamlBuilder.encode(assertion), null));
		// A JSON answer that is not an object counts the same as a missing token.
		if (!(answer instanceof Map))
			throw new AuthException("LoginException", "The token endpoint gave no token.");
		Map<?, ?> values = (Map<?, ?>) answer;
		this.token = (String) values.get("access_token");
		this.endpoint = (String) values.get("instance_url");
		// Only the token is required; instance_url may be absent and leaves endpoint null.
		if (StringUtil.isEmpty(this.token))
			throw new AuthException("LoginException", "The token endpoint gave no token.");
	}

	/** Sends the body (GET when null) to a sign-in service and returns its answer; secrets are masked in the log. */
	static String post(CommandContext context, String url, String contentType, String body, String authorization) throws AuthException
	{
		// Each call builds a fresh session from the context's settings, so nothing carries over
		// between requests.
		SessionContext session = new SessionContext(context.getSettings(), HttpOptions.fromContext(context));
		session.setUrl(url);
		session.setContentType(contentType);
		session.setAccept("application/json");
		session.setAuthorization(authorization);
		SessionUtil.configureSession(session, false);
		HttpRequest request = new HttpRequest(session);
		request.setBody(body);
		return request.execute(body == null ? "GET" : "POST");
	}
}
