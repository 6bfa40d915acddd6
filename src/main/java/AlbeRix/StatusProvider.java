package AlbeRix;

/**
 * Provides the answer to SHOW STATUS of a MySqlServer.
 */
public class StatusProvider {
    private MySqlServer server;

    public StatusProvider(MySqlServer server) {
        this.server = server;
    }
}
