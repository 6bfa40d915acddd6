/*
 * Drives the driver's sign-in paths end to end through DriverManager, with JDBC URLs built for
 * SSO, OAuth code and refresh flows, OAuthPKCE, the password grant and OAuthJWT. Three
 * identity-provider servers are started once per class, and their public keys are handed to
 * sf.oauth.trust so that sf accepts the assertions they sign. A successful login is confirmed by
 * taking the connection's session id or access token and looking up its Username in sf.sessions. A
 * failed login is confirmed with ConnectTest.connectError and a substring of the error message.
 * The providers and sf are static state that all tests share.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SSO through identity providers, OAuth and JWT connections, the OAuth procedures. */
public class SignInTest extends StandInFixture
{
    /**
     * Created and started in startStandIns and stopped in stopStandIns. The tests only read their
     * base URLs.
     */
    private static OktaStandIn okta;
    private static AdfsStandIn adfs;
    private static OneLoginStandIn oneLogin;

    @BeforeClass
    public static void startStandIns() throws Exception
    {
        okta = new OktaStandIn(sf.getBaseUrl());
        okta.addUser("alice@example.com", "OktaPass1");
        // listen is called before any test reads getBaseUrl from this server.
        okta.listen(0);
        adfs = new AdfsStandIn();
        adfs.addUser("bob@example.com", "AdfsPass2");
        adfs.listen(0);
        // Each provider's key is trusted here. The untrusted-assertion case relies on a separate
        // AdfsStandIn whose key never reaches sf.oauth.trust.
        sf.oauth.trust(okta.getPublicKey());
        sf.oauth.trust(adfs.getPublicKey());
        oneLogin = new OneLoginStandIn(sf.getBaseUrl());
        // The clients map takes a client id and its secret. The SSO URLs pass olclient with
        // olsecret, and the refusal test passes a wrong secret.
        oneLogin.clients.put("olclient", "olsecret");
        oneLogin.addUser("carol@example.com", "OnePass3");
        oneLogin.listen(0);
        sf.oauth.trust(oneLogin.getPublicKey());
    }

    @AfterClass
    public static void stopStandIns()
    {
        okta.stop();
        adfs.stop();
        oneLogin.stop();
    }

    /**
     * Builds an SSO URL. For example, sso("X", u, p, L) gives
     * "jdbc:salesforce:AuthScheme=SSO;User=u;Password=p;SSOLoginURL=L;SSOExchangeUrl=<base>/services/oauth2/token;SSOProperties='IDPName=X;RelyingParty=<base>';LoginURL=<base>/".
     * Because idp is spliced inside the quoted SSOProperties, callers add provider settings by
     * appending ";Key=Value" to idp, as the OneLogin calls do.
     */
    private static String sso(String idp, String user, String password, String loginUrl)
    {
        return "jdbc:salesforce:AuthScheme=SSO;User=" + user + ";Password=" + password + ";SSOLoginURL=" + loginUrl
            + ";SSOExchangeUrl=" + sf.getBaseUrl() + "/services/oauth2/token;SSOProperties='IDPName=" + idp
            + ";RelyingParty=" + sf.getBaseUrl() + "';LoginURL=" + sf.getBaseUrl() + "/";
    }

    /** The user of the connection's session; a query runs with it. */
    static String userOf(Connection c) throws SQLException
    {
        // The query must return a row before the user is read. The cast needs the driver's own
        // connection class, whose config holds _sessionid, the key into sf.sessions.
        ResultSet rs = c.createStatement().executeQuery("SELECT Name FROM Account");
        assertTrue(rs.next());
        return sf.sessions.get(((SalesforceJdbcConnection) c).getConfig().getProperty("_sessionid")).user.get("Username");
    }

    @Test
    public void ssoLogsInThroughTheIdentityProvider() throws Exception
    {
        // Each provider gets its own login URL path, and the user of the resulting session must
        // match the user in the URL.
        Connection c = DriverManager.getConnection(sso("Okta", "alice@example.com", "OktaPass1", okta.getBaseUrl() + "/home/salesforce/0oa1sfdc/46"));
        try
        {
            assertEquals("alice@example.com", userOf(c));
        }
        finally
        {
            c.close();
        }
        c = DriverManager.getConnection(sso("ADFS", "bob@example.com", "AdfsPass2", adfs.getBaseUrl() + "/adfs/services/trust/13/usernamemixed"));
        try
        {
            assertEquals("bob@example.com", userOf(c));
        }
        finally
        {
            c.close();
        }
        c = DriverManager.getConnection(sso("OneLogin;OAuthClientId=olclient;OAuthClientSecret=olsecret;AppId=12;Subdomain=org", "carol@example.com", "OnePass3",
            oneLogin.getBaseUrl()));
        assertEquals("carol@example.com", userOf(c));
        c.close();
    }

    @Test
    public void ssoRefusesWrongPasswordsAndUntrustedAssertions() throws Exception
    {
        // Only substrings are checked. Each provider reports a wrong credential with its own text,
        // and the error for each is expected to carry that text.
        String oktaError = ConnectTest.connectError(sso("Okta", "alice@example.com", "wrong", okta.getBaseUrl() + "/home/salesforce/0oa1sfdc/46"));
        assertTrue(oktaError, oktaError.contains("SSO Login failed") && oktaError.contains("E0000004"));
        String adfsError = ConnectTest.connectError(sso("ADFS", "bob@example.com", "wrong", adfs.getBaseUrl() + "/adfs/services/trust/13/usernamemixed"));
        assertTrue(adfsError, adfsError.contains("MSIS7068: Access denied."));
        String oneLoginError = ConnectTest.connectError(sso("OneLogin;OAuthClientId=olclient;OAuthClientSecret=wrong", "carol@example.com", "OnePass3", oneLogin.getBaseUrl()));
        assertTrue(oneLoginError, oneLoginError.contains("Authentication Failure"));
        // a provider the org does not trust
        AdfsStandIn other = new AdfsStandIn();
        other.addUser("bob@example.com", "AdfsPass2");
        other.listen(0);
        try
        {
            String untrusted = ConnectTest.connectError(sso("ADFS", "bob@example.com", "AdfsPass2", other.getBaseUrl() + "/adfs/services/trust/13/usernamemixed"));
            assertTrue(untrusted, untrusted.contains("invalid assertion"));
        }
        finally
        {
            other.stop();
        }
        // This URL has no SSOExchangeUrl and no SSOProperties, and the expected error names the
        // OAuth token endpoint.
        String noExchange = ConnectTest.connectError("jdbc:salesforce:AuthScheme=SSO;User=a;Password=b;SSOLoginURL=http://127.0.0.1:1/;LoginURL=" + sf.getBaseUrl() + "/");
        assertTrue(noExchange, noExchange.contains("OAuth Token Endpoint"));
        // An IDPName outside the names the driver knows gives the "correct IDPName" error.
        String unknownIdp = ConnectTest.connectError(sso("Shibboleth", "a", "b", okta.getBaseUrl()));
        assertTrue(unknownIdp, unknownIdp.contains("correct IDPName"));
    }

    /**
     * Appended to connection URLs to name the app. The CallbackURL must match the prefix that
     * authorize checks on the redirect.
     */
    private static final String APP = ";OAuthClientId=3MVG9AlbeRixConnectedApp;OAuthClientSecret=AppSecret5;CallbackURL=http://localhost:33333/callback";

    /**
     * Reads the named columns of the first row only, as strings. Called with no columns, it just
     * requires a row, which suits calls that are expected to throw.
     */
    private static String[] exec(Connection c, String sql, String... columns) throws SQLException
    {
        ResultSet rs = c.createStatement().executeQuery(sql);
        assertTrue(rs.next());
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
            values[i] = rs.getString(columns[i]);
        return values;
    }

    /** The user signs in on the authorization page; the code of the callback it is sent to. */
    private static String authorize(String url, String user, String password) throws Exception
    {
        // POSTs the form-encoded credentials to the authorization URL. The response's Location
        // must be the callback carrying the code and state=s1. The code is the text between
        // "code=" and "&state", URL-decoded, so "...callback?code=ab%2Bc&state=s1" yields "ab+c".
        // If there is no Location header, get() throws.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("username=" + user + "&password=" + password))
            .build(), HttpResponse.BodyHandlers.ofString());
        String location = r.headers().firstValue("Location").get();
        assertTrue(location, location.startsWith("http://localhost:33333/callback?code=") && location.endsWith("&state=s1"));
        return URLDecoder.decode(location.substring(location.indexOf("code=") + 5, location.indexOf("&state")), StandardCharsets.UTF_8);
    }

    private static String userOfToken(String token)
    {
        return sf.sessions.get(token).user.get("Username");
    }

    @Test
    public void oauthProceduresGetAndRefreshTokens() throws Exception
    {
        Connection c = DmlTest.connect(sf, APP);
        try
        {
            String url = exec(c, "EXEC GetOAuthAuthorizationURL @State = 's1', @Scope = 'api web refresh_token'", "Url")[0];
            // redirect_uri comes back percent-encoded, and the spaces in the scope come back as
            // '+'.
            assertEquals(sf.getBaseUrl() + "/services/oauth2/authorize?response_type=code&client_id=3MVG9AlbeRixConnectedApp"
                + "&redirect_uri=http%3A%2F%2Flocalhost%3A33333%2Fcallback&scope=api+web+refresh_token&state=s1", url);
            // Exchanges the code for tokens. OAuthServerUrl is expected as the login URL plus "/"
            // plus the organization id, and Instance_Url as the base URL.
            String[] bob = exec(c, "EXEC GetOAuthAccessToken @Verifier = '" + authorize(url, "bob@example.com", "Builder2") + "'",
                "OAuthAccessToken", "OAuthRefreshToken", "Instance_Url", "OAuthServerUrl", "Scope");
            assertEquals("bob@example.com", userOfToken(bob[0]));
            assertEquals("api web refresh_token", bob[4]);
            assertEquals(sf.getBaseUrl(), bob[2]);
            assertEquals(sf.getLoginUrl() + "/" + sf.getOrganizationId(), bob[3]);
            // The same authorization URL is reused for a second user, and signing in there yields
            // a code for that user.
            String carol = exec(c, "EXEC GetOAuthAccessToken @Verifier = '" + authorize(url, "carol@example.com", "Singer3") + "'", "OAuthAccessToken")[0];
            assertEquals("carol@example.com", userOfToken(carol));
            // Refreshing must issue a new access token that maps to the same user.
            String refreshed = exec(c, "EXEC RefreshOAuthAccessToken @OAuthRefreshToken = '" + bob[1] + "'", "OAuthAccessToken")[0];
            assertTrue(!refreshed.equals(bob[0]));
            assertEquals("bob@example.com", userOfToken(refreshed));

            // the connection logs in with the refresh token, or with the access token (its instance asked of userinfo)
            Connection r = DriverManager.getConnection("jdbc:salesforce:AuthScheme=OAuth;InitiateOAuth=REFRESH;OAuthRefreshToken=" + bob[1] + APP
                + ";LoginURL=" + sf.getBaseUrl() + "/");
            assertEquals("bob@example.com", userOf(r));
            r.close();
            // OAuthPKCE: the code goes with the verifier whose SHA-256 the URL carried
            r = DriverManager.getConnection("jdbc:salesforce:AuthScheme=OAuthPKCE;InitiateOAuth=REFRESH;OAuthRefreshToken=" + bob[1] + APP
                + ";LoginURL=" + sf.getBaseUrl() + "/");
            // Under OAuthPKCE, the URL procedure also returns a 128-character PKCEVerifier.
            String[] pkce = exec(r, "EXEC GetOAuthAuthorizationURL @State = 's1'", "Url", "PKCEVerifier");
            assertEquals(128, pkce[1].length());
            try
            {
                // Only the first character is changed: 'x' becomes 'y' and anything else becomes
                // 'x', so the verifier always differs. The exchange must fail with "invalid code
                // verifier".
                exec(r, "EXEC GetOAuthAccessToken @Verifier = '" + authorize(pkce[0], "carol@example.com", "Singer3") + "', @PKCEVerifier = '" + (pkce[1].charAt(0) == 'x' ? "y" : "x") + pkce[1].substring(1) + "'");
                fail("code with a wrong verifier");
            }
            catch (SQLException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("invalid code verifier"));
            }
            // A second authorize call supplies a fresh code, and this one is sent with the
            // unaltered verifier.
            String token = exec(r, "EXEC GetOAuthAccessToken @Verifier = '" + authorize(pkce[0], "carol@example.com", "Singer3") + "', @PKCEVerifier = '"
                + pkce[1] + "'", "OAuthAccessToken")[0];
            assertEquals("carol@example.com", userOfToken(token));
            r.close();
            // With InitiateOAuth=OFF, the given access token is used as is. The config's
            // OAuthAccessToken is read back and mapped to its user, and a query must still return
            // rows.
            r = DriverManager.getConnection("jdbc:salesforce:AuthScheme=OAuth;InitiateOAuth=OFF;OAuthAccessToken=" + carol + APP
                + ";LoginURL=" + sf.getBaseUrl() + "/");
            assertEquals("carol@example.com", sf.sessions.get(((SalesforceJdbcConnection) r).getConfig().getProperty("OAuthAccessToken")).user.get("Username"));
            assertTrue(r.createStatement().executeQuery("SELECT Name FROM Account").next());
            r.close();
        }
        finally
        {
            c.close();
        }
    }

    @Test
    public void oauthPasswordGrantSignsInWithPasswordAndToken() throws Exception
    {
        // The URL ends with "Password=" so that the correct password and a wrong one can each be
        // appended.
        String url = "jdbc:salesforce:AuthScheme=OAuth;OAuthGrantType=PASSWORD;InitiateOAuth=GETANDREFRESH" + APP + ";LoginURL=" + sf.getBaseUrl()
            + "/;User=alice@example.com;SecurityToken=ALICETOKEN42;Password=";
        Connection c = DriverManager.getConnection(url + "Wonderland1");
        assertEquals("alice@example.com", userOf(c));
        c.close();
        String wrongPassword = ConnectTest.connectError(url + "Wonderland2");
        assertTrue(wrongPassword, wrongPassword.contains("invalid_grant") && wrongPassword.contains("authentication failure"));
    }

    @Test
    public void jwtConnectionSignsWithTheKeyStore() throws Exception
    {
        // keytool from the running JRE's java.home creates an RSA key pair in a PKCS12 store
        // protected by StorePw1. It then exports the certificate in PEM form (-rfc). Each exit
        // code must be 0.
        File dir = Files.createTempDirectory("jwt").toFile();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        File store = new File(dir, "jwt.p12");
        File cert = new File(dir, "jwt.crt");
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "jwt", "-dname", "CN=jwt", "-keystore", store.getPath(),
            "-storepass", "StorePw1", "-storetype", "PKCS12").start().waitFor());
        assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "jwt", "-keystore", store.getPath(), "-storepass", "StorePw1",
            "-file", cert.getPath()).start().waitFor());
        // Registers the JWT app; the fourth entry is the path of the exported certificate.
        sf.oauth.apps.put("3MVG9JwtApp", new String[] { "3MVG9JwtApp", "unused", "http://localhost/cb", cert.getPath() });
        String url = "jdbc:salesforce:AuthScheme=OAuthJWT;OAuthClientId=3MVG9JwtApp;User=carol@example.com;OAuthJWTCertType=PFXFILE;OAuthJWTCert="
            + store.getPath() + ";LoginURL=" + sf.getBaseUrl() + "/;OAuthJWTCertPassword=";
        Connection c = DriverManager.getConnection(url + "StorePw1");
        assertEquals("carol@example.com", userOf(c));
        c.close();
        // A wrong keystore password must fail at signing with "the JWT cannot be signed".
        String wrongPassword = ConnectTest.connectError(url + "nope");
        assertTrue(wrongPassword, wrongPassword.contains("the JWT cannot be signed"));
    }

    @Test
    public void oauthRefusesWrongSecretsCodesAndTokens() throws Exception
    {
        // Only the client secret is wrong, so the authorization URL and the user sign-in still
        // succeed, and the failure comes at the token exchange.
        Connection c = DmlTest.connect(sf, APP.replace("AppSecret5", "WrongSecret"));
        try
        {
            String url = exec(c, "EXEC GetOAuthAuthorizationURL @State = 's1'", "Url")[0];
            String code = authorize(url, "bob@example.com", "Builder2");
            try
            {
                exec(c, "EXEC GetOAuthAccessToken @Verifier = '" + code + "'", "OAuthAccessToken");
                fail("token with a wrong client secret");
            }
            catch (SQLException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("Login failed") && e.getMessage().contains("invalid client credentials"));
            }
        }
        finally
        {
            c.close();
        }
        c = DmlTest.connect(sf, APP);
        try
        {
            String code = authorize(exec(c, "EXEC GetOAuthAuthorizationURL @State = 's1'", "Url")[0], "bob@example.com", "Builder2");
            // The first exchange of this code succeeds; the second, with the same code, must fail
            // with "invalid authorization code".
            exec(c, "EXEC GetOAuthAccessToken @Verifier = '" + code + "'", "OAuthAccessToken");
            try
            {
                exec(c, "EXEC GetOAuthAccessToken @Verifier = '" + code + "'", "OAuthAccessToken");
                fail("a code used twice");
            }
            catch (SQLException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("invalid authorization code"));
            }
        }
        finally
        {
            c.close();
        }
        // base ends with "InitiateOAuth=", and each case appends a mode: REFRESH with an unknown
        // refresh token, OFF with no access token, and GETANDREFRESH with neither a refresh token
        // nor a verifier.
        String base = "jdbc:salesforce:AuthScheme=OAuth" + APP + ";LoginURL=" + sf.getBaseUrl() + "/;InitiateOAuth=";
        String badRefresh = ConnectTest.connectError(base + "REFRESH;OAuthRefreshToken=5AepNoSuchToken");
        assertTrue(badRefresh, badRefresh.contains("expired access/refresh token"));
        String noToken = ConnectTest.connectError(base + "OFF");
        assertTrue(noToken, noToken.contains("OAuthAccessToken is required"));
        String nothing = ConnectTest.connectError(base + "GETANDREFRESH");
        assertTrue(nothing, nothing.contains("OAuthRefreshToken or the Verifier"));
    }
}
