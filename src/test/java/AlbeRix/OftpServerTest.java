/*
 * Runs an OftpServer on a free local port for each test and plays the remote peer over a plain
 * socket, framing each command with a four-byte length header. The listener is a dynamic proxy
 * that logs each callback name into events and steers two decisions: refusing a password and
 * answering a file with a negative receipt. Tests log in with connect and send a file with
 * sendFile. They then exchange single-letter commands and check the fixed-width fields of each
 * reply and the order of callbacks. waitFor polls the log because the session closes after the
 * test's last command has been sent.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OFTP2 server receiving a file from a peer played by a socket client of the test. */
public class OftpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the listener and read by the test thread while it polls; Vector synchronizes each
     * call.
     */
    private final Vector<String> events = new Vector<String>();
    private OftpServer server;
    private int port;
    /**
     * Set by connect and used by send and receive, so they always talk to the latest connection.
     */
    private DataInputStream in;
    private OutputStream out;

    /** A listener that records its events, refuses the password "BAD" and answers files named NEG* with reason 12. */
    @Before
    public void start() throws Exception {
        OftpServerListener listener = (OftpServerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { OftpServerListener.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // onMessageError entries carry their second argument, so a message error
                        // with code 691 is logged as onMessageError691.
                        events.add(m.getName() + (m.getName().equals("onMessageError") ? args[1] : ""));
                        // Clearing the first slot of the sixth argument refuses the login; the
                        // peer then gets a reply starting F04, as sessionRules checks.
                        if (m.getName().equals("onSessionStart") && args[2].equals("BAD")) {
                            ((boolean[]) args[5])[0] = false;
                        }
                        if (m.getName().equals("onFileReceived") && ((String) args[2]).startsWith("NEG")) {
                            // Sets the reason code for this connection, indexed by the callback's
                            // first argument, before the server answers; 12 comes back in the
                            // negative receipt.
                            server.handleProperty(new PropertyLine("OutgoingERPReasonCode[" + args[0] + "]=12"));
                        }
                        return null;
                    }
                });
        server = new OftpServer(listener, null);
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server.handleProperty(new PropertyLine("LocalPort=" + port));
        server.handleProperty(new PropertyLine("TempPath=" + tmp.getRoot()));
        // %VirtualFileName% is filled with the received name, so file ORDERS is stored as
        // in_ORDERS.txt under TempPath.
        server.handleProperty(new PropertyLine("ReceivedFileNameFormat=in_%VirtualFileName%.txt"));
        server.setServerSSID("O0013SERVER");
        server.setServerPassword("SRVPW");
        server.setListening(true);
    }

    @After
    public void stop() {
        // Stops accepting peers so the next test's server can take its own port.
        server.setListening(false);
    }

    @Test
    public void peerSendsFileAndGetsReceipt() throws Exception {
        String ssid = connect("PEERPW");
        // The server's reply holds its code, padded to 25 characters, from index 2 and its
        // password, padded to 8, from index 27.
        assertEquals("O0013SERVER", ssid.substring(2, 27).trim());
        assertEquals("SRVPW", ssid.substring(27, 35).trim());
        sendFile("ORDERS", "hello oftp");
        send("R");
        // The receipt starts with E and holds the file name from index 1, the peer code from index
        // 56 and the 20-byte SHA-1 of the content at index 108. The hash is compared as ISO-8859-1
        // text so each byte is one character.
        String eerp = receive();
        assertEquals('E', eerp.charAt(0));
        assertEquals("ORDERS", eerp.substring(1, 27).trim());
        assertEquals("O0013PEER", eerp.substring(56, 81).trim());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("hello oftp".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(new String(sha1, StandardCharsets.ISO_8859_1), eerp.substring(108, 128));
        send("P");
        assertEquals("R", receive());
        // Ends the session. The expected callback sequence below shows the listener saw the end
        // and then the close.
        send("F00000\r");
        waitFor("onSessionClosed");
        assertEquals("hello oftp", new String(Files.readAllBytes(new File(tmp.getRoot(), "in_ORDERS.txt").toPath())));
        assertEquals("[onSessionStart, onDataBlock, onFileReceived, onEndResponse, onSessionEnd, onSessionClosed]",
                events.toString());
    }

    @Test
    public void sessionRules() throws Exception {
        connect("PEERPW");
        sendFile("NEGATIVE", "x");
        send("R");
        String nerp = receive();
        assertEquals('N', nerp.charAt(0));
        // The negative receipt from the listener's NEG rule carries reason 12 in its last two
        // characters.
        assertEquals("12", nerp.substring(126, 128));
        send("P");
        assertEquals("R", receive());
        // The server answers Q with a reply starting F01, ends the session and logs message error
        // 691 to the listener.
        send("Q");
        assertEquals("F01", receive().substring(0, 3));
        waitFor("onSessionClosed");
        assertTrue(events.contains("onMessageError691"));
        // A per-connection property asked for an address with no session returns the empty string.
        assertEquals("", server.handleProperty(new PropertyLine("TempPath[127.0.0.1:1]")));

        assertEquals("F04", connect("BAD").substring(0, 3));

        // A blank SSID makes setListening(true) throw SshException 672, even though the server is
        // already listening from start.
        server.setServerSSID(" ");
        try {
            server.setListening(true);
            fail();
        } catch (SshException ex) {
            assertEquals(672, ex.getCode());
        }
    }

    /** Reads SSRM and sends SSID; answers the server's reply. */
    private String connect(String password) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
        assertEquals("IODETTE FTP READY \r", receive());
        // Peer code padded to 25 characters, password padded to 8, then fixed session fields and
        // 12 blanks, ending in a carriage return.
        send("X5" + pad("O0013PEER", 25) + pad(password, 8) + "04096SNNN999N" + pad("", 12) + "\r");
        return receive();
    }

    private void sendFile(String name, String content) throws IOException {
        // Names the file, padded to 26 characters, then gives fixed fields, the server's code as
        // destination and the peer's as origin; the reply must be 2 followed by zeros.
        send("H" + pad(name, 26) + "   202612121230000000" + pad("", 8) + pad("O0013SERVER", 25) + pad("O0013PEER", 25)
                + "U00000000000000000100000000000010000000000000000000000N0N000");
        assertEquals("200000000000000000", receive());
        // A byte with the top bit set, ORed with the length, precedes the text, so content must
        // fit in the low bits: "hello oftp" gives 0x8A. ISO-8859-1 in send turns that char into
        // exactly one byte.
        send("D" + (char) (0x80 | content.length()) + content);
        send("T0000000000000000100000000000000001");
        assertEquals("4N", receive());
    }

    private void send(String cmd) throws IOException {
        // The length counts the four header bytes: "R" is sent as 0x10 0x00 0x00 0x05 followed by
        // R.
        int length = cmd.length() + 4;
        out.write(new byte[] { 0x10, 0, (byte) (length >> 8), (byte) length });
        out.write(cmd.getBytes(StandardCharsets.ISO_8859_1));
    }

    private String receive() throws IOException {
        // The low three bytes of the header give the total length; four are subtracted for the
        // header already read.
        byte[] b = new byte[(in.readInt() & 0xffffff) - 4];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private void waitFor(String event) throws InterruptedException {
        // Waits at most 100 times 50 ms and then returns silently; the next assertion reports the
        // missing event.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(50);
        }
    }

    private static String pad(String text, int width) {
        // Left-aligns text in a field of width characters, so pad("PW", 4) is "PW  "; longer text
        // is not cut.
        return String.format("%-" + width + "s", text);
    }
}
