package AlbeRix;

/**
 * Column metadata given in full by its values (JDBC type codes).
 */
public class SimpleFieldMetadata extends ColumnMeta {
    private final int index;
    private final String label;
    private final int precision;
    private final int scale;
    private final boolean key;
    private final boolean autoIncrement;
    private final boolean caseSensitive;
    private final boolean nullable;
    private final boolean readOnly;
    private final boolean computed;
    private final boolean hidden;
    private final Object defaultValue;
    private final Object owner;
    private final Object tag;

    public SimpleFieldMetadata(int index, String catalog, String schema, String tableName, String baseName,
            String name, String label, int type, int subType, int size, int precision, int scale,
            boolean key, boolean autoIncrement, boolean caseSensitive, boolean nullable, boolean readOnly,
            boolean computed, boolean hidden, Object defaultValue, Object owner, Object tag) {
        super(name, type, size);
        this.index = index;
        this.label = label;
        this.subType = subType;
        this.precision = precision;
        this.scale = scale;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.caseSensitive = caseSensitive;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.computed = computed;
        this.hidden = hidden;
        this.defaultValue = defaultValue;
        this.owner = owner;
        this.tag = tag;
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
    public boolean isKey() {
        return key;
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
