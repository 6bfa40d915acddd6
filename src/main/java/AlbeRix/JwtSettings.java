package AlbeRix;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/** Settings of the OAuth JWT bearer flow. */
public class JwtSettings
{
	/** Callback URL used when the connection sets none. */
	public static String defaultCallbackUrl = "http://localhost";

	/** Puts the JWT claims (issuer, subject, audience, certificate, times) of the connection in the row. */
	public static void applyJwtClaims(ConnectionConfig config, DataRow row) throws AuthException
	{
		// The issuer falls back to the client id and the subject to the user when unset.
		row.set("OAuthJWTIssuer", StringUtil.orDefault(config.getProperty("OAuthJWTIssuer"), config.getProperty("OAuthClientId")));
		row.set("OAuthJWTSubject", StringUtil.orDefault(config.getProperty("OAuthJWTSubject"), config.getProperty("User")));
		// The audience defaults to the login server derived from the row's loginurl.
		row.set("OAuthJWTAudience", StringUtil.orDefault(config.getProperty("OAuthJWTAudience"), OAuthHelper.loginServer(row.get("loginurl"), false)));
		row.set("OAuthJWTCert", config.getProperty("OAuthJWTCert"));
		row.set("OAuthJWTCertType", config.getProperty("OAuthJWTCertType"));
		row.set("OAuthJWTCertPassword", config.getProperty("OAuthJWTCertPassword"));
		row.set("OAuthJWTCertSubject", config.getProperty("OAuthJWTCertSubject"));
		// JWT times are whole seconds since the epoch.
		long now = System.currentTimeMillis() / 1000;
		row.set("OAuthJWTIssuedAt", String.valueOf(now));
		// Salesforce takes a JWT valid for at most three minutes
		row.set("OAuthJWTExpiration", String.valueOf(now + 180));
	}

	/**
	 * The JWT of the row's claims, signed (RS256) with the private key of the key store OAuthJWTCert
	 * (OAuthJWTCertType JKSFILE or PFXFILE) whose alias is OAuthJWTCertSubject, else its first key.
	 */
	static String sign(DataRow row) throws AuthException
	{
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		// Header and claims are base64url without padding; iat and exp go in unquoted as numbers.
		String jwt = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(("{\"iss\":"
			+ StringUtil.escapeJson(row.get("OAuthJWTIssuer"), true) + ",\"sub\":" + StringUtil.escapeJson(row.get("OAuthJWTSubject"), true) + ",\"aud\":"
			+ StringUtil.escapeJson(row.get("OAuthJWTAudience"), true) + ",\"iat\":" + row.get("OAuthJWTIssuedAt") + ",\"exp\":" + row.get("OAuthJWTExpiration") + "}")
			.getBytes(StandardCharsets.UTF_8));
		// No password means an empty one, for the store and the key alike.
		char[] password = StringUtil.orDefault(row.get("OAuthJWTCertPassword"), "").toCharArray();
		try
		{
			// Any type other than JKSFILE, none included, is loaded as PKCS12.
			KeyStore store = KeyStore.getInstance(StringUtil.equalsIgnoreCase(row.get("OAuthJWTCertType"), "JKSFILE") ? "JKS" : "PKCS12");
			FileInputStream in = new FileInputStream(row.get("OAuthJWTCert"));
			try
			{
				store.load(in, password);
			}
			finally
			{
				in.close();
			}
			String alias = row.get("OAuthJWTCertSubject");
			// An empty or "*" subject takes the store's first alias, which must then hold the
			// private key.
			if (StringUtil.isEmpty(alias) || "*".equals(alias))
				alias = store.aliases().nextElement();
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign((PrivateKey) store.getKey(alias, password));
			signature.update(jwt.getBytes(StandardCharsets.UTF_8));
			return jwt + "." + b64.encodeToString(signature.sign());
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file, a wrong password or no key under the alias,
			// becomes a LoginException naming the certificate.
			throw new AuthException("LoginException", "Login failed: the JWT cannot be signed with OAuthJWTCert " + row.get("OAuthJWTCert") + ": " + StringUtil.getMessage(e), e);
		}
	}
}
