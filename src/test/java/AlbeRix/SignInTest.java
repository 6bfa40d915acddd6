package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs D14 and P9: SSO through identity providers, OAuth and JWT connections, the OAuth procedures. */
public class SignInTest
{
    private static SalesforceStandIn salesforce;
    private static OktaStandIn okta;
    private static AdfsStandIn adfs;

    @BeforeClass
    public static void startStandIns() throws Exception
    {
        salesforce = SalesforceStandIn.start(0);
        okta = new OktaStandIn(salesforce.getBaseUrl());
        okta.addUser("alice@example.com", "OktaPass1");
        okta.listen(0);
        adfs = new AdfsStandIn();
        adfs.addUser("bob@example.com", "AdfsPass2");
        adfs.listen(0);
        salesforce.oauth.trust(okta.getPublicKey());
        salesforce.oauth.trust(adfs.getPublicKey());
    }

    @AfterClass
    public static void stopStandIns()
    {
        salesforce.stop();
        okta.stop();
        adfs.stop();
    }

    private static String sso(String idp, String user, String password, String loginUrl)
    {
        return "jdbc:salesforce:AuthScheme=SSO;User=" + user + ";Password=" + password + ";SSOLoginURL=" + loginUrl
            + ";SSOExchangeUrl=" + salesforce.getBaseUrl() + "/services/oauth2/token;SSOProperties='IDPName=" + idp
            + ";RelyingParty=" + salesforce.getBaseUrl() + "';LoginURL=" + salesforce.getBaseUrl() + "/";
    }

    /** The user of the connection's session; a query runs with it. */
    static String userOf(Connection c) throws SQLException
    {
        ResultSet rs = c.createStatement().executeQuery("SELECT Name FROM Account");
        assertTrue(rs.next());
        return salesforce.sessions.get(((SalesforceJdbcConnection) c).getConfig().getProperty("_sessionid")).user.get("Username");
    }

    @Test
    public void ssoLogsInThroughTheIdentityProvider() throws Exception
    {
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
    }

    @Test
    public void ssoRefusesWrongPasswordsAndUntrustedAssertions() throws Exception
    {
        String oktaError = ConnectTest.connectError(sso("Okta", "alice@example.com", "wrong", okta.getBaseUrl() + "/home/salesforce/0oa1sfdc/46"));
        assertTrue(oktaError, oktaError.contains("SSO Login failed") && oktaError.contains("E0000004"));
        String adfsError = ConnectTest.connectError(sso("ADFS", "bob@example.com", "wrong", adfs.getBaseUrl() + "/adfs/services/trust/13/usernamemixed"));
        assertTrue(adfsError, adfsError.contains("MSIS7068: Access denied."));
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
        String noExchange = ConnectTest.connectError("jdbc:salesforce:AuthScheme=SSO;User=a;Password=b;SSOLoginURL=http://127.0.0.1:1/;LoginURL=" + salesforce.getBaseUrl() + "/");
        assertTrue(noExchange, noExchange.contains("OAuth Token Endpoint"));
        String unknownIdp = ConnectTest.connectError(sso("Shibboleth", "a", "b", okta.getBaseUrl()));
        assertTrue(unknownIdp, unknownIdp.contains("correct IDPName"));
    }
}
