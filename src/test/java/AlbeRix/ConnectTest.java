/*
 * Checks that a JDBC connection opened through DriverManager with a salesforce URL logs in to the
 * fixture's server sf over SOAP and fills the connection's config with the session id, the server
 * URL and the organization id. It also checks that a closed connection refuses statements. Other
 * tests check that a wrong password, an empty user and an unreachable login host each fail with a
 * message from their cause. A last test checks that running SYS_CONNECT.RSD with a session id the
 * server never issued throws an AuthException coded GetUserInformation.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/** Connecting through DriverManager logs in over SOAP and tests the session. */
public class ConnectTest extends StandInFixture
{
    /**
     * Builds a connection URL whose LoginURL is sf's base URL with a trailing slash, in the form
     * jdbc:salesforce:User=u;Password=p;SecurityToken=t;LoginURL=<base>/.
     */
    private static String url(String user, String password, String token)
    {
        return "jdbc:salesforce:User=" + user + ";Password=" + password + ";SecurityToken=" + token
            + ";LoginURL=" + sf.getBaseUrl() + "/";
    }

    /**
     * Returns the SQLException message from a connect that must fail, closing the connection if
     * one opens; a successful connect fails the test.
     */
    static String connectError(String url)
    {
        try
        {
            DriverManager.getConnection(url).close();
        }
        catch (SQLException e)
        {
            return e.getMessage();
        }
        fail("connected with " + url);
        // fail always throws, so this return only satisfies the compiler.
        return null;
    }

    @Test
    public void connectLogsInAndTestsTheSession() throws Exception
    {
        Connection c = DriverManager.getConnection(url("alice@example.com", "Wonderland1", "ALICETOKEN42"));
        try
        {
            assertTrue(c instanceof SalesforceJdbcConnection);
            // The driver's connection class exposes the config that the login filled.
            ConnectionConfig config = ((SalesforceJdbcConnection) c).getConfig();
            // the session of the SOAP login is the one the stand-in knows, and getUserInfo (SYS_CONNECT) ran with it
            String sessionId = config.getProperty("_sessionid");
            assertNotNull(sessionId);
            assertTrue(sf.sessions.containsKey(sessionId));
            // The server URL returned by login must lie under the SOAP path of API version 58.0 on
            // sf's own host.
            assertTrue(config.getProperty("_serverurl").startsWith(sf.getBaseUrl() + "/services/Soap/c/58.0/"));
            // The organization id comes from the session info, not from the plain properties.
            assertEquals(sf.getOrganizationId(), config.getSessionInfo().getAttribute("_sforganizationid"));
        }
        finally
        {
            c.close();
        }
        // close must mark the connection closed, and createStatement must then throw; reaching
        // fail means a statement was made anyway.
        assertTrue(c.isClosed());
        try
        {
            c.createStatement();
            fail("statement on a closed connection");
        }
        catch (SQLException expected)
        {
        }
    }

    @Test
    public void userAndPasswordComeFromTheUrlOrTheProperties() throws Exception
    {
        // carol has no security token; the LoginURL without a path gets the SOAP path of the API version
        String url = "jdbc:salesforce:LoginURL=" + sf.getBaseUrl();
        // User and password here come from DriverManager's arguments rather than from the URL.
        Connection c = DriverManager.getConnection(url, "carol@example.com", "Singer3");
        c.close();
    }

    @Test
    public void loginFailuresCarryTheirCause()
    {
        // A wrong password must surface the server's INVALID_LOGIN fault text unchanged.
        assertEquals("INVALID_LOGIN: Invalid username, password, security token; or user locked out.",
            connectError(url("alice@example.com", "wrong", "ALICETOKEN42")));
        // an empty user fails before any call
        int sessions = sf.sessions.size();
        assertEquals("Login failed: You must provide a user and password to login.",
            connectError(url("", "Wonderland1", "ALICETOKEN42")));
        // An unchanged session count shows that no login reached the server.
        assertEquals(sessions, sf.sessions.size());
        // Port 1 on the loopback address is expected to refuse the connection, and the message
        // must name that host and port.
        String message = connectError("jdbc:salesforce:User=u;Password=p;LoginURL=http://127.0.0.1:1/");
        assertTrue(message, message.contains("127.0.0.1:1"));
    }

    @Test
    public void testingAnUnknownSessionFailsWithTheServersFault() throws Exception
    {
        SalesforceJdbcConnection c = (SalesforceJdbcConnection) DriverManager.getConnection(
            url("bob@example.com", "Builder2", "BOBTOKEN77"));
        try
        {
            // Overwriting the session id in the config makes the script call the server with a
            // session it never issued.
            c.getConfig().setProperty("_sessionid", "00Dunknown");
            // Running SYS_CONNECT.RSD directly with GET, an empty DataRow and a context from the
            // connection's data access makes the failure come from the session test rather than
            // from login.
            ScriptEngine.load("SYS_CONNECT.RSD").run("GET", new DataRow(), c.getDataAccess().createContext(new DataRow()));
            fail("tested an unknown session");
        }
        catch (AuthException e)
        {
            // The error code names the SOAP call that failed, and the message carries the server's
            // fault code first.
            assertEquals("GetUserInformation", e.getCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("INVALID_SESSION_ID:"));
        }
        finally
        {
            c.close();
        }
    }
}
