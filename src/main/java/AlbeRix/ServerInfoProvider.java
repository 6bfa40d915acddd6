package AlbeRix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the server information of a MySqlServer: its storage engine and character set
 * (INFORMATION_SCHEMA ENGINES and CHARACTER_SETS).
 */
public class ServerInfoProvider extends BaseProvider {
    private MySqlServer server;

    public ServerInfoProvider(MySqlServer server) {
        // Uses the server's own database list and user manager.
        super(server.databases, server.userManager);
        this.server = server;
    }

    /**
     * Both table names map to this provider; rows tells them apart by name.
     */
    public void addTables(Hashtable tables) {
        tables.put("ENGINES", this);
        tables.put("CHARACTER_SETS", this);
    }

    public Vector<String[]> rows(String table) {
        // Any table name other than ENGINES gets the character-set row.
        if (table.equals("ENGINES")) {
            return pairs("ENGINE", "SUPPORT", new String[][] { { "MEMORY", "DEFAULT" } });
        }
        return pairs("CHARACTER_SET_NAME", "DEFAULT_COLLATE_NAME", new String[][] { { "utf8mb4", "utf8mb4_0900_ai_ci" } });
    }
}
