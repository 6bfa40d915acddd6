package AlbeRix;

import java.util.Hashtable;

/**
 * A database the server offers: a name and its tables by name.
 */
public class DatabaseEntry {
    public static final String INFORMATION_SCHEMA = "INFORMATION_SCHEMA";

    private String name;
    /**
     * Tables are keyed by name; getTables hands out this map itself, so changes made through it
     * are seen here.
     */
    private Hashtable tables = new Hashtable();

    /** The INFORMATION_SCHEMA database. */
    public DatabaseEntry() {
        this(INFORMATION_SCHEMA);
    }

    public DatabaseEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Hashtable getTables() {
        return tables;
    }

    public void setTables(Hashtable tables) {
        this.tables = tables;
    }
}
