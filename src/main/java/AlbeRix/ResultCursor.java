package AlbeRix;

/** A cursor over the rows of a query result. */
public interface ResultCursor
{
    boolean next() throws Exception;

    boolean previous() throws Exception;

    boolean moveTo(int pos) throws Exception;

    void reset() throws Exception;

    ColumnMeta[] getColumns() throws Exception;

    Object getValue(int index) throws Exception;

    /** The value of a column read as an attribute of the row (e.g. a java.sql.Types code). */
    Object getValueAt(int index, int attr) throws Exception;

    int getColumnCount();

    int getRowCount() throws Exception;

    void setContext(CursorContext context);

    default Object getValue(int index, int sqlType) throws Exception
    {
        // sqlType is passed as the attribute, so typed reads go through getValueAt.
        return getValueAt(index, sqlType);
    }

    default Object getObject(int index) throws Exception
    {
        // Same as getValue(index) unless overridden.
        return getValue(index);
    }

    /**
     * Nothing to release by default.
     */
    default void close() throws Exception
    {
    }
}
