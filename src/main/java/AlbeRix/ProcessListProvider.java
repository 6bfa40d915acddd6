package AlbeRix;

/**
 * Provides the answer to SHOW PROCESSLIST of a MySqlServer.
 */
public class ProcessListProvider {
    private MySqlServer server;

    public ProcessListProvider(MySqlServer server) {
        this.server = server;
    }
}
