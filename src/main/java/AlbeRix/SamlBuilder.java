package AlbeRix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The salesforceAuth / salesforceRefreshSession operation (logs in and outputs the session), and
 * the SAML and server URL utilities of the SSO logins.
 */
public class SamlBuilder implements BatchAware, SoapResultSink
{
  /**
   * Set by execute; handleErrorRow and writeSession use it, so they work only after execute has
   * begun.
   */
  private ConnectionConfig connection;

  /**
   * Logs in with the connection's User, Password and SecurityToken (SOAP login at the login
   * url), keeps the session in the connection (_sessionid, _serverurl, ...) and outputs it. An
   * SSO connection logs in through its identity provider, an OAuth one through the OAuth flow.
   */
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    this.connection = (ConnectionConfig) context.getAttribute("connection");
    DataRow settings = new DataRow();
    StringUtil.copySettings(context.getSettings(), settings, false);
    SessionLoader.configure(context, settings);

    // Any operation name selects the token output, ahead of every login path below.
    if (!StringUtil.isEmpty(context.getInput("operationname")))
    {
      // GetOAuthAccessToken, RefreshOAuthAccessToken: the token answer is the output
      Map<?, ?> token = oauthLogin(settings, context);
      // Clears all output columns first, so only the token fields are output.
      context.getOutputRow().removeColumns("*");
      context.setOutput("OAuthAccessToken", (String) token.get("access_token"));
      context.setOutput("OAuthRefreshToken", (String) token.get("refresh_token"));
      context.setOutput("Instance_Url", (String) token.get("instance_url"));
      context.setOutput("OAuthServerUrl", serverUrl(context, token));
      context.setOutput("Id", (String) token.get("id"));
      context.setOutput("Issued_At", (String) token.get("issued_at"));
      context.setOutput("Signature", (String) token.get("signature"));
      context.setOutput("Scope", (String) token.get("scope"));
      // Salesforce gives no lifetime: the token lasts as long as the session
      context.setOutput("ExpiresIn", token.get("expires_in") == null ? "-1" : String.valueOf(token.get("expires_in")));
      context.commit();
      return;
    }
    if (SessionUtil.isOAuthScheme(this.connection))
    {
      // an access token given with the connection is the session already
      if (StringUtil.isEmpty(settings.get("sessionid")) || StringUtil.isEmpty(settings.get("serverurl")))
      {
        Map<?, ?> token = oauthLogin(settings, context);
        settings.set("sessionid", (String) token.get("access_token"));
        settings.set("serverurl", serverUrl(context, token));
        this.connection.setProperty("_sessionid", settings.get("sessionid"));
        this.connection.setProperty("_serverurl", settings.get("serverurl"));
      }
      writeSession(context, settings.get("sessionid"), settings.get("serverurl"));
      return;
    }
    // Any one of SSOLoginURL, SSOProperties or AuthScheme=SSO selects the SSO login.
    if (!StringUtil.isEmpty(this.connection.getProperty("SSOLoginURL")) || !StringUtil.isEmpty(this.connection.getProperty("SSOProperties"))
        || StringUtil.equalsIgnoreCase(this.connection.getProperty("AuthScheme"), "SSO"))
    {
      new SsoLoginHandler().login(new CommandContext(context, settings));
      // The session output is whatever the SSO handler left in the connection properties.
      writeSession(context, this.connection.getProperty("_sessionid"), this.connection.getProperty("_serverurl"));
      return;
    }

    String user = settings.get("user");
    String password = settings.get("password");
    // An empty user or password fails before any request is sent.
    if (StringUtil.isEmpty(user) || StringUtil.isEmpty(password))
      throw ErrorFactory.create("LoginException", "Login failed: You must provide a user and password to login.", new Object[0]);
    // the security token is appended to the password (SessionLoader keeps it as accesstoken)
    String token = settings.get("accesstoken");

    SoapRequestWriter sw = new SoapRequestWriter(context);
    sw.setIncludeHeader(false);
    sw.setNamespace(SessionUtil.currentNamespace(context));
    sw.beginCall("login");
    sw.writeElement("username", user);
    // A null token appends nothing; "p4ss" with token "TKN" sends "p4ssTKN".
    sw.writeElement("password", password + (token == null ? "" : token));
    sw.end();

    SoapClient client = new SoapClient(context);
    client.setContentType("text/xml; charset=utf-8");
    client.setResultSink(this);
    // Cleared first, so a session from an earlier login cannot pass the check below.
    this.connection.setProperty("_sessionid", null);
    // a fault (wrong password, ...) throws with the server's fault string
    client.post(settings.get("loginurl"), sw.build(), null, "/soapenv:Envelope/soapenv:Body/loginResponse/result", false);
    if (StringUtil.isEmpty(this.connection.getProperty("_sessionid")))
      throw ErrorFactory.create("LoginException", "Login failed: the server returned no session.", new Object[0]);
  }

  /**
   * The token request of the OAuth flow: a JWT bearer grant (OAuthJWT), a refresh (a refresh token
   * and no verifier), an authorization code (the verifier GetOAuthAuthorizationURL's page gave) or
   * the password grant. Returns the answer of the token endpoint.
   */
  private Map<?, ?> oauthLogin(DataRow settings, CommandContext context) throws AuthException
  {
    // Used only by the password grant.
    String grant = StringUtil.orDefault(settings.get("GrantType"), "");
    String body;
    // Order matters: JWT wins over everything, a refresh token is used only without a Verifier,
    // and a Verifier wins over the password grant.
    if (StringUtil.equalsIgnoreCase(settings.get("AuthScheme"), "OAuthJWT"))
      body = "grant_type=" + encode("urn:ietf:params:oauth:grant-type:jwt-bearer") + "&assertion=" + JwtSettings.sign(settings);
    else if (!StringUtil.isEmpty(settings.get("refresh_token")) && StringUtil.isEmpty(settings.get("Verifier")))
      body = "grant_type=refresh_token&refresh_token=" + encode(settings.get("refresh_token"));
    else if (!StringUtil.isEmpty(settings.get("Verifier")))
      body = "grant_type=authorization_code&code=" + encode(settings.get("Verifier")) + "&redirect_uri=" + encode(settings.get("callback_url"))
        + (StringUtil.isEmpty(settings.get("PKCEVerifier")) ? "" : "&code_verifier=" + encode(settings.get("PKCEVerifier")));
    else if (StringUtil.equalsIgnoreCase(grant, "password"))
      body = "grant_type=password&username=" + encode(settings.get("user")) + "&password="
        + encode(settings.get("password") + StringUtil.orDefault(settings.get("accesstoken"), ""));
    else
      throw ErrorFactory.create("LoginException", "Login failed: an OAuthAccessToken, OAuthRefreshToken or the Verifier of GetOAuthAccessToken is required.", new Object[0]);
    // Only the JWT body starts this way, since URLEncoder keeps "urn" and encodes ':' as %3A. JWT
    // requests carry no client id or secret.
    if (!body.startsWith("grant_type=urn"))
      body += "&client_id=" + encode(settings.get("consumer_key")) + "&client_secret=" + encode(settings.get("consumer_secret"));
    // Without OAuthAccessTokenUrl the request goes to the login server's /services/oauth2/token.
    String url = StringUtil.orDefault(settings.get("OAuthAccessTokenUrl"), OAuthHelper.loginServer(settings.get("loginurl"), false) + "/services/oauth2/token");
    Object answer;
    try
    {
      answer = JsonResultParser.readJson(SsoResponse.post(context, url, "application/x-www-form-urlencoded", body, null));
    }
    catch (RequestException e)
    {
      // Salesforce's error answer: {"error":"invalid_client","error_description":"invalid client credentials"}
      throw ErrorFactory.create("LoginException", "Login failed: " + StringUtil.getMessage(e), new Object[0]);
    }
    // An answer that is no JSON object fails here with a ClassCastException.
    return (Map<?, ?>) answer;
  }

  static String encode(String value)
  {
    // Null is encoded as an empty string.
    return URLEncoder.encode(StringUtil.orDefault(value, ""), StandardCharsets.UTF_8);
  }

  /** The enterprise SOAP endpoint of the instance a token answer names, with the org id of its identity url. */
  private static String serverUrl(CommandContext context, Map<?, ?> token) throws AuthException
  {
    String id = StringUtil.orDefault((String) token.get("id"), "");
    String[] parts = id.split("/");
    return soapUrl(context, (String) token.get("instance_url"), parts.length > 2 ? parts[parts.length - 2] : null);
  }

  /** The enterprise SOAP endpoint of an instance, with the org id when one is given. */
  static String soapUrl(CommandContext context, String instanceUrl, String organizationId) throws AuthException
  {
    return OAuthHelper.toServerUrl(instanceUrl) + "/services/Soap/c/" + SessionLoader.apiVersionFor(context)
      + (StringUtil.isEmpty(organizationId) ? "" : "/" + organizationId);
  }

  @Override
  public void handleResults(java.util.ArrayList<DataRow> rows) throws AuthException
  {
    // the login result arrives row by row through handleErrorRow
  }

  /** The login result (sessionId, serverUrl, userInfo_...) is in the output row. */
  @Override
  public void handleErrorRow(CommandContext context) throws AuthException
  {
    DataRow row = context.getOutputRow();
    this.connection.setProperty("_sessionid", row.get("sessionId"));
    this.connection.setProperty("_serverurl", row.get("serverUrl"));
    this.connection.setProperty("_metadataserverurl", row.get("metadataServerUrl"));
    this.connection.setProperty("_sandbox", row.get("sandbox"));
    SessionInfo info = this.connection.getSessionInfo();
    info.setAttribute("_sforganizationid", row.get("userInfo_organizationId"));
    info.setAttribute("_sforganizationname", row.get("userInfo_organizationName"));
    info.setAttribute("_sfuserid", row.get("userId"));
    writeSession(context, row.get("sessionId"), row.get("serverUrl"));
  }

  private void writeSession(CommandContext context, String sessionId, String serverUrl) throws AuthException
  {
    // Clears all output columns so only the session columns are output.
    context.getOutputRow().removeColumns("*");
    context.setOutput("SessionID", sessionId);
    context.setOutput("ServerURL", serverUrl);
    // Comes from the connection; handleErrorRow sets it on the SOAP login path.
    context.setOutput("Sandbox", this.connection.getProperty("_sandbox"));
    context.commit();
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
    // Lower case is used only to search, and the rest of the URL keeps its case. /soap/c/ is tried
    // before /soap/u/.
    String lower = url.toLowerCase();
    int pos = lower.indexOf("/soap/c/");
    if (pos < 0) {
      pos = lower.indexOf("/soap/u/");
    }
    if (pos < 0) {
      return url;
    }
    // Both segments are 8 characters long, so the same length works for either; ".../Soap/u/V/ORG"
    // becomes ".../Soap/T/V/ORG".
    return url.substring(0, pos) + "/Soap/T/" + url.substring(pos + "/soap/c/".length());
  }

  /** Asks the login server which instance the OAuth access token belongs to; returns its URL. */
  public static String requestServerUrl(CommandContext context, SessionContext session, String loginServer, String accessToken) throws AuthException
  {
    session.setUrl(loginServer + "/services/oauth2/userinfo");
    session.setAuthorization("Bearer " + accessToken);
    session.setAccept("application/json");
    Object info = JsonResultParser.readJson(new HttpRequest(session).execute("GET"));
    Object urls = (info instanceof Map) ? ((Map<?, ?>) info).get("urls") : null;
    // Null when the answer has no urls map or no enterprise entry.
    if (!(urls instanceof Map))
      return null;
    String url = (String) ((Map<?, ?>) urls).get("enterprise");
    // The {version} placeholder becomes the API version in use.
    return url == null ? null : url.replace("{version}", SessionLoader.apiVersionFor(context));
  }

  /** The session id of the SOAP calls for the access token an identity provider's assertion was exchanged for. */
  public static String build(CommandContext context, String token) throws AuthException
  {
    // Salesforce takes an OAuth access token as the session id
    return token;
  }
}
