/*
 * Builds the settings row for a session from the connection configuration held in the command
 * context. configure copies chosen fields and normalizes the login URL. It then resolves an OAuth
 * server URL from the config, from shared state, or through a request whose result is cached.
 * Finally it checks OAuth prerequisites and fills in defaults. Order matters: the login URL feeds
 * the server URL lookup, and several later writes overwrite earlier ones in the row. The fault and
 * retry tables are handed to configureErrors.
 */
package AlbeRix;

import java.util.Enumeration;
import java.util.Hashtable;

public class SessionLoader {
    /**
     * The three path tables are index-aligned, with one entry per response shape: a SOAP fault
     * envelope, a JSON array and an error object.
     */
    public static final String[] faultStringPaths = {
            "/Envelope/Body/Fault/faultstring",
            "/json/[1]/message",
            "/error/exceptionMessage"
    };
    public static final String[] faultCodePaths = {
            "/Envelope/Body/Fault/faultcode",
            "/json/[1]/errorCode",
            "/error/exceptionCode"
    };
    /**
     * Each constant entry is the SOAP fault code path, for all three shapes.
     */
    public static final String[] faultCodeConstants = {
            "/Envelope/Body/Fault/faultcode",
            "/Envelope/Body/Fault/faultcode",
            "/Envelope/Body/Fault/faultcode"
    };
    /**
     * These codes are passed to configureErrors as retryable and are matched with the EQUALS mode.
     */
    public static final String[] retryableErrorCodes = {"QUERY_TIMEOUT", "REQUEST_RUNNING_TOO_LONG", "SERVER_UNAVAILABLE"};

    /**
     * Requires a ConnectionConfig stored under "connection" in the context, and fills resultRow in
     * place. Values already on the row win for authscheme, APIVersion, GrantType and the two OAuth
     * endpoint URLs.
     */
    public static void configure(CommandContext context, DataRow resultRow) throws AuthException {
        ConnectionConfig connectionConfig = (ConnectionConfig) context.getObject("connection");

        // usesandbox decides the sandbox flag. The second sandbox key serves only as its fallback,
        // and false is the last default.
        boolean useSandbox = StringUtil.toBoolean(connectionConfig.get("usesandbox"), StringUtil.toBoolean(connectionConfig.get("UseSalesforceSandbox"), false));
        boolean useToolingApi = StringUtil.toBoolean(connectionConfig.get("usetoolingapi"), false);

        // This is set on every call and replaces any earlier value.
        resultRow.set("SSLEnabledProtocols", "0xFC0");
        resultRow.set("iterator@key", context.getString("iterator@key"));

        if ((StringUtil.isEmpty(resultRow.get("authscheme"))) && (!StringUtil.isEmpty(connectionConfig.get("authscheme"))))
            resultRow.set("authscheme", connectionConfig.get("authscheme"));

        if (!StringUtil.isEmpty(connectionConfig.get("user"))) resultRow.set("user", connectionConfig.get("user"));

        if (!StringUtil.isEmpty(connectionConfig.get("password"))) resultRow.set("password", connectionConfig.get("password"));

        // securitytoken takes precedence over accesstoken, and either one ends up in the row's
        // accesstoken field.
        if (!StringUtil.isEmpty(connectionConfig.get("securitytoken"))) resultRow.set("accesstoken", connectionConfig.get("securitytoken"));
        else if (!StringUtil.isEmpty(connectionConfig.get("accesstoken"))) resultRow.set("accesstoken", connectionConfig.get("accesstoken"));

        if (!StringUtil.isEmpty(connectionConfig.get("allornone"))) resultRow.set("allornone", connectionConfig.get("allornone"));

        if (!StringUtil.isEmpty(connectionConfig.get("calloptionsclient"))) resultRow.set("calloptionsclient", connectionConfig.get("calloptionsclient"));

        // Only when this flag parses as true does the row get "?" as the decoder replacement
        // string.
        if (StringUtil.toBoolean(connectionConfig.get("replaceinvalidutf8chars"), false))
            resultRow.set("decoderReplacementString", "?");

        String loginUrl = null;
        if (!StringUtil.isEmpty(connectionConfig.get("loginurl"))) {
            loginUrl = connectionConfig.get("loginurl");
            if (!loginUrl.startsWith("https://") && !loginUrl.startsWith("http://")) loginUrl = "https://" + loginUrl;

            try {
                String pathPart = new UrlParts(loginUrl).getPath();
                if (StringUtil.orDefault(pathPart, "/").equals("/")) {
                    if (loginUrl.endsWith("/"))
                        loginUrl = loginUrl.substring(0, loginUrl.length() - 1);

                    String apiVersion = apiVersionFor(context);
                    loginUrl += "/services/Soap/c/" + apiVersion;
                }
            } catch (Exception e) {
                // Parse failures surface as an AuthException naming the URL.
                throw new AuthException("Salesforce", "LoginURL " + loginUrl + " cannot be parsed as a URL: " + StringUtil.errorMessage(e), e);
            }
        } else {
            // Without loginurl, the base host depends on the sandbox flag, and the same SOAP path
            // and version are appended.
            String loginUrlBase = useSandbox ?
                    "https://test.salesforce.com/services/" :
                    "https://login.salesforce.com/services/";
            String apiVersion = apiVersionFor(context);
            loginUrl = loginUrlBase + "Soap/c/" + apiVersion;
        }

        // loginurl is always written, after passing through adjustUrl with the tooling flag.
        resultRow.set("loginurl", SamlBuilder.adjustUrl(context, loginUrl, useToolingApi));

        FieldUtils.applyConnectionSettings(resultRow, connectionConfig);

        StringUtil.configureErrors(resultRow, faultStringPaths, faultCodePaths,
                faultCodeConstants, retryableErrorCodes, "EQUALS", null, null, null);

        if ((StringUtil.isEmpty(resultRow.get("APIVersion"))) && (!StringUtil.isEmpty(connectionConfig.get("APIVersion"))))
            resultRow.set("APIVersion", connectionConfig.get("APIVersion"));

        // Each parsed SSO property becomes a row field whose name has whitespace removed through
        // replaceAll.
        if (!StringUtil.isEmpty(connectionConfig.get("ssoproperties"))) {
            try {
                Hashtable<String, String> sso = FieldUtils.parseProperties(connectionConfig.get("ssoproperties"));
                Enumeration<String> ssoKeys = sso.keys();
                while (ssoKeys.hasMoreElements()) {
                    String key = ssoKeys.nextElement();
                    resultRow.set(StringUtil.replaceAll(key, "\\s+", ""), sso.get(key));
                }
            } catch (Exception e) {
            }
        }
        if (!StringUtil.isEmpty(connectionConfig.get("ssologinurl")))
            resultRow.set("ssologinurl", connectionConfig.get("ssologinurl"));

        // SSOExchangeUrl is preferred and ssotokenurl is only the fallback; either value lands in
        // the row's SSOExchangeUrl.
        String ssoTokenUrl = StringUtil.orDefault(connectionConfig.get("SSOExchangeUrl"), connectionConfig.get("ssotokenurl"));
        if (!StringUtil.isEmpty(ssoTokenUrl))
            resultRow.set("SSOExchangeUrl", ssoTokenUrl);

        // This runs after the fields above are set and before the server, session and OAuth fields
        // below.
        context.applySettings(new SettingsHandler(), resultRow);

        if (!StringUtil.isEmpty(connectionConfig.get("_metadataserverurl")))
            resultRow.set("metadataserverurl", connectionConfig.get("_metadataserverurl"));
        if (!StringUtil.isEmpty(connectionConfig.get("_sessionid")))
            resultRow.set("sessionid", connectionConfig.get("_sessionid"));
        // _serverurl wins over _persist_oauthserverurl, and only _serverurl passes through
        // adjustUrl. An OAuth server URL resolved later overwrites either one.
        if (!StringUtil.isEmpty(connectionConfig.get("_serverurl")))
            resultRow.set("serverurl", SamlBuilder.adjustUrl(context, connectionConfig.get("_serverurl"), useToolingApi));
        else if (!StringUtil.isEmpty(connectionConfig.get("_persist_oauthserverurl")))
            resultRow.set("serverurl", connectionConfig.get("_persist_oauthserverurl"));

        if (!StringUtil.isEmpty(connectionConfig.get("_sandbox")))
            resultRow.set("sandbox", connectionConfig.get("_sandbox"));

        // An OAuth access token replaces any session id copied from _sessionid above.
        if (!StringUtil.isEmpty(connectionConfig.get("oauthaccesstoken")))
            resultRow.set("sessionid", connectionConfig.get("oauthaccesstoken"));

        if (!StringUtil.isEmpty(connectionConfig.get("WaitForBulkResults")))
            resultRow.set("WaitForBulkResults", connectionConfig.get("WaitForBulkResults"));

        if (!StringUtil.isEmpty(connectionConfig.get("EmptyValueBehavior")))
            resultRow.set("EmptyValueBehavior", connectionConfig.get("EmptyValueBehavior"));

        // When no oauthserverurl is configured, one is looked up only if an access token is set
        // and either initiateoauth is Off, or it is Refresh or GetAndRefresh while no refresh
        // token is set.
        String oauthServerUrl = connectionConfig.get("oauthserverurl");
        if (StringUtil.isEmpty(oauthServerUrl)) {
            String initiateOauth = connectionConfig.get("initiateoauth");
            boolean needOauth = (!StringUtil.isEmpty(connectionConfig.get("oauthaccesstoken")));
            boolean getOauthServerUrl = (StringUtil.equalsIgnoreCase(initiateOauth,"Off")) && (needOauth);
            if(!getOauthServerUrl) {
              getOauthServerUrl = (StringUtil.inArray(new String[]{"Refresh", "GetAndRefresh"}, initiateOauth, true)) && (needOauth) && StringUtil.isEmpty(connectionConfig.get("oauthrefreshtoken"));
            }
            if (getOauthServerUrl) {
                SharedState cm = connectionConfig.getSharedState();
                String serverUrlKey = "ServerURL";
                // The lookup result is kept in the connection's shared state under ServerURL, so
                // later calls sharing that state reuse it instead of repeating the request. An
                // empty result is not stored.
                if (FieldUtils.getShared(cm, serverUrlKey) != null) {
                    oauthServerUrl = (String) FieldUtils.getShared(cm, serverUrlKey);
                } else {
                    // The login server comes from the loginUrl built above, so that URL must be
                    // resolved before this point.
                    String loginServer = OAuthHelper.loginServer(loginUrl,useSandbox);
                    SessionContext sessionContext = new SessionContext(resultRow,FieldUtils.getSessionOptions(context));
                    oauthServerUrl = SamlBuilder.requestServerUrl(context,sessionContext, loginServer, connectionConfig.get("oauthaccesstoken"));
                    if (!StringUtil.isEmpty(oauthServerUrl)) {
                        oauthServerUrl = OAuthHelper.toServerUrl(oauthServerUrl);
                        FieldUtils.putShared(cm, serverUrlKey, SamlBuilder.adjustUrl(context, oauthServerUrl, useToolingApi));
                    }

                }
            }
        }

        if (!StringUtil.isEmpty(oauthServerUrl)) {
            if (!StringUtil.containsText(oauthServerUrl, "/services/soap", true))
                oauthServerUrl = oauthServerUrl + (oauthServerUrl.endsWith("/") ? "" : "/") + "services/Soap/c/" + apiVersionFor(context);

            oauthServerUrl = SamlBuilder.adjustUrl(context, oauthServerUrl, useToolingApi);
            resultRow.set("serverurl", oauthServerUrl);
        } else if (StringUtil.equalsIgnoreCase(connectionConfig.get("authscheme"), "OAuth")) {
            SessionHolder queryStateObject = (SessionHolder) context.getObject("query");
            boolean notTaking = (!StringUtil.inArray(new String[]{"salesforceGetUserAuthorizationURL", "salesforceAuth", "salesforceRefreshSession"}, context.getString("operationname"), true)) || (queryStateObject == null);
            // When notTaking is false the query state is non-null, so the short-circuit keeps
            // isInteractive from being called on null.
            if (!((!notTaking) && (queryStateObject.isInteractive().booleanValue()))) {
                // With initiateoauth OFF, a login error is always thrown here. It names the access
                // token if neither token field is set, and the server URL otherwise.
                if (StringUtil.equalsIgnoreCase(connectionConfig.get("initiateoauth"), "OFF")) {
                    if ((allBlank(connectionConfig, "oauthaccesstoken", "_persist_oauthaccesstoken")))
                        throw ErrorFactory.create("LoginException", "Login failed: OAuthAccessToken is required.", new Object[0]);

                    throw ErrorFactory.create("LoginException", "Login failed: OAuthServerUrl is required.", new Object[0]);
                }

                // With Refresh, a missing refresh token is only an error when no access token is
                // set either.
                if ((StringUtil.equalsIgnoreCase(connectionConfig.get("initiateoauth"), "Refresh")) && (allBlank(connectionConfig, "oauthrefreshtoken", "_persist_oauthrefreshtoken"))) {
                    if ((allBlank(connectionConfig, "oauthaccesstoken", "_persist_oauthaccesstoken"))) {
                        throw ErrorFactory.create("LoginException", "Login failed: OAuthRefreshToken is required.", new Object[0]);
                    }

                }
            }

        }

        // The metadata URL is derived from the OAuth server URL only when no value was copied from
        // _metadataserverurl.
        if ((StringUtil.isEmpty(resultRow.get("metadataserverurl"))) && (!StringUtil.isEmpty(oauthServerUrl)))
            resultRow.set("metadataserverurl", SessionUtil.toMetadataUrl(context, oauthServerUrl));

        if (!StringUtil.isEmpty(connectionConfig.get("oauthrefreshtoken")))
            resultRow.set("refresh_token", connectionConfig.get("oauthrefreshtoken"));

        if (!StringUtil.isEmpty(connectionConfig.get("_persist_oauthexpiresin")))
            resultRow.set("_persist_oauthexpiresin", connectionConfig.get("_persist_oauthexpiresin"));

        //only set the oauth grant type if grant type has not been set yet
        if ((StringUtil.isEmpty(resultRow.get("GrantType"))) && (!StringUtil.isEmpty(connectionConfig.get("oauthgranttype"))))
            OAuthHelper.applyGrantType(connectionConfig, context, resultRow);

        // The client id and the client secret are each written under two field names.
        if (!StringUtil.isEmpty(connectionConfig.get("oauthclientid"))) {
            resultRow.set("consumer_key", connectionConfig.get("oauthclientid"));
            resultRow.set("oauth_client_id", connectionConfig.get("oauthclientid"));
        }
        if (!StringUtil.isEmpty(connectionConfig.get("oauthclientsecret"))) {
            resultRow.set("consumer_secret", connectionConfig.get("oauthclientsecret"));
            resultRow.set("oauth_client_secret", connectionConfig.get("oauthclientsecret"));
        }

        if (!StringUtil.isEmpty(connectionConfig.get(("pkceverifier")))) {
            resultRow.set("pkceverifier", connectionConfig.get(("pkceverifier")));
        }
        // The callback URL is resolved in this order: the row's CallbackURL, then the config's,
        // then the JwtSettings default.
        resultRow.set("callback_url", StringUtil.orDefault(resultRow.get("CallbackURL"), StringUtil.orDefault(connectionConfig.get("CallbackURL"), JwtSettings.defaultCallbackUrl)));

        if (!StringUtil.isEmpty(connectionConfig.get("_userconnection")))
            resultRow.set("_userconnection", connectionConfig.get("_userconnection"));

        if (!StringUtil.isEmpty(connectionConfig.get("ArchiveMode")))
            resultRow.set("ArchiveMode", connectionConfig.get("ArchiveMode"));

        // This runs after the ArchiveMode copy, so "skipdeleted" anywhere in CacheOptions, in any
        // case, forces ArchiveMode to true.
        if ((!StringUtil.isEmpty(connectionConfig.get("CacheOptions"))) && (connectionConfig.get("CacheOptions").toLowerCase().contains("skipdeleted")))
            resultRow.set("ArchiveMode", "true");

        if (!StringUtil.isEmpty(connectionConfig.get("BulkPollingInterval")))
            resultRow.set("BulkPollingInterval", connectionConfig.get("BulkPollingInterval"));

        if (!StringUtil.isEmpty(connectionConfig.get("BulkQueryTimeout")))
            resultRow.set("BulkQueryTimeout", connectionConfig.get("BulkQueryTimeout"));

        if (!StringUtil.isEmpty(connectionConfig.get("BulkPageSize")))
            resultRow.set("BulkPageSize", connectionConfig.get("BulkPageSize"));

        if (!StringUtil.isEmpty(connectionConfig.get("StripCustomSuffix")))
            resultRow.set("StripCustomSuffix", connectionConfig.get("StripCustomSuffix"));

        if (!StringUtil.isEmpty(connectionConfig.get("UseDisplayNames")))
            resultRow.set("UseDisplayNames", connectionConfig.get("UseDisplayNames"));

        // The value is copied into the lowercase usetoolingapi key, which is the key the tooling
        // flag above was read from.
        if (!StringUtil.isEmpty(connectionConfig.get("UseToolingAPI")))
            resultRow.set("usetoolingapi", connectionConfig.get("UseToolingAPI"));

        if (!StringUtil.isEmpty(connectionConfig.get("AggregateCompoundFields")))
            resultRow.set("AggregateCompoundFields", connectionConfig.get("AggregateCompoundFields"));

        if (!StringUtil.isEmpty(connectionConfig.get("AggregateCompoundFieldsFormat")))
            resultRow.set("AggregateCompoundFieldsFormat", connectionConfig.get("AggregateCompoundFieldsFormat"));

        if (!StringUtil.isEmpty(connectionConfig.get("MaxThreads")))
            resultRow.set("MaxThreads", connectionConfig.get("MaxThreads"));

        if (!StringUtil.isEmpty(connectionConfig.get("BulkAPIConcurrencyMode")))
            resultRow.set("BulkAPIConcurrencyMode", connectionConfig.get("BulkAPIConcurrencyMode"));

        if ((StringUtil.isEmpty(resultRow.get("OAuthAuthorizationUrl"))) && (!StringUtil.isEmpty(connectionConfig.get("OAuthAuthorizationUrl"))))
            resultRow.set("OAuthAuthorizationUrl", connectionConfig.get("OAuthAuthorizationUrl"));

        if ((StringUtil.isEmpty(resultRow.get("OAuthAccessTokenUrl"))) && (!StringUtil.isEmpty(connectionConfig.get("OAuthAccessTokenUrl"))))
            resultRow.set("OAuthAccessTokenUrl", connectionConfig.get("OAuthAccessTokenUrl"));

        // JWT claims are added only when the row's AuthScheme is OAuthJWT.
        if (StringUtil.equalsIgnoreCase(resultRow.get("AuthScheme"), "OAuthJWT")) {
            JwtSettings.applyJwtClaims(connectionConfig, resultRow);
            // fixed JWT timestamps when an HTTP test file is configured
            if (!StringUtil.isEmpty(connectionConfig.get("HttpTestFile"))) {
                resultRow.set("OAuthJWTExpiration", "0");
                resultRow.set("OAuthJWTIssuedAt", "0");
            }
        }
        // This is always set, defaulting to NONE.
        resultRow.set("IncludeMetadataDescription", StringUtil.orDefault(connectionConfig.get("IncludeMetadataDescription"), "NONE"));
    }

    /**
     * Returns true when every named field is empty; with no names it also returns true.
     */
    private static boolean allBlank(ConnectionConfig cc, String... pnames) {
        for (String pname : pnames) {
            if (!StringUtil.isEmpty(cc.get(pname)))
                return false;
        }
        return true;
    }

    /**
     * Reads the version from the connection object, defaulting to 58.0 when apiversion is empty.
     */
    public static String apiVersionFor(CommandContext context) throws AuthException {
        ConnectionConfig connectionConfig = (ConnectionConfig) context.getObject("connection");
        return defaultApiVersion(connectionConfig);
    }

    public static String defaultApiVersion(ConnectionConfig connectionConfig) throws AuthException {
        return StringUtil.orDefault(connectionConfig.get("apiversion"), "58.0");
    }

}
