package AlbeRix;

/** A select item or column-like expression: name, alias, table and an optional assigned value. */
public abstract class FieldExpression extends Database
{
    private String name;
    private String alias;
    private String tableName;
    private TableRef table;
    private Database valueExpression;

    /**
     * For subclasses; every field stays null.
     */
    protected FieldExpression()
    {
    }

    protected FieldExpression(TableRef table, String tableName, String name, String alias, Database valueExpression)
    {
        this.table = table;
        this.tableName = tableName;
        this.name = name;
        this.alias = alias;
        this.valueExpression = valueExpression;
    }

    public String getName()
    {
        return this.name;
    }

    /** The output name: the alias when one was given, else the name. */
    public String getAlias()
    {
        return (this.alias != null) ? this.alias : getName();
    }

    public TableRef getTable()
    {
        return this.table;
    }

    /**
     * Same as getTable.
     */
    public TableRef getTableRef()
    {
        return this.table;
    }

    /** Name of the bound table, else the qualifier text as written, else null. */
    public String getTableName()
    {
        // A bound table wins over the qualifier text.
        if (this.table != null)
            return this.table.getName();
        return this.tableName;
    }

    /** "table.name" when the item has a table, else the name. */
    public String getQualifiedName()
    {
        String t = getTableName();
        return (t == null || t.length() == 0) ? getName() : t + "." + getName();
    }

    public String getColumnName()
    {
        return getName();
    }

    public String getField()
    {
        return getName();
    }

    /** Lower-case "table.name" (or "name"), identifying the item within a statement. */
    public String getKey()
    {
        String t = getTableName();
        String n = getName();
        String key = (t == null || t.length() == 0) ? n : t + "." + n;
        return StringUtil.toLowerRoot(key);
    }

    /** True when the item is more than a plain column reference. */
    public boolean isComplex()
    {
        return true;
    }

    /** The expression assigned to the item (SET col = expr, INSERT values), or null. */
    public Database getValueExpression()
    {
        return this.valueExpression;
    }

    public Database getOperand()
    {
        return this.valueExpression;
    }

    /** True when the assigned value is the SQL NULL literal. */
    public boolean isNull()
    {
        // False when there is no value expression.
        Value v = getValue();
        return (this.valueExpression != null) && (v != null) && (v.getType() == ValueType.NULL);
    }

    /** The literal value assigned to the item, or null when it has none. */
    @Override
    public Value getValue()
    {
        return (this.valueExpression == null) ? null : this.valueExpression.getValue();
    }

    @Override
    public String toString()
    {
        // Uses the table's alias, not its name as getTableName does. Example: alias a, name Id,
        // alias x gives "a.Id AS x"; the AS part is left out when the alias equals the name.
        String t = (this.table != null) ? this.table.getAlias() : this.tableName;
        // String.valueOf makes a null name print as null instead of throwing.
        String s = (t == null) ? String.valueOf(getName()) : t + "." + getName();
        if (this.alias != null && !this.alias.equals(getName()))
            s += " AS " + this.alias;
        return s;
    }
}
