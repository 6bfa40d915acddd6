package AlbeRix;

/**
 * Alias resolver of relationship queries: names are qualified with the table alias, e.g. c.LastName;
 * a column of a parent table is reached through the relationship path from the main table,
 * e.g. c.Account.Name for a.Name when a is the Account joined over Contact.AccountId.
 */
public class QualifiedAliasResolver extends AliasResolver
{
    private final RelationshipResolver relationships;

    public QualifiedAliasResolver(ConnectionConfig connection, boolean aliasing, RelationshipResolver relationships)
    {
        super(connection, aliasing);
        this.relationships = relationships;
    }

    @Override
    public MappedName resolve(FieldExpression field) throws AuthException
    {
        // The base resolver gives the bare mapped name. The qualifier is added only when the
        // field's table has an alias.
        MappedName mapped = super.resolve(field);
        TableRef table = field.getTableRef();
        if (table != null && !StringUtil.isEmpty(table.getAlias()))
            mapped.name = qualifier(table.getAlias()) + "." + mapped.name;
        return mapped;
    }

    /** The main alias, the main alias plus the relationship path of a parent table, or the alias itself. */
    private String qualifier(String alias) throws AuthException
    {
        // Without relationship entries there is no path to follow, so the alias is used as
        // written.
        if (this.relationships == null || this.relationships.getEntryCount() == 0)
            return alias;
        // The main table of the first entry gives the main alias for every entry.
        String mainAlias = this.relationships.getEntries().get(0).main.getAlias();
        if (StringUtil.equalsIgnoreCase(alias, mainAlias))
            return mainAlias;
        for (JoinEntry entry : this.relationships.getEntries())
        {
            // Child-of-main entries are skipped, so their columns keep their own alias. For a
            // parent, the path wins over the relationship name when it is set.
            if (!entry.isChildOfMain() && StringUtil.equalsIgnoreCase(entry.refAlias, alias))
                return mainAlias + "." + (StringUtil.isEmpty(entry.path) ? entry.relationshipName : entry.path);
        }
        return alias;
    }
}
