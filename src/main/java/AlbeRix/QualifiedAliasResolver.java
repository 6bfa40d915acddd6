package AlbeRix;

/** Alias resolver of relationship queries: names are qualified with the table alias, e.g. c.LastName. */
public class QualifiedAliasResolver extends AliasResolver
{
    public QualifiedAliasResolver(ConnectionConfig connection, boolean aliasing)
    {
        super(connection, aliasing);
    }

    @Override
    public MappedName resolve(FieldExpression field) throws AuthException
    {
        MappedName mapped = super.resolve(field);
        TableRef table = field.getTableRef();
        if (table != null && !StringUtil.isEmpty(table.getAlias()))
            mapped.name = table.getAlias() + "." + mapped.name;
        return mapped;
    }
}
