package AlbeRix;

/**
 * Provides the grants of a MySqlServer.
 */
public class PrivilegesProvider {
    private MySqlServer server;

    public PrivilegesProvider(MySqlServer server) {
        this.server = server;
    }
}
