/*
 * Holds the metadata of one column: where it lives (catalog, schema, table and base table), its
 * name and base name, its JDBC type with size, digits and decimals, a set of flags, and a map of
 * extra attributes. Several getters are aliases for the same field, such as getSize and getLength,
 * getDigits and getPrecision, getDecimals and getScale, and getComment and getDescription.
 * copyWith builds a new instance from explicit values and takes only selectable, key, dbGenerated
 * and the attributes from the source. Answers such as supportsExactMatch are read from the
 * attribute map.
 */
package AlbeRix;

/**
 * Metadata of one column.
 */
public class ColumnMeta {
    private String catalog;
    private String schema;
    private String tableName;
    private String baseTableName;
    private String name;
    private String baseName;
    private int type;
    private int size;
    private int digits;
    private int decimals;
    /**
     * nullable, updateable and selectable start true; every other flag starts false, and the
     * numbers start at 0 until copyWith or a setter changes them.
     */
    private boolean nullable = true;
    private boolean calculated;
    private boolean updateable = true;
    private boolean caseSensitive;
    private boolean selectable = true;
    private boolean key;
    private boolean dbGenerated;
    private String defaultValue;
    private String comment;
    private String reference;
    private String relationship;
    private String picklistValues;
    private String rawType;
    // other attributes by name, ignoring case
    private final java.util.TreeMap<String, String> attributes = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public ColumnMeta(String name, int type, int size) {
        this.name = name;
        // baseName starts equal to name, so getAlias returns null until copyWith supplies a
        // different base name.
        this.baseName = name;
        this.type = type;
        this.size = size;
    }

    /**
     * A copy of src with the given location, names and properties; the attributes are copied.
     */
    public static ColumnMeta copyWith(ColumnMeta src, String source, String catalog, String schema, String tableName,
            String baseTableName, String name, String baseName, int type, int size, int digits, int decimals,
            boolean nullable, boolean calculated, boolean updateable, String defaultValue, String comment,
            boolean caseSensitive, String reference, String relationship, String picklistValues, String rawType) {
        // The constructor sets only name, type and size; every other property of the copy is then
        // set from the arguments.
        ColumnMeta copy = new ColumnMeta(name, type, size);
        copy.catalog = catalog;
        copy.schema = schema;
        copy.tableName = tableName;
        copy.baseTableName = baseTableName;
        copy.baseName = baseName;
        copy.digits = digits;
        copy.decimals = decimals;
        copy.nullable = nullable;
        copy.calculated = calculated;
        copy.updateable = updateable;
        copy.defaultValue = defaultValue;
        copy.comment = comment;
        copy.caseSensitive = caseSensitive;
        copy.reference = reference;
        copy.relationship = relationship;
        copy.picklistValues = picklistValues;
        copy.rawType = rawType;
        // With a null src, selectable stays true, key and dbGenerated stay false, and the
        // attributes stay empty.
        if (src != null) {
            copy.selectable = src.selectable;
            copy.key = src.key;
            copy.dbGenerated = src.dbGenerated;
            // The entries are put into the copy's own map, so a later setAttribute on either
            // column does not change the other.
            copy.attributes.putAll(src.attributes);
        }
        return copy;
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

    public void setTableName(String tableName) {
        this.tableName = tableName;
        // Only the first table name set while baseTableName is still null becomes the base table
        // name; later calls change tableName alone.
        if (baseTableName == null)
            baseTableName = tableName;
    }

    public String getName() {
        return name;
    }

    public String getColumnName() {
        return name;
    }

    /** The JDBC type (java.sql.Types). */
    public int getType() {
        return type;
    }

    public int getDataType() {
        return type;
    }

    public int getSqlType() {
        return type;
    }

    /** True when the source can match the column's values exactly (the idLookup attribute). */
    public boolean supportsExactMatch() {
        // The match ignores case, so "TRUE" counts; a missing attribute gives null, which is
        // false.
        return "true".equalsIgnoreCase(getAttribute("idLookup"));
    }

    public int getSize() {
        return size;
    }

    public int getLength() {
        return size;
    }

    public int getDigits() {
        return digits;
    }

    public int getPrecision() {
        return digits;
    }

    public int getDecimals() {
        return decimals;
    }

    public int getScale() {
        return decimals;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCalculated() {
        return calculated;
    }

    /** Same as isCalculated: the value is computed, not stored. */
    public boolean isComputed() {
        return isCalculated();
    }

    /** The name the column is known by in a result when it differs from its base name, else null. */
    public String getAlias() {
        // For example, name "Total" with baseName "Amount" gives "Total", while name "Amount"
        // gives null; a null name also gives null.
        return (name != null && !name.equals(baseName)) ? name : null;
    }

    /** Sub type code refining the JDBC type; set by subclasses that carry one. */
    protected int subType;

    public int getSubType() {
        // This class has no setter for subType, so it is 0 unless a subclass assigns it.
        return subType;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    /** A column that cannot be written. */
    public boolean isReadOnly() {
        return !updateable;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public boolean isDbGenerated() {
        return dbGenerated;
    }

    public void setDbGenerated(boolean dbGenerated) {
        this.dbGenerated = dbGenerated;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getComment() {
        return comment;
    }

    public String getDescription() {
        return comment;
    }

    public String getReference() {
        return reference;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getPicklistValues() {
        return picklistValues;
    }

    public String getRawType() {
        return rawType;
    }

    /** An attribute by name, ignoring case, or null. */
    public String getAttribute(String attributeName) {
        // The map uses CASE_INSENSITIVE_ORDER, so "IdLookup" and "idlookup" find the same entry.
        return attributes.get(attributeName);
    }

    public String getProperty(String attributeName) {
        return getAttribute(attributeName);
    }

    public void setAttribute(String attributeName, String value) {
        // Passing null removes the entry, so a cleared attribute and an absent one both read back
        // as null.
        if (value == null)
            attributes.remove(attributeName);
        else
            attributes.put(attributeName, value);
    }

    @Override
    public String toString() {
        // Returns the current name, which can be null.
        return name;
    }
}
