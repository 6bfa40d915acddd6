package AlbeRix;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MySQL wire-protocol server read by MySQL Connector/J (job C31). */
public class MySqlServerTest {
    private static MySqlServer server;
    private static String url;

    /** Serves as the code does after its licence check, which the test does not pass. */
    @BeforeClass
    public static void start() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new MySqlServer();
        server.setOption("ListeningPort", Integer.valueOf(port));
        server.userManager.put("reader", "s3cret");
        server.registerProviders();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ProtocolComponentsTest.selfSigned("localhost", "pw".toCharArray()), "pw".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.setSslContext(tls);
        server.start();
        url = "jdbc:mysql://127.0.0.1:" + port + "/?sslMode=DISABLED";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void clientReadsInformationSchemaAndMysql() throws Exception {
        Connection c = DriverManager.getConnection(url, "reader", "s3cret");
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'mysql'");
        assertTrue(rs.next());
        assertEquals("mysql", rs.getString(1));
        assertFalse(rs.next());
        rs = st.executeQuery("SELECT User, Host FROM mysql.user");
        assertTrue(rs.next());
        assertEquals("reader", rs.getString("User"));
        assertEquals("%", rs.getString(2));
        c.close();
    }

    @Test
    public void sessionRules() throws Exception {
        Connection c = DriverManager.getConnection(url, "reader", "s3cret");
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT @@version AS v, 'x', 7, DATABASE()");
        assertTrue(rs.next());
        assertEquals("8.0.36", rs.getString("v"));
        assertEquals("x", rs.getString(2));
        assertEquals(7, rs.getInt(3));
        assertNull(rs.getString(4));
        rs = st.executeQuery("SHOW PROCESSLIST");
        assertTrue(rs.next());
        assertEquals("reader", rs.getString("USER"));
        assertError(st, "SELECT * FROM TABLES", 1046);
        st.execute("USE information_schema");
        rs = st.executeQuery("SELECT VARIABLE_VALUE FROM GLOBAL_VARIABLES WHERE VARIABLE_NAME = 'wait_timeout'");
        assertTrue(rs.next());
        assertEquals(28800, rs.getInt(1));
        assertError(st, "SELECT * FROM nothing", 1146);
        assertError(st, "SELECT nope FROM ENGINES", 1054);
        assertError(st, "DELETE FROM ENGINES", 1064);
        assertError(st, "USE nowhere", 1049);
        assertTrue(c.isValid(2));
        c.close();
    }

    /** TLS when the client asks and the settings allow it. */
    @Test
    public void sslWhenSettingsAsk() throws Exception {
        String required = url.replace("DISABLED", "REQUIRED");
        Connection c = DriverManager.getConnection(required, "reader", "s3cret");
        ResultSet rs = c.createStatement().executeQuery("SELECT CONNECTION_ID()");
        assertTrue(rs.next());
        c.close();
        server.setOption("UseSSL", "false");
        try {
            DriverManager.getConnection(required, "reader", "s3cret");
            fail();
        } catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("SSL"));
        }
    }

    @Test
    public void refusals() throws Exception {
        try {
            DriverManager.getConnection(url, "reader", "wrong");
            fail();
        } catch (SQLException ex) {
            assertEquals(1045, ex.getErrorCode());
            assertEquals("28000", ex.getSQLState());
        }
        try {
            new MySqlServer().checkLicense("TRIAL", "X");
            fail();
        } catch (AuthException ex) {
            assertEquals("checkLicense", ex.getCode());
        }
    }

    private static void assertError(Statement st, String sql, int code) {
        try {
            st.execute(sql);
            fail(sql);
        } catch (SQLException ex) {
            assertEquals(sql, code, ex.getErrorCode());
        }
    }
}
