package AlbeRix;

/** Settings of the OAuth JWT bearer flow. */
public class JwtSettings
{
	/** Callback URL used when the connection sets none. */
	public static String defaultCallbackUrl = "http://localhost";

	/** Puts the JWT claims (issuer, subject, audience, certificate, times) of the connection in the row. */
	public static void applyJwtClaims(ConnectionConfig config, DataRow row) throws AuthException
	{
		throw new UnsupportedOperationException();
	}
}
