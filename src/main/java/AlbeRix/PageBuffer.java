package AlbeRix;

/**
 * A page of string rows handed to a consumer when it is flushed.
 */
public interface PageBuffer {
    void addRow() throws AuthException;

    void setValue(int column, String value) throws AuthException;

    String getValue(int row, int column) throws AuthException;

    boolean isFull();

    void clear();

    String[] getColumnNames();

    int getRowCount();

    /**
     * The page reaches its consumer only here, so rows added after the last flush are not
     * delivered.
     */
    void flush() throws AuthException;
}
