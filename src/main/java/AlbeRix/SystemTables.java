package AlbeRix;

/**
 * The system tables (sys_*) the driver serves itself.
 */
public final class SystemTables {
    /**
     * These names and the branches in createTable must agree.
     */
    private static final String[] NAMES = { "sys_tables", "sys_options", "sys_querystats", "sys_connection_hierarchy" };

    // the table last matched by isSystemTable on this thread
    private static final ThreadLocal<String> lastMatched = new ThreadLocal<String>();

    private SystemTables() {
    }

    /**
     * True for the name of a system table (ignoring case); the table is then the one getResult
     * describes.
     */
    public static boolean isSystemTable(String tableName) {
        // A null or unmatched name keeps the previous match for this thread.
        if (tableName != null) {
            for (String name : NAMES) {
                if (name.equalsIgnoreCase(tableName)) {
                    // Stores the name as listed here, so getResult finds the table whatever case
                    // the caller used.
                    lastMatched.set(name);
                    return true;
                }
            }
        }
        return false;
    }

    public static VirtualTable createTable(String tableName) throws Exception {
        if ("sys_tables".equalsIgnoreCase(tableName))
            return new SysTablesTable();
        if ("sys_options".equalsIgnoreCase(tableName))
            return new SysOptionsTable();
        if ("sys_querystats".equalsIgnoreCase(tableName))
            return new QueryStatsTable();
        if ("sys_connection_hierarchy".equalsIgnoreCase(tableName))
            return new ConnectionHierarchyTable();
        // Any name outside the four known tables ends here.
        throw new AuthException("SystemTables", "Unknown system table: " + tableName);
    }

    /**
     * The columns of the system table last matched by isSystemTable on this thread.
     */
    public static QueryResult getResult() throws Exception {
        String name = lastMatched.get();
        // getResult must follow a successful isSystemTable on the same thread, since each thread
        // keeps its own match.
        if (name == null)
            throw new IllegalStateException("No system table has been matched.");
        // A new table is built only to read its columns.
        return new QueryResult(ResultState.Complete, createTable(name).getColumns());
    }
}
