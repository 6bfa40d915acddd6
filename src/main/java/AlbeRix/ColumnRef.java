/*
 * Represents a column reference in a parsed statement, which may carry a bound table, a textual
 * qualifier, an alias, an assigned value and a quoted spelling. Every public constructor passes
 * into the private one, and that constructor keeps the table name given to FieldExpression and the
 * Qualifier in step. getTableAlias uses the bound table first and falls back to the qualifier
 * text.
 */
package AlbeRix;

/** A column reference, optionally qualified, aliased or carrying an assigned value. */
public class ColumnRef extends FieldExpression
{
    private final Qualifier qualifier;
    private final String quotedName;

    public ColumnRef(String name)
    {
        this(null, null, name, null, null, null, null);
    }

    public ColumnRef(String name, String alias)
    {
        this(null, null, name, alias, null, null, null);
    }

    public ColumnRef(TableRef table, String name)
    {
        this(table, null, name, null, null, null, null);
    }

    public ColumnRef(TableRef table, String name, String alias, Database value)
    {
        this(table, null, name, alias, value, null, null);
    }

    public ColumnRef(String tableName, String name, String alias, Database value)
    {
        this(null, tableName, name, alias, value, null, null);
    }

    public ColumnRef(Qualifier qualifier, String name, String quotedName, ValueOperand value)
    {
        this(null, null, name, null, value, qualifier, quotedName);
    }

    public ColumnRef(Qualifier qualifier, String name, ValueOperand value)
    {
        this(null, null, name, null, value, qualifier, null);
    }

    private ColumnRef(TableRef table, String tableName, String name, String alias, Database value,
        Qualifier qualifier, String quotedName)
    {
        // When only a qualifier is given, its text becomes the superclass table name; for example,
        // qualifier "a" gives table name "a".
        super(table, (tableName == null && qualifier != null) ? qualifier.getText() : tableName, name, alias, value);
        // When only a plain table name is given, a Qualifier is built from it, so getQualifier is
        // non-null in both cases.
        this.qualifier = (qualifier == null && tableName != null) ? new Qualifier(tableName) : qualifier;
        this.quotedName = quotedName;
    }

    /** The qualifier as written (t in t.col), or null. */
    public Qualifier getQualifier()
    {
        return this.qualifier;
    }

    /** Alias of the bound table, else the qualifier text. */
    public String getTableAlias()
    {
        if (getTable() != null)
            return getTable().getAlias();
        return (this.qualifier == null) ? null : this.qualifier.getText();
    }

    public Database getAssignedValue()
    {
        return getValueExpression();
    }

    public boolean isQuoted()
    {
        return this.quotedName != null;
    }

    /** The name as written with its quotes, e.g. [Name]; null when unquoted. */
    public String getQuotedName()
    {
        return this.quotedName;
    }

    @Override
    public boolean isComplex()
    {
        // A plain column reference is always reported as not complex.
        return false;
    }
}
