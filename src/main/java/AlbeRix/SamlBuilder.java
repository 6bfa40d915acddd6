package AlbeRix;

/**
 * The salesforceAuth / salesforceRefreshSession operation (logs in and outputs the session), and
 * the SAML and server URL utilities of the SSO logins.
 */
public class SamlBuilder implements BatchAware, SoapResultSink
{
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

    if (SessionUtil.isOAuthScheme(this.connection))
    {
      // an access token given with the connection is the session already
      if (StringUtil.isEmpty(settings.get("sessionid")) || StringUtil.isEmpty(settings.get("serverurl")))
        oauthLogin(new CommandContext(context, settings));
      writeSession(context, settings.get("sessionid"), settings.get("serverurl"));
      return;
    }
    if (!StringUtil.isEmpty(this.connection.getProperty("SSOLoginURL")) || !StringUtil.isEmpty(this.connection.getProperty("SSOProperties"))
        || StringUtil.equalsIgnoreCase(this.connection.getProperty("AuthScheme"), "SSO"))
    {
      new SsoLoginHandler().login(new CommandContext(context, settings));
      writeSession(context, this.connection.getProperty("_sessionid"), this.connection.getProperty("_serverurl"));
      return;
    }

    String user = settings.get("user");
    String password = settings.get("password");
    if (StringUtil.isEmpty(user) || StringUtil.isEmpty(password))
      throw ErrorFactory.create("LoginException", "Login failed: You must provide a user and password to login.", new Object[0]);
    // the security token is appended to the password (SessionLoader keeps it as accesstoken)
    String token = settings.get("accesstoken");

    SoapRequestWriter sw = new SoapRequestWriter(context);
    sw.setIncludeHeader(false);
    sw.setNamespace(SessionUtil.currentNamespace(context));
    sw.beginCall("login");
    sw.writeElement("username", user);
    sw.writeElement("password", password + (token == null ? "" : token));
    sw.end();

    SoapClient client = new SoapClient(context);
    client.setContentType("text/xml; charset=utf-8");
    client.setResultSink(this);
    this.connection.setProperty("_sessionid", null);
    // a fault (wrong password, ...) throws with the server's fault string
    client.post(settings.get("loginurl"), sw.build(), null, "/soapenv:Envelope/soapenv:Body/loginResponse/result", false);
    if (StringUtil.isEmpty(this.connection.getProperty("_sessionid")))
      throw ErrorFactory.create("LoginException", "Login failed: the server returned no session.", new Object[0]);
  }

  /** The OAuth flow (authorization, token and refresh requests) of the OAuth schemes. */
  private void oauthLogin(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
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
    context.getOutputRow().removeColumns("*");
    context.setOutput("SessionID", sessionId);
    context.setOutput("ServerURL", serverUrl);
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

  /** The session id of the SOAP calls for the access token an identity provider's assertion was exchanged for. */
  public static String build(CommandContext context, String token) throws AuthException
  {
    // Salesforce takes an OAuth access token as the session id
    return token;
  }
}
