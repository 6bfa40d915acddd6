// Stand-in for the Salesforce OAuth 2.0 server (authorize, token, userinfo) of the org SalesforceStandIn stands in for; not part of the driver.
package AlbeRix;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;

/**
 * The org's OAuth endpoints over the stand-in's users and connected apps (data lines "app"):
 * /services/oauth2/authorize (the user signs in and is sent to the callback with a one-time code),
 * /services/oauth2/token (grants authorization_code, refresh_token, password, JWT bearer signed with the
 * app's certificate, SAML 2.0 bearer signed by a trusted identity provider) and
 * /services/oauth2/userinfo. Tokens are stand-in sessions; errors are Salesforce's JSON
 * {"error","error_description"}.
 */
class SalesforceStandInOAuth
{
	private final SalesforceStandIn org;
	/** clientId -> {clientId, secret, callback, certificate file} */
	final Map<String, String[]> apps = new ConcurrentHashMap<String, String[]>();
	/** code or refresh token -> {username, clientId, callback, code challenge, scope} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<String, String[]>();
	private final List<PublicKey> trusted = new ArrayList<PublicKey>();

	SalesforceStandInOAuth(SalesforceStandIn org)
	{
		this.org = org;
	}

	/** Trusts the assertions signed with the key (an identity provider of the org's SSO settings). */
	public void trust(PublicKey key)
	{
		trusted.add(key);
	}

	void serve(HttpExchange exchange, String path) throws java.io.IOException
	{
		Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
		p.putAll(form(SalesforceStandIn.readAll(exchange.getRequestBody())));
		try
		{
			if (path.endsWith("/authorize"))
				authorize(exchange, p);
			else if (path.endsWith("/token"))
				SalesforceStandIn.reply(exchange, 200, "application/json", token(p));
			else if (path.endsWith("/userinfo"))
				SalesforceStandIn.reply(exchange, 200, "application/json", userinfo(org.bearer(exchange)));
			else
				throw new SalesforceStandIn.Fault("invalid_request", "unknown endpoint " + path);
		}
		catch (SalesforceStandIn.Fault f)
		{
			SalesforceStandIn.reply(exchange, f.faultType.equals("403") ? 403 : 400, "application/json",
				"{\"error\":\"" + f.code + "\",\"error_description\":\"" + f.getMessage() + "\"}");
		}
		catch (Exception e)
		{
			SalesforceStandIn.reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"" + e + "\"}");
		}
	}

	/** The user's sign-in: a redirect to the callback with the code, or with the error. */
	private void authorize(HttpExchange exchange, Map<String, String> p) throws Exception
	{
		String[] app = apps.get(String.valueOf(p.get("client_id")));
		if (app == null || !app[2].equals(p.get("redirect_uri")))
			throw new SalesforceStandIn.Fault("invalid_client_id", "client identifier invalid");
		String location = app[2] + (app[2].indexOf('?') < 0 ? "?" : "&");
		// The username and password are read straight from the authorize request. The real
		// endpoint shows the user a login page and takes no credentials from the query.
		if (org.loginUser(p.get("username"), p.get("password"), false) == null)
			location += "error=access_denied&error_description=" + URLEncoder.encode("invalid username or password", StandardCharsets.UTF_8);
		else
		{
			String code = "aPrx" + org.token(32);
			codes.put(code, new String[] { p.get("username"), app[0], app[2], p.get("code_challenge"), p.get("scope") });
			location += "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
		}
		if (p.get("state") != null)
			location += "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private String token(Map<String, String> p) throws Exception
	{
		String grant = String.valueOf(p.get("grant_type"));
		String user;
		String[] app = null;
		String scope = null;
		if (grant.equals("authorization_code") || grant.equals("refresh_token"))
		{
			app = client(p);
			String[] granted = grant.equals("refresh_token") ? refreshTokens.get(String.valueOf(p.get("refresh_token"))) : codes.remove(String.valueOf(p.get("code")));
			if (granted == null || !granted[1].equals(app[0]) || (grant.equals("authorization_code") && !granted[2].equals(p.get("redirect_uri"))))
				throw new SalesforceStandIn.Fault("invalid_grant", grant.equals("refresh_token") ? "expired access/refresh token" : "invalid authorization code");
			// PKCE: the verifier's SHA-256 is the challenge of the authorization
			if (granted[3] != null && !granted[3].equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
				java.security.MessageDigest.getInstance("SHA-256").digest(String.valueOf(p.get("code_verifier")).getBytes(StandardCharsets.US_ASCII)))))
				throw new SalesforceStandIn.Fault("invalid_grant", "invalid code verifier");
			user = granted[0];
			scope = granted[4];
		}
		else if (grant.equals("password"))
		{
			app = client(p);
			user = p.get("username");
			if (org.loginUser(user, p.get("password"), true) == null)
				throw new SalesforceStandIn.Fault("invalid_grant", "authentication failure");
		}
		else if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer"))
		{
			String[] jwt = String.valueOf(p.get("assertion")).split("\\.");
			String claims = jwt.length == 3 ? new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8) : "";
			app = apps.get(String.valueOf(IdentityProviderStandIn.value(claims, "iss")));
			Signature s = Signature.getInstance("SHA256withRSA");
			if (app == null || app.length < 4)
				throw new SalesforceStandIn.Fault("invalid_client_id", "client identifier invalid");
			s.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(app[3])).getPublicKey());
			s.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
			Matcher exp = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(claims);
			user = IdentityProviderStandIn.value(claims, "sub");
			// The JWT audience must equal this org's base URL here, whereas Salesforce expects the
			// audience to be its login host or a community URL.
			if (!s.verify(Base64.getUrlDecoder().decode(jwt[2])) || !exp.find() || Long.parseLong(exp.group(1)) < Instant.now().getEpochSecond()
				|| !org.getBaseUrl().equals(IdentityProviderStandIn.value(claims, "aud")))
				throw new SalesforceStandIn.Fault("invalid_grant", "invalid assertion");
		}
		else if (grant.equals("urn:ietf:params:oauth:grant-type:saml2-bearer"))
			user = samlSubject(new String(Base64.getUrlDecoder().decode(String.valueOf(p.get("assertion"))), StandardCharsets.UTF_8));
		else
			throw new SalesforceStandIn.Fault("unsupported_grant_type", "grant type not supported");
		Map<String, String> row = org.userRow(String.valueOf(user));
		if (row == null)
			throw new SalesforceStandIn.Fault("invalid_grant", "user hasn't approved this consumer");
		String issuedAt = String.valueOf(System.currentTimeMillis());
		String id = org.getBaseUrl() + "/id/" + org.getOrganizationId() + "/" + row.get("Id");
		String json = "{\"access_token\":\"" + org.open(row).id + "\",\"instance_url\":\"" + org.getBaseUrl() + "\",\"id\":\"" + id
			+ "\",\"issued_at\":\"" + issuedAt + "\"" + (scope == null ? "" : ",\"scope\":\"" + scope + "\"");
		if (app != null && !grant.startsWith("urn:"))
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(app[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			json += ",\"signature\":\"" + Base64.getEncoder().encodeToString(mac.doFinal((id + issuedAt).getBytes(StandardCharsets.UTF_8))) + "\"";
		}
		// This stub issues a refresh token for every authorization_code grant, whatever the scope.
		// Salesforce issues one only when the granted scopes include refresh_token or
		// offline_access.
		if (grant.equals("authorization_code"))
		{
			String refresh = "5Aep" + org.token(40);
			refreshTokens.put(refresh, new String[] { user, app[0], null, null, scope });
			json += ",\"refresh_token\":\"" + refresh + "\"";
		}
		return json + "}";
	}

	/** The user a trusted, unexpired SAML assertion names. */
	private String samlSubject(String text) throws Exception
	{
		Matcher a = Pattern.compile("<saml:Assertion .*</saml:Assertion>", Pattern.DOTALL).matcher(text);
		String assertion = a.find() ? a.group() : "";
		Matcher sig = Pattern.compile("<ds:Signature [^>]*><ds:SignatureValue>([^<]*)</ds:SignatureValue></ds:Signature>").matcher(assertion);
		Matcher until = Pattern.compile("NotOnOrAfter=\"([^\"]*)\"").matcher(assertion);
		boolean valid = false;
		if (sig.find() && until.find() && Instant.parse(until.group(1)).isAfter(Instant.now()))
			for (PublicKey key : trusted)
			{
				Signature s = Signature.getInstance("SHA256withRSA");
				s.initVerify(key);
				// The signature is checked over the assertion text with the Signature element cut
				// out by pattern matching. Salesforce checks it with XML signature
				// canonicalization instead.
				s.update((assertion.substring(0, sig.start()) + assertion.substring(sig.end())).getBytes(StandardCharsets.UTF_8));
				valid |= s.verify(Base64.getDecoder().decode(sig.group(1)));
			}
		if (!valid)
			throw new SalesforceStandIn.Fault("invalid_grant", "invalid assertion");
		return IdentityProviderStandIn.value(assertion, "NameID").trim();
	}

	private String userinfo(SalesforceStandIn.Session s) throws Exception
	{
		if (s == null)
			throw new SalesforceStandIn.Fault("Bad_OAuth_Token", "Bad_OAuth_Token", "403");
		// Only urls.enterprise is answered, whereas Salesforce's userinfo returns the OpenID
		// Connect user claims, such as user_id, organization_id and email.
		return "{\"urls\":{\"enterprise\":\"" + org.getBaseUrl() + "/services/Soap/c/{version}/" + org.getOrganizationId() + "\"}}";
	}

	/** The name=value pairs of a form or query string, decoded. */
	static Map<String, String> form(String text)
	{
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : (text == null ? "" : text).split("&"))
			if (pair.indexOf('=') > 0)
				p.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return p;
	}

	/** The app of client_id if client_secret is its secret. */
	private String[] client(Map<String, String> p) throws SalesforceStandIn.Fault
	{
		String[] app = apps.get(String.valueOf(p.get("client_id")));
		if (app == null || !app[1].equals(p.get("client_secret")))
			throw new SalesforceStandIn.Fault("invalid_client", "invalid client credentials");
		return app;
	}

}
