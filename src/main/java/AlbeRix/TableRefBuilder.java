/*
 * Fills in a TableRef through chained calls, each changing the wrapped instance in place and
 * returning the builder. build hands back that same instance, so builder calls made after build
 * still change it.
 */
package AlbeRix;

/** Builder returned by TableRef.create: sets the optional parts, then build(). */
public class TableRefBuilder
{
    private final TableRef table;

    TableRefBuilder(TableRef table)
    {
        this.table = table;
    }

    public TableRefBuilder withAlias(String alias)
    {
        this.table.setAlias(alias);
        return this;
    }

    public TableRefBuilder withJoin(JoinExpression join)
    {
        // Goes through setJoin, so the joined table's parent is also set to the table being built.
        this.table.setJoin(join);
        return this;
    }

    public TableRefBuilder withColumns(ExpressionList<FieldExpression> columns)
    {
        // A null list is stored as an empty one.
        this.table.setColumns(columns);
        return this;
    }

    /** Makes the table a derived table over the given select. */
    public TableRefBuilder withSelect(QueryDefinition select)
    {
        // Once set, isSubquery and isDerived report true, and toString prints the select in place
        // of the name.
        this.table.setSubquery(select);
        return this;
    }

    public TableRefBuilder withFilter(Expression filter)
    {
        this.table.setFilter(filter);
        return this;
    }

    public TableRefBuilder withLimit(Database limit)
    {
        this.table.setLimit(limit);
        return this;
    }

    public TableRefBuilder withOffset(Database offset)
    {
        this.table.setOffset(offset);
        return this;
    }

    public TableRef build()
    {
        return this.table;
    }
}
