package AlbeRix;

/**
 * Provides the answers to SELECT @@var and SHOW VARIABLES of a MySqlServer.
 */
public class VariablesProvider {
    private MySqlServer server;

    public VariablesProvider(MySqlServer server) {
        this.server = server;
    }
}
