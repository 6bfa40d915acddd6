package AlbeRix;

/**
 * Provides the server information (@@version and the like) of a MySqlServer.
 */
public class ServerInfoProvider {
    private MySqlServer server;

    public ServerInfoProvider(MySqlServer server) {
        this.server = server;
    }
}
