/*
 * Both GLOBAL_STATUS and SESSION_STATUS map to this one provider, so the two tables list the same
 * name/value rows. Those rows are the seconds since the provider was built and the number of
 * server sessions.
 */
package AlbeRix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the answer to SHOW STATUS of a MySqlServer (INFORMATION_SCHEMA GLOBAL_STATUS and
 * SESSION_STATUS).
 */
public class StatusProvider extends BaseProvider {
    private MySqlServer server;
    /**
     * Uptime is measured from this moment, when the provider is constructed.
     */
    private long started = System.currentTimeMillis();

    public StatusProvider(MySqlServer server) {
        super(server.databases, server.userManager);
        this.server = server;
    }

    public void addTables(Hashtable tables) {
        tables.put("GLOBAL_STATUS", this);
        tables.put("SESSION_STATUS", this);
    }

    public Vector<String[]> rows(String table) {
        // The table argument is not consulted. Integer division truncates, so 2999 ms elapsed
        // gives Uptime 2.
        return pairs("VARIABLE_NAME", "VARIABLE_VALUE", new String[][] {
                { "Uptime", "" + (System.currentTimeMillis() - started) / 1000 },
                { "Threads_connected", "" + server.sessions.size() } });
    }
}
