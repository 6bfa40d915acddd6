package AlbeRix;

/**
 * An extra column of a system table: its name and the field of the listing it is read from.
 */
public class ColumnDescriptor {
    private final String name;
    private final String fieldName;
    private final int size;

    /**
     * All values are stored as given and cannot change afterwards.
     */
    public ColumnDescriptor(String name, String fieldName, int size) {
        this.name = name;
        this.fieldName = fieldName;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getSize() {
        return size;
    }
}
