package AlbeRix;

/**
 * Result of an executed statement: rows with their columns, or an update count.
 */
public interface DataResult {
    ColumnMeta[] getColumns();

    /**
     * Moves to the next row; false after the last one.
     */
    boolean next() throws Exception;

    Object getValue(int index) throws Exception;

    int getUpdateCount();

    void setLimit(int limit);

    void close() throws Exception;
}
