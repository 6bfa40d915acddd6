package AlbeRix;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the INFORMATION_SCHEMA tables over the server's databases and users: SCHEMATA, TABLES
 * and the user table. Subclasses provide further tables. A table's rows are made when it is read;
 * the first row holds the column names.
 */
public class BaseProvider {
    private DatabaseList databases;
    private UserManager userManager;

    public BaseProvider(DatabaseList databases, UserManager userManager) {
        this.databases = databases;
        this.userManager = userManager;
    }

    /** Enters this provider's tables, by upper-case name, into a database's table set. */
    public void addTables(Hashtable tables) {
        // All three names map to this same provider; rows chooses the layout by name.
        tables.put("SCHEMATA", this);
        tables.put("TABLES", this);
        tables.put("USER", this);
    }

    /** The rows of one of this provider's tables. */
    public Vector<String[]> rows(String table) {
        Vector<String[]> rows = new Vector<String[]>();
        // USER lists every user name, with % as its host.
        if (table.equals("USER")) {
            rows.add(new String[] { "Host", "User" });
            for (Enumeration<String> e = userManager.keys(); e.hasMoreElements();) {
                rows.add(new String[] { "%", e.nextElement() });
            }
            return rows;
        }
        // Any name other than USER and SCHEMATA gets the TABLES layout.
        boolean schemata = table.equals("SCHEMATA");
        // The first row holds the column names.
        rows.add(schemata ? new String[] { "CATALOG_NAME", "SCHEMA_NAME", "DEFAULT_CHARACTER_SET_NAME" }
                : new String[] { "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE" });
        Vector<DatabaseEntry> list = databases.list();
        for (int i = 0; i < list.size(); i++) {
            DatabaseEntry db = list.elementAt(i);
            if (schemata) {
                rows.add(new String[] { "def", db.getName(), "utf8mb4" });
                continue;
            }
            // One row per table of each database, in the Hashtable's key order, which is unsorted.
            for (Enumeration e = db.getTables().keys(); e.hasMoreElements();) {
                rows.add(new String[] { "def", db.getName(), (String) e.nextElement(), "SYSTEM VIEW" });
            }
        }
        return rows;
    }

    /** A table of name/value rows under the given column names. */
    static Vector<String[]> pairs(String nameColumn, String valueColumn, String[][] values) {
        Vector<String[]> rows = new Vector<String[]>();
        rows.add(new String[] { nameColumn, valueColumn });
        for (int i = 0; i < values.length; i++) {
            // The rows of values are added as given and should have two entries each to match the
            // header.
            rows.add(values[i]);
        }
        return rows;
    }
}
