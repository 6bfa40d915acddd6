/*
 * Answers server-variable lookups from a fixed name/value table. addTables registers this provider
 * under both GLOBAL_VARIABLES and SESSION_VARIABLES, and rows ignores the table name, so both
 * tables list the same pairs through the inherited pairs helper with the columns VARIABLE_NAME and
 * VARIABLE_VALUE.
 */
package AlbeRix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the answers to SELECT @@var and SHOW VARIABLES of a MySqlServer (INFORMATION_SCHEMA
 * GLOBAL_VARIABLES and SESSION_VARIABLES).
 */
public class VariablesProvider extends BaseProvider {
    /**
     * These pairs are fixed and not read from any live setting; an entry added here appears in
     * both tables.
     */
    private static final String[][] VARIABLES = { { "version", "8.0.36" }, { "version_comment", "AlbeRix MySQL Remoting" },
            { "protocol_version", "10" }, { "auto_increment_increment", "1" }, { "autocommit", "1" },
            { "character_set_client", "utf8mb4" }, { "character_set_connection", "utf8mb4" },
            { "character_set_results", "utf8mb4" }, { "character_set_server", "utf8mb4" },
            { "collation_connection", "utf8mb4_0900_ai_ci" }, { "collation_server", "utf8mb4_0900_ai_ci" },
            { "init_connect", "" }, { "interactive_timeout", "28800" }, { "license", "Commercial" },
            { "lower_case_table_names", "0" }, { "max_allowed_packet", "16777216" }, { "net_write_timeout", "60" },
            { "performance_schema", "0" }, { "sql_mode", "" }, { "system_time_zone", "UTC" }, { "time_zone", "SYSTEM" },
            { "transaction_isolation", "REPEATABLE-READ" }, { "wait_timeout", "28800" } };

    private MySqlServer server;

    public VariablesProvider(MySqlServer server) {
        // The server's databases and user manager are handed to the base provider.
        super(server.databases, server.userManager);
        this.server = server;
    }

    public void addTables(Hashtable tables) {
        tables.put("GLOBAL_VARIABLES", this);
        tables.put("SESSION_VARIABLES", this);
    }

    public Vector<String[]> rows(String table) {
        return pairs("VARIABLE_NAME", "VARIABLE_VALUE", VARIABLES);
    }
}
