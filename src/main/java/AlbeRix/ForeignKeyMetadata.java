/*
 * Holds one foreign key row in final fields set once by the constructor: the pk table and column,
 * the fk table and column, a key sequence number and the key name.
 */
package AlbeRix;

/**
 * A foreign key row of the metadata calls.
 */
public class ForeignKeyMetadata {
    public final String pkTable;
    public final String pkColumn;
    public final String fkTable;
    public final String fkColumn;
    public final int keySeq;
    public final String name;

    public ForeignKeyMetadata(String pkTable, String pkColumn, String fkTable, String fkColumn, int keySeq, String name) {
        this.pkTable = pkTable;
        this.pkColumn = pkColumn;
        this.fkTable = fkTable;
        this.fkColumn = fkColumn;
        this.keySeq = keySeq;
        this.name = name;
    }
}
