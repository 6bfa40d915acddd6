/*
 * Holds an object's name, its ordered column metadata and a case-insensitive map of object-level
 * attributes. Every name lookup goes through indexOf, a case-insensitive linear scan that can
 * strip an alias prefix. The many short methods are aliases of a few lookups.
 */
package AlbeRix;

import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

class ColumnSet {
    public String name;
    public Vector<ColumnMeta> columns;

    public ColumnSet() {
        columns = new Vector<ColumnMeta>();
    }

    // object-level attributes (internal, queryable, other:supportsBulk, ...), ignoring case
    private final TreeMap<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * A null array leaves the set empty rather than failing.
     */
    public ColumnSet(ColumnMeta[] metas) {
        this();
        if (metas != null) {
            for (ColumnMeta meta : metas)
                columns.add(meta);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Position of a column by name, ignoring case; a name qualified with the given alias
     * ("alias.column") is found too. -1 when absent.
     */
    public int indexOf(String columnName, String alias) {
        if (columnName == null)
            return -1;
        // The prefix test ignores case and needs the dot. With alias t, "T.Name" is looked up as
        // "Name", while "tName" is left whole.
        if (alias != null && columnName.regionMatches(true, 0, alias + ".", 0, alias.length() + 1))
            columnName = columnName.substring(alias.length() + 1);
        // With duplicate names, the first matching column wins.
        for (int i = 0; i < columns.size(); i++) {
            if (columnName.equalsIgnoreCase(columns.get(i).getName()))
                return i;
        }
        return -1;
    }

    public boolean hasColumn(String columnName, String alias) {
        return indexOf(columnName, alias) > -1;
    }

    public boolean hasColumn(String columnName) {
        return indexOf(columnName, null) > -1;
    }

    public boolean containsColumn(String columnName) {
        return hasColumn(columnName);
    }

    public boolean hasField(String columnName) {
        return hasColumn(columnName);
    }

    public ColumnMeta getColumn(String columnName) {
        int index = indexOf(columnName, null);
        return index < 0 ? null : columns.get(index);
    }

    public ColumnMeta getField(String columnName) {
        return getColumn(columnName);
    }

    public List<ColumnMeta> getColumns() {
        // Returns the live vector, so changes made through the list alter this set.
        return columns;
    }

    public List<ColumnMeta> getFields() {
        return columns;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int getCount() {
        return columns.size();
    }

    public String getFieldName(int index) {
        // An out-of-range index throws from Vector.get.
        return columns.get(index).getName();
    }

    /**
     * Entry 0 is the object name, entry i the name of column i-1.
     */
    public String getEntry(int index) {
        // Example: getEntry(0) is the object name and getEntry(1) is column 0's name.
        return index == 0 ? name : getFieldName(index - 1);
    }

    /**
     * The JDBC type of a column, or Types.NULL when the column is absent.
     */
    public int getColumnType(String columnName) {
        ColumnMeta column = getColumn(columnName);
        return column == null ? java.sql.Types.NULL : column.getType();
    }

    public String getColumnProperty(String columnName, String property) {
        ColumnMeta column = getColumn(columnName);
        return column == null ? null : column.getAttribute(property);
    }

    /**
     * The internal (API) name of a column, or the name itself when none is known.
     */
    public String toInternalName(String columnName) {
        // Reads the column's internal attribute. An unknown column also falls back to the given
        // name.
        String internal = getColumnProperty(columnName, "internal");
        return internal == null ? columnName : internal;
    }

    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public String getProperty(String attributeName) {
        return getAttribute(attributeName);
    }

    public String get(String attributeName) {
        return getAttribute(attributeName);
    }

    public String getValue(String attributeName) {
        return getAttribute(attributeName);
    }

    public void setAttribute(String attributeName, String value) {
        // A null value removes the key, so getAttribute returns null both for attributes never set
        // and for cleared ones.
        if (value == null)
            attributes.remove(attributeName);
        else
            attributes.put(attributeName, value);
    }
}
