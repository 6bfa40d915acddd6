/*
 * Builds column metadata from explicit values. Name, type and size go to ColumnMeta, which also
 * receives the sub-type, key flag and table name. Label, precision, scale and the case, null and
 * computed flags are kept here and returned by the overrides.
 */
package AlbeRix;

/**
 * Column metadata given in full by its values (JDBC type codes).
 */
public class SimpleFieldMetadata extends ColumnMeta {
    private final String label;
    private final int precision;
    private final int scale;
    private final boolean caseSensitive;
    private final boolean nullable;
    private final boolean computed;

    public SimpleFieldMetadata(int index, String catalog, String schema, String tableName, String baseName,
            String name, String label, int type, int subType, int size, int precision, int scale,
            boolean key, boolean autoIncrement, boolean caseSensitive, boolean nullable, boolean readOnly,
            boolean computed, boolean hidden, Object defaultValue, Object owner, Object tag) {
        super(name, type, size);
        this.label = label;
        this.subType = subType;
        this.precision = precision;
        this.scale = scale;
        setKey(key);
        this.caseSensitive = caseSensitive;
        this.nullable = nullable;
        this.computed = computed;
        // setTableName is called only with a non-empty name; a null or empty table name is not
        // passed on.
        if (tableName != null && tableName.length() > 0) {
            setTableName(tableName);
        }
    }

    @Override
    public boolean isCalculated() {
        return computed;
    }

    /** The label when it differs from the name, else null. */
    @Override
    public String getAlias() {
        // A label equal to the name gives null: label "id" on column "id" gives null, "user_id" on
        // "id" gives "user_id", and a null label gives null.
        return (label != null && !label.equals(getName())) ? label : null;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
