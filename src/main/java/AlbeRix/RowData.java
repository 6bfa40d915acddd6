package AlbeRix;

import java.util.HashMap;
import java.util.Vector;

/**
 * The values of one row, with the index of each column by name.
 */
public class RowData {
    private final HashMap columnIndex;
    private final Vector values;

    /**
     * columnIndex maps column names (lower case) to positions in values.
     */
    public RowData(boolean modified, HashMap columnIndex, Vector values, Object tag) {
        this.columnIndex = columnIndex;
        this.values = values;
    }

    /**
     * Position of a column, ignoring case, or -1.
     */
    public int indexOf(String name) {
        if (name == null || columnIndex == null)
            return -1;
        // The exact name is tried first, then its lower case, because keys are stored lower case.
        Object index = columnIndex.get(name);
        if (index == null)
            index = columnIndex.get(name.toLowerCase());
        // A map value that is not an Integer counts as a missing column.
        return index instanceof Integer ? ((Integer)index).intValue() : -1;
    }

    public Object get(int index) {
        // An index out of range, including -1 from indexOf, gives null instead of throwing.
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public Object get(String name) {
        // An unknown name therefore gives null, the same as a stored null.
        return get(indexOf(name));
    }
}
