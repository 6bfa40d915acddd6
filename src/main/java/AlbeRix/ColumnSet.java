package AlbeRix;

import java.util.Vector;

/**
 * A named group of columns; the list starts empty, never null.
 */
class ColumnSet {
    public String name;
    public Vector<ColumnInfo> columns;

    public ColumnSet() {
        columns = new Vector<ColumnInfo>();
    }
}
