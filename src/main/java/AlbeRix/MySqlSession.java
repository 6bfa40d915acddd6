package AlbeRix;

/**
 * One MySQL client session of a MySqlServer: receives the client's bytes and answers them.
 */
public class MySqlSession implements SessionHandler {
    private MySqlServer server;
    private String id;
    private UserManager userManager;
    private ProviderRegistry providers;
    private SessionOptions options;

    public MySqlSession(MySqlServer server, String id, UserManager userManager, ProviderRegistry providers) {
        this.server = server;
        this.id = id;
        this.userManager = userManager;
        this.providers = providers;
    }

    public void setOptions(SessionOptions options) {
        this.options = options;
    }

    /** Handles bytes received from the client (MySQL wire protocol). */
    public void write(byte[] b, int offset, int len) {
        throw new UnsupportedOperationException();
    }

    public void flush() {
        throw new UnsupportedOperationException();
    }
}
