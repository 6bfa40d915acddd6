/*
 * Immutable row of index metadata: one column of a named index on a table, and whether that index
 * is unique.
 */
package AlbeRix;

/**
 * An index row of the metadata calls.
 */
public class IndexMetadata {
    public final String tableName;
    public final String name;
    public final String columnName;
    public final boolean unique;

    public IndexMetadata(String tableName, String name, String columnName, boolean unique) {
        this.tableName = tableName;
        this.name = name;
        this.columnName = columnName;
        this.unique = unique;
    }
}
