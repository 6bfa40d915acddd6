package AlbeRix;

/** Options of a query: how select columns map to SOQL field names. */
public class QueryOptions implements FieldResolver
{
    private final AliasResolver aliases;

    public QueryOptions()
    {
        this(null);
    }

    public QueryOptions(AliasResolver aliases)
    {
        this.aliases = aliases;
    }

    @Override
    public ColumnSpec resolve(FieldExpression field) throws AuthException
    {
        // Without a resolver the field's own column name is used; with one, the resolved name is
        // used.
        String column = (this.aliases == null) ? field.getColumnName() : this.aliases.resolve(field).name;
        return new ColumnSpec(column, null);
    }
}
