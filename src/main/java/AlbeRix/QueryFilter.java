package AlbeRix;

/** A SELECT statement. */
public class QueryFilter extends QueryDefinition implements QueryNode, SelectStatement
{
    /**
     * Compared case-insensitively with the names of function items in isAggregate. Items that are
     * AggregateExpression count as aggregates without this list.
     */
    private static final String[] AGGREGATES = { "COUNT", "COUNT_DISTINCT", "COUNT_BIG", "SUM", "AVG", "MIN", "MAX" };

    private ExpressionList<Database> filters = new ExpressionList<Database>();
    private boolean filtersResolved;
    private Criteria union;

    public QueryFilter(TableRef from)
    {
        setSource(from);
    }

    public TableRef getFrom()
    {
        return getSource();
    }

    /** The select items. */
    public ExpressionList<FieldExpression> getProjection()
    {
        return getColumns();
    }

    public ExpressionList<FieldExpression> getItems()
    {
        return getColumns();
    }

    /** Name of the main table, used for unqualified columns. */
    public String getDefaultTableName()
    {
        return getTableName();
    }

    /** The HAVING condition, or null. */
    public Expression getHaving()
    {
        // HAVING is kept on the GROUP BY list, so it is read from there.
        return getGroupBy().getExpression();
    }

    /** True when the query groups rows or selects an aggregate. */
    public boolean isAggregate()
    {
        // Any GROUP BY makes the query aggregate, even when no aggregate function is selected.
        if (getGroupBy().size() > 0)
            return true;
        for (FieldExpression item : getColumns())
        {
            if (item instanceof AggregateExpression)
                return true;
            if (item instanceof FunctionExpression)
            {
                for (String name : AGGREGATES)
                {
                    if (name.equalsIgnoreCase(item.getName()))
                        return true;
                }
            }
        }
        return false;
    }

    /** The value filter items of the query (constants or columns). */
    public ExpressionList<Database> getFilters()
    {
        return this.filters;
    }

    /** resolved tells whether the items were already matched against the columns. */
    public void setFilters(ExpressionList<Database> filters, boolean resolved)
    {
        // A null list becomes an empty one, so getFilters never returns null.
        this.filters = (filters == null) ? new ExpressionList<Database>() : filters;
        this.filtersResolved = resolved;
    }

    /** The statement combined with this one by UNION, or null. */
    public Criteria getUnion()
    {
        return this.union;
    }

    /** One relation per joined table. */
    public ExpressionList<RelationRef> getRelations()
    {
        ExpressionList<RelationRef> relations = new ExpressionList<RelationRef>();
        for (JoinExpression join : getJoins())
        {
            // Joins without a table are skipped, so the result can hold fewer relations than there
            // are joins.
            if (join.getTable() != null)
                relations.add(new RelationRef(join.getTable()));
        }
        return relations;
    }

    /** True when a table of the query is a view or derived table that must be resolved first. */
    public boolean needsResolve()
    {
        for (TableRef t : getTables())
        {
            if (t.isNested() || t.isSubquery() || t.isReference())
                return true;
        }
        return false;
    }

    /** Runs the visitor over this query; a visitor that needs an execution state carries its own. */
    public void accept(CriteriaVisitor visitor) throws Exception
    {
        // No execution state is passed; the visitor gets null as its second argument.
        visitor.visit(this, null);
    }

    @Override
    public String toString()
    {
        String s = super.toString();
        // A UNION chain prints recursively through the toString of each combined statement.
        return (this.union == null) ? s : s + " UNION " + this.union;
    }
}
