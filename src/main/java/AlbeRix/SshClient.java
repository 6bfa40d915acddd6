/*
 * Opens a JSch session with the settings held in its fields, runs one command over an exec channel
 * and collects its output. Standard output goes to the listener's writeBytes and is returned
 * decoded as UTF-8. Standard error goes to writeErrorBytes only when it is non-empty. The cipher,
 * MAC and compression lists from SshComponent are first reduced to the names JSch knows.
 */
package AlbeRix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * SSH client that runs a command on a server; engine behind SshSession. The command's stdout
 * goes to writeBytes and its stderr to writeErrorBytes.
 */
public class SshClient extends SshComponent {
    public boolean configuring;

    private SessionListener events;
    private Object owner;
    private boolean enabled;
    /**
     * In seconds; multiplied by 1000 for the connect call, so 30 gives 30000 ms.
     */
    private int timeout;
    /**
     * A value of 2 restricts authentication to password; any other value lets public key and
     * keyboard-interactive be tried first.
     */
    private int authMode;
    private String user = "";
    private int port = 22;
    private String host = "";
    private int proxyType;
    private String password = "";

    public SshClient(SessionListener events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setEnabled(boolean enabled) throws SshException {
        this.enabled = enabled;
    }

    public void setTimeout(int timeout) throws SshException {
        this.timeout = timeout;
    }

    public void setAuthMode(int authMode) throws SshException {
        this.authMode = authMode;
    }

    public void setUser(String user) throws SshException {
        this.user = user;
    }

    public void setPort(int port) throws SshException {
        this.port = port;
    }

    public void setHost(String host) throws SshException {
        this.host = host;
    }

    public void setPassword(String password) throws SshException {
        this.password = password;
    }

    public void setProxyType(int proxyType) throws SshException {
        this.proxyType = proxyType;
    }

    /** Runs the command on the server and returns its output. */
    public String executeCommand(String command) throws SshException {
        // Fails with code 1030 before any connection is attempted.
        if (host.length() == 0) {
            throw new SshException(1030, "No SSH host set");
        }
        try {
            Session session = new JSch().getSession(user, host, port);
            session.setPassword(password);
            // no known-hosts list is configured, so any host key is taken
            session.setConfig("StrictHostKeyChecking", "no");
            session.setConfig("PreferredAuthentications", authMode == 2 ? "password" : "publickey,keyboard-interactive,password");
            // Pairs of a JSch config key prefix and the user's comma-separated list.
            String[] lists = { "cipher", encryptionAlgorithms, "mac", macAlgorithms, "compression", compressionAlgorithms };
            for (int i = 0; i < lists.length; i += 2) {
                String supported = "";
                // Names JSch does not know, other than none, are dropped: with foo unknown,
                // "aes128-ctr,foo" becomes "aes128-ctr". When nothing remains, the key is not set
                // and JSch's default is kept.
                String[] names = lists[i + 1].split(",");
                for (int n = 0; n < names.length; n++) {
                    if (JSch.getConfig(names[n]) != null || names[n].equals("none")) {
                        supported += (supported.length() > 0 ? "," : "") + names[n];
                    }
                }
                if (supported.length() > 0) {
                    // The same list is offered in both directions.
                    session.setConfig(lists[i] + ".c2s", supported);
                    session.setConfig(lists[i] + ".s2c", supported);
                }
            }
            session.connect(timeout * 1000);
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            // The stream is taken before the channel connects, so output is captured from the
            // start.
            InputStream in = channel.getInputStream();
            channel.connect();
            // Blocks until the remote command closes its output.
            byte[] out = in.readAllBytes();
            channel.disconnect();
            session.disconnect();
            // Listeners are called only after both channel and session are closed.
            events.writeBytes(out);
            if (err.size() > 0) {
                events.writeErrorBytes(err.toByteArray());
            }
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Every failure, including one thrown by a listener, is logged and rethrown with code
            // 1031.
            events.logError(1031, SshException.describe(ex));
            throw new SshException(1031, "SSH command failed: " + SshException.describe(ex));
        }
    }
}
