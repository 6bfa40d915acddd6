package AlbeRix;

/**
 * SSH client that runs a command on a server; engine behind SshSession. The command's stdout
 * goes to writeBytes and its stderr to writeErrorBytes.
 */
public class SshClient extends SshComponent {
    public boolean configuring;

    private SessionListener events;
    private Object owner;
    private boolean enabled;
    private int timeout;
    private int authMode;
    private String user = "";
    private int port = 22;
    private String host = "";
    private int proxyType;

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

    public void setProxyType(int proxyType) throws SshException {
        this.proxyType = proxyType;
    }

    /** Runs the command on the server and returns its output. */
    public String executeCommand(String command) throws SshException {
        throw new UnsupportedOperationException();
    }
}
