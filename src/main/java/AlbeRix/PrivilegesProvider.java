/*
 * Registers itself as the USER_PRIVILEGES table and builds its rows afresh on each call: a header
 * row of column names, then one row per key of the server's user manager.
 */
package AlbeRix;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the grants of a MySqlServer (INFORMATION_SCHEMA USER_PRIVILEGES): every user may read.
 */
public class PrivilegesProvider extends BaseProvider {
    private MySqlServer server;

    public PrivilegesProvider(MySqlServer server) {
        super(server.databases, server.userManager);
        this.server = server;
    }

    public void addTables(Hashtable tables) {
        tables.put("USER_PRIVILEGES", this);
    }

    public Vector<String[]> rows(String table) {
        Vector<String[]> rows = new Vector<String[]>();
        rows.add(new String[] { "GRANTEE", "PRIVILEGE_TYPE" });
        for (Enumeration<String> e = server.userManager.keys(); e.hasMoreElements();) {
            // Each user gets one SELECT grant from any host, written as 'name'@'%'; the table
            // argument is not consulted.
            rows.add(new String[] { "'" + e.nextElement() + "'@'%'", "SELECT" });
        }
        return rows;
    }
}
