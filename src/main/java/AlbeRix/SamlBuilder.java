package AlbeRix;

/**
 * The salesforceAuth / salesforceRefreshSession operation (logs in and outputs the session), and
 * the SAML and server URL utilities of the SSO logins.
 */
public class SamlBuilder implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The SOAP endpoint URL for the API in use: with the Tooling API the enterprise (/Soap/c/) or
   * partner (/Soap/u/) segment becomes /Soap/T/.
   */
  public static String adjustUrl(CommandContext context, String url, boolean useToolingApi)
  {
    if ((!useToolingApi) || (url == null)) {
      return url;
    }
    String lower = url.toLowerCase();
    int pos = lower.indexOf("/soap/c/");
    if (pos < 0) {
      pos = lower.indexOf("/soap/u/");
    }
    if (pos < 0) {
      return url;
    }
    return url.substring(0, pos) + "/Soap/T/" + url.substring(pos + "/soap/c/".length());
  }

  /** Asks the login server which instance the OAuth access token belongs to; returns its URL. */
  public static String requestServerUrl(CommandContext context, SessionContext session, String loginServer, String accessToken) throws AuthException
  {
    throw new UnsupportedOperationException();
  }

  /** Builds the SAML assertion that the SOAP login posts for an identity provider's token. */
  public static String build(CommandContext context, String token) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
