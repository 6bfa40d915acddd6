package AlbeRix;

/**
 * Options of a table listing.
 */
public class TableQueryOptions {
    /**
     * All flags start false; callers set the ones they want.
     */
    public boolean expandCatalogSchemas;
    public boolean includeSystem;
    public boolean includeTables;
    public boolean includeViews;
    public boolean sortTables;
}
