package AlbeRix;

/** A query statement: select items, source, joins, condition, grouping, order and row limits. */
public class QueryDefinition extends Criteria implements QueryNode
{
    private boolean distinct;
    private Database limit;
    private Database offset;
    private Database top;

    public ExpressionList<FieldExpression> getColumnList()
    {
        return getColumns();
    }

    public String getSourceName()
    {
        return (getSource() == null) ? null : getSource().getName();
    }

    public boolean isDistinct()
    {
        return this.distinct;
    }

    public boolean getDistinct()
    {
        return this.distinct;
    }

    public void setDistinct(boolean distinct)
    {
        this.distinct = distinct;
    }

    /** The LIMIT expression, or null. */
    public Database getLimit()
    {
        return this.limit;
    }

    public void setLimit(Database limit)
    {
        this.limit = limit;
    }

    public Database getOffset()
    {
        return this.offset;
    }

    public void setOffset(Database offset)
    {
        this.offset = offset;
    }

    /** The TOP expression, or null. */
    public Database getTop()
    {
        return this.top;
    }

    public void setTop(Database top)
    {
        this.top = top;
    }

    /** The row limit given by LIMIT or TOP as a literal; negative when there is none. */
    public int getRowLimit()
    {
        // LIMIT takes precedence over TOP. For example, TOP 10 with LIMIT 5 gives 5.
        Database d = (this.limit != null) ? this.limit : this.top;
        // A parameter or expression limit is not known here, so it counts as no limit.
        if (d == null || !d.isLiteral() || d.getValue() == null)
            return -1;
        return d.getValue().getInt(-1);
    }

    /** True when the query joins other tables. */
    public boolean hasRelationships()
    {
        return getJoins().size() > 0;
    }

    /** True when the source is a derived table or the condition holds a sub-select. */
    public boolean hasNestedQuery()
    {
        if (getSource() != null && getSource().isSubquery())
            return true;
        return containsSubquery(getCondition());
    }

    private static boolean containsSubquery(Database node)
    {
        // ExpressionWrapper counts as a sub-select too.
        if (node instanceof SubqueryOperand || node instanceof ExpressionWrapper)
            return true;
        // Only logical, unary, parenthesized and comparison nodes are searched. A sub-select
        // inside any other node is not found.
        if (node instanceof LogicalExpression)
            return containsSubquery(((LogicalExpression)node).getLeft()) || containsSubquery(((LogicalExpression)node).getRight());
        if (node instanceof UnaryExpression)
            return containsSubquery(((UnaryExpression)node).getOperand());
        if (node instanceof ParenExpression)
            return containsSubquery(((ParenExpression)node).getInner());
        if (node instanceof Comparison)
            return containsSubquery(((Comparison)node).getLeft()) || containsSubquery(((Comparison)node).getRight());
        // A null condition also ends here and gives false.
        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (this.distinct)
            sb.append("DISTINCT ");
        // TOP goes before the select list; LIMIT and OFFSET go after the other clauses in
        // appendFrom.
        if (this.top != null)
            sb.append("TOP ").append(this.top).append(" ");
        // An empty column list is printed as SELECT *.
        if (getColumns().size() == 0)
            sb.append("*");
        else
            appendList(sb, getColumns());
        return appendFrom(sb).toString();
    }

    /** Appends the FROM clause and all that follows it (WHERE, GROUP BY, ORDER BY, LIMIT). */
    public StringBuilder appendFrom(StringBuilder sb)
    {
        // Without a source no FROM is written, but the other clauses still are.
        if (getSource() != null)
            sb.append(" FROM ").append(getSource());
        appendClauses(sb);
        if (this.limit != null)
            sb.append(" LIMIT ").append(this.limit);
        if (this.offset != null)
            sb.append(" OFFSET ").append(this.offset);
        return sb;
    }
}
