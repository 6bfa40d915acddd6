/*
 * Describes one table of a listing by catalog, schema, name, type and description, fixed at
 * construction. Callers may attach further values under field names.
 */
package AlbeRix;

import java.util.TreeMap;

/**
 * One table of a table listing, with extra fields by name (ignoring case).
 */
public class TableRecord {
    private String catalog;
    private String schema;
    private String tableName;
    private String tableType;
    private String description;
    /**
     * Field names ignore case, so setField("Remarks", x) then getField("REMARKS") gives x. Setting
     * a name twice keeps the last value, and an unknown name gives null.
     */
    private final TreeMap<String, Object> fields = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    public TableRecord(String catalog, String schema, String tableName, String tableType, String description) {
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
        this.tableType = tableType;
        this.description = description;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableType() {
        return tableType;
    }

    public String getDescription() {
        return description;
    }

    public void setField(String name, Object value) {
        fields.put(name, value);
    }

    public Object getField(String name) {
        return fields.get(name);
    }
}
