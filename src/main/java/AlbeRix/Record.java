package AlbeRix;

/**
 * A named row record: the values of one result row by column name.
 */
public class Record {
    private final RowData data;

    public Record(String name, RowData data) {
        this.data = data;
    }

    /**
     * The value of a column as text, or null.
     */
    public String get(String column) {
        // Null both for a missing column and for a null value; other values are rendered via
        // toString.
        Object value = data.get(column);
        return value == null ? null : value.toString();
    }

    /**
     * Same as get.
     */
    public String getField(String column) {
        return get(column);
    }
}
