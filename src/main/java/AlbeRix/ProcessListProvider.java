/*
 * Registers itself as the PROCESSLIST table and builds its rows afresh on each call: a header row,
 * then one row per entry of the server's sessions.
 */
package AlbeRix;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the answer to SHOW PROCESSLIST of a MySqlServer (INFORMATION_SCHEMA PROCESSLIST).
 */
public class ProcessListProvider extends BaseProvider {
    private MySqlServer server;

    public ProcessListProvider(MySqlServer server) {
        super(server.databases, server.userManager);
        this.server = server;
    }

    public void addTables(Hashtable tables) {
        tables.put("PROCESSLIST", this);
    }

    public Vector<String[]> rows(String table) {
        Vector<String[]> rows = new Vector<String[]>();
        rows.add(new String[] { "ID", "USER", "DB", "COMMAND" });
        for (Enumeration<ByteOutput> e = server.sessions.elements(); e.hasMoreElements();) {
            // Each session element is cast to MySqlSession, so every entry in sessions must be
            // one; COMMAND is always reported as Query.
            MySqlSession s = (MySqlSession) e.nextElement();
            rows.add(new String[] { s.id, s.user, s.database, "Query" });
        }
        return rows;
    }
}
