/*
 * Starts one MySqlServer on a free local port for the whole class, with a single account and a
 * self-signed TLS key, and drives it through MySQL Connector/J over JDBC. Each test opens its own
 * connection from the shared url. The tests check query answers, the error codes of rejected
 * statements, what driver metadata and the mysql client read, TLS negotiation and refused logins.
 * The server and key store are static so that the TLS test can trust the same key the server
 * presents. Shutdown runs once, after all tests.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MySQL wire-protocol server read by MySQL Connector/J. */
public class MySqlServerTest {
    /**
     * Shared by every test. sslWhenSettingsAsk turns its UseSSL option off, which the other tests
     * do not notice because their url disables SSL.
     */
    private static MySqlServer server;
    private static String url;
    /**
     * Holds the server's self-signed certificate, so the raw TLS client in sslWhenSettingsAsk can
     * build its trust store from it.
     */
    private static KeyStore keys;

    /** Serves as the code does after its licence check, which the test does not pass. */
    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
        // can bind that number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new MySqlServer();
        server.setOption("ListeningPort", Integer.valueOf(port));
        server.userManager.put("reader", "s3cret");
        server.registerProviders();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The key store password must match the one given to kmf.init below, or the key manager
        // cannot read the private key.
        keys = ProtocolComponentsTest.selfSigned("localhost", "pw".toCharArray());
        kmf.init(keys, "pw".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.setSslContext(tls);
        server.start();
        // sslMode=DISABLED keeps the driver from asking for TLS; sslWhenSettingsAsk swaps the word
        // for REQUIRED to test the other path.
        url = "jdbc:mysql://127.0.0.1:" + port + "/?sslMode=DISABLED";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void sessionRules() throws Exception {
        Connection c = DriverManager.getConnection(url, "reader", "s3cret");
        Statement st = c.createStatement();
        // One row mixing an aliased server variable, a string literal, a number and DATABASE(),
        // which is null because no schema is selected yet.
        ResultSet rs = st.executeQuery("SELECT @@version AS v, 'x', 7, DATABASE()");
        assertTrue(rs.next());
        assertEquals("8.0.36", rs.getString("v"));
        assertEquals("x", rs.getString(2));
        assertEquals(7, rs.getInt(3));
        assertNull(rs.getString(4));
        rs = st.executeQuery("SHOW PROCESSLIST");
        assertTrue(rs.next());
        assertEquals("reader", rs.getString("USER"));
        // Without USE, an unqualified table name has no schema, so MySQL error 1046 (no database
        // selected) is expected.
        assertError(st, "SELECT * FROM TABLES", 1046);
        // Selects information_schema so that the unqualified names that follow resolve there.
        st.execute("USE information_schema");
        rs = st.executeQuery("SELECT VARIABLE_VALUE FROM GLOBAL_VARIABLES WHERE VARIABLE_NAME = 'wait_timeout'");
        assertTrue(rs.next());
        assertEquals(28800, rs.getInt(1));
        // 1146 for an unknown table, 1054 for an unknown column, 1064 for a statement the server
        // rejects as syntax, 1049 for an unknown database; isValid then checks the connection
        // survived them all.
        assertError(st, "SELECT * FROM nothing", 1146);
        assertError(st, "SELECT nope FROM ENGINES", 1054);
        assertError(st, "DELETE FROM ENGINES", 1064);
        assertError(st, "USE nowhere", 1049);
        assertTrue(c.isValid(2));
        c.close();
    }

    /** What Connector/J's metadata and the mysql client ask of INFORMATION_SCHEMA and mysql, and SHOW in their answer forms. */
    @Test
    public void clientReadsInformationSchemaAndMysql() throws Exception {
        Connection c = DriverManager.getConnection(url, "reader", "s3cret");
        // The driver builds its catalog list from the server's schema list, and INFORMATION_SCHEMA
        // must come back as the first row.
        ResultSet rs = c.getMetaData().getCatalogs();
        assertTrue(rs.next());
        assertEquals("INFORMATION_SCHEMA", rs.getString("TABLE_CAT"));
        Statement st = c.createStatement();
        // The mysql client sends this query on connect; with no alias, the column label must be
        // the expression text itself.
        rs = st.executeQuery("select @@version_comment limit 1");
        assertEquals("@@version_comment", rs.getMetaData().getColumnLabel(1));
        rs = st.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'mysql'");
        assertTrue(rs.next());
        assertEquals("mysql", rs.getString(1));
        assertFalse(rs.next());
        // Descending order must put mysql ahead of INFORMATION_SCHEMA, and LIMIT 1 must leave
        // exactly one row.
        rs = st.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY SCHEMA_NAME DESC LIMIT 1");
        assertTrue(rs.next());
        assertEquals("mysql", rs.getString(1));
        assertFalse(rs.next());
        rs = st.executeQuery("SELECT User, Host FROM mysql.user");
        assertTrue(rs.next());
        assertEquals("reader", rs.getString("User"));
        // The account is reported for any host, written as %.
        assertEquals("%", rs.getString(2));
        rs = st.executeQuery("SHOW DATABASES");
        assertEquals("1 Database", rs.getMetaData().getColumnCount() + " " + rs.getMetaData().getColumnLabel(1));
        // SHOW TABLES also needs a selected schema, like the unqualified SELECT in sessionRules.
        assertError(st, "SHOW TABLES", 1046);
        st.execute("USE mysql");
        rs = st.executeQuery("SHOW TABLES");
        assertEquals("1 Tables_in_mysql", rs.getMetaData().getColumnCount() + " " + rs.getMetaData().getColumnLabel(1));
        // Counts the SHOW TABLES rows up, then the TABLES rows for mysql down; zero means both
        // list the same number of tables.
        int n = 0;
        while (rs.next()) {
            n++;
        }
        rs = st.executeQuery("SELECT TABLE_NAME FROM TABLES WHERE TABLE_SCHEMA = 'mysql'");
        while (rs.next()) {
            n--;
        }
        assertEquals(0, n);
        c.close();
    }

    /** TLS when the client asks and the settings allow it. */
    @Test
    public void sslWhenSettingsAsk() throws Exception {
        // The same url with sslMode=REQUIRED, so the driver must upgrade to TLS before it logs in.
        String required = url.replace("DISABLED", "REQUIRED");
        Connection c = DriverManager.getConnection(required, "reader", "s3cret");
        ResultSet rs = c.createStatement().executeQuery("SELECT CONNECTION_ID()");
        assertTrue(rs.next());
        c.close();
        // the SSLRequest and the ClientHello in one write, as openssl s_client -starttls mysql sends them
        final Socket raw = new Socket("127.0.0.1", Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"))) {
            private OutputStream out;

            // Wraps the stream once, on the first request, so every later caller writes through
            // the same filter.
            public synchronized OutputStream getOutputStream() throws IOException {
                if (out == null) {
                    out = new FilterOutputStream(super.getOutputStream()) {
                        // This 36-byte prefix, zero past its first six bytes, is sent ahead of
                        // whatever the first write carries and is then emptied. The TLS
                        // ClientHello therefore shares one write with it, and later writes pass
                        // through unchanged.
                        private byte[] sslRequest = Arrays.copyOf(new byte[] { 32, 0, 0, 1, 0, 0x0a }, 36);

                        public void write(byte[] b, int off, int len) throws IOException {
                            byte[] all = Arrays.copyOf(sslRequest, sslRequest.length + len);
                            System.arraycopy(b, off, all, sslRequest.length, len);
                            sslRequest = new byte[0];
                            super.out.write(all);
                        }
                    };
                }
                return out;
            }
        };
        // Five seconds bound every read, so a silent server fails the test instead of hanging it.
        raw.setSoTimeout(5000);
        // Reads and discards the server's greeting before anything is written.
        raw.getInputStream().read(new byte[4096]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Trusts the certificates in the server's own key store, so the self-signed one passes the
        // handshake.
        tmf.init(keys);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // Layers TLS over the socket that is already connected; true makes closing tls also close
        // raw. The handshake's first write is the one the filter prefixes.
        SSLSocket tls = (SSLSocket) client.getSocketFactory().createSocket(raw, "localhost", raw.getPort(), true);
        tls.startHandshake();
        // the login goes on over TLS: reader without a password is refused
        byte[] login = Arrays.copyOf(new byte[] { 40, 0, 0, 2, 0, 0x0a }, 44);
        System.arraycopy("reader".getBytes("US-ASCII"), 0, login, 36, 6);
        tls.getOutputStream().write(login);
        byte[] reply = new byte[64];
        tls.getInputStream().read(reply);
        // Reads an error code only if byte 4 is 0xff, from bytes 5 and 6 low byte first: 0x15,
        // 0x04 gives 21 + 4*256 = 1045. Any other reply yields 0 and fails.
        assertEquals(1045, (reply[4] & 255) == 0xff ? (reply[5] & 255) | (reply[6] & 255) << 8 : 0);
        tls.close();
        // With SSL turned off on the running server, a client that requires TLS must fail with a
        // message naming SSL.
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
            // A wrong password must give 1045 with SQLState 28000, the MySQL pair for access
            // denied.
            DriverManager.getConnection(url, "reader", "wrong");
            fail();
        } catch (SQLException ex) {
            assertEquals(1045, ex.getErrorCode());
            assertEquals("28000", ex.getSQLState());
        }
        try {
            // A fresh server given a trial key fails its check with the code checkLicense.
            new MySqlServer().checkLicense("TRIAL", "X");
            fail();
        } catch (AuthException ex) {
            assertEquals("checkLicense", ex.getCode());
        }
    }

    /**
     * fail throws AssertionError, not SQLException. A statement that succeeds therefore escapes
     * the catch and fails the test with the SQL as its message.
     */
    private static void assertError(Statement st, String sql, int code) {
        try {
            st.execute(sql);
            fail(sql);
        } catch (SQLException ex) {
            assertEquals(sql, code, ex.getErrorCode());
        }
    }
}
