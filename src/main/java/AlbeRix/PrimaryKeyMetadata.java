/*
 * Holds one primary-key column as immutable public fields: its table, its column, its position
 * within the key (keySeq) and the key's name.
 */
package AlbeRix;

/**
 * A primary key row of the metadata calls.
 */
public class PrimaryKeyMetadata {
    public final String tableName;
    public final String columnName;
    public final int keySeq;
    public final String name;

    public PrimaryKeyMetadata(String tableName, String columnName, int keySeq, String name) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.keySeq = keySeq;
        this.name = name;
    }
}
