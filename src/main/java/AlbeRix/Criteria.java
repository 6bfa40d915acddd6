/*
 * Holds the clauses parsed statements share: the WHERE condition, joins, GROUP BY with its HAVING
 * expression, the ORDER BY list and named options, with the source table coming from getSource().
 * The list, group and option fields start empty, and their setters turn null into a new empty
 * value, so among these fields only the condition can be null. Several getters are alternative
 * names for the same field. appendClauses and appendList render the joins and clauses in SQL order
 * for a subclass's toString().
 */
package AlbeRix;

import java.util.Hashtable;

/** Base of every parsed statement; toString() gives its SQL text. */
public abstract class Criteria extends SelectCriteria implements QueryNode
{
    private Expression condition;
    private GroupBy groupBy = new GroupBy();
    private ExpressionList<FieldExpression> orderBy = new ExpressionList<FieldExpression>();
    private ExpressionList<JoinExpression> joins = new ExpressionList<JoinExpression>();
    private Hashtable<String, String> options = new Hashtable<String, String>();

    public TableRef getTable()
    {
        return getSource();
    }

    public TableRef getTableRef()
    {
        return getSource();
    }

    public String getName()
    {
        return getTableName();
    }

    public String getTableName()
    {
        // Returns null when there is no source table, instead of failing.
        return (getSource() == null) ? null : getSource().getName();
    }

    public boolean isDerived()
    {
        // A statement without a source table counts as not derived.
        return getSource() != null && getSource().isDerived();
    }

    /** The source table followed by every joined table. */
    public ExpressionList<TableRef> getTables()
    {
        ExpressionList<TableRef> tables = new ExpressionList<TableRef>();
        if (getSource() != null)
            tables.add(getSource());
        for (JoinExpression join : this.joins)
        {
            // Joins without a table are left out, so the list can be shorter than one source table
            // plus the number of joins.
            if (join.getTable() != null)
                tables.add(join.getTable());
        }
        return tables;
    }

    /** The WHERE condition, or null. */
    public Expression getCondition()
    {
        return this.condition;
    }

    public void setCondition(Expression condition)
    {
        this.condition = condition;
    }

    /**
     * getWhere, getCriteria, getExpression, getWhereClause and getRecord all return the same
     * condition field as getCondition, so setCondition changes what each of them returns.
     */
    public Expression getWhere()
    {
        return this.condition;
    }

    public Expression getCriteria()
    {
        return this.condition;
    }

    public Expression getExpression()
    {
        return this.condition;
    }

    public Expression getWhereClause()
    {
        return this.condition;
    }

    /** The condition the statement's pseudo-column values (IsDeleted = true, ...) are read from. */
    public Expression getRecord()
    {
        return this.condition;
    }

    public ExpressionList<JoinExpression> getJoins()
    {
        return this.joins;
    }

    public void setJoins(ExpressionList<JoinExpression> joins)
    {
        // Null is replaced by an empty list, so the loops over joins in getTables and
        // appendClauses always have a list to iterate.
        this.joins = (joins == null) ? new ExpressionList<JoinExpression>() : joins;
    }

    /** The GROUP BY clause; empty (never null) when the statement has none. */
    public GroupBy getGroupBy()
    {
        return this.groupBy;
    }

    public void setGroupBy(GroupBy groupBy)
    {
        // Null is replaced by an empty GroupBy, which appendClauses relies on when calling size()
        // and getExpression().
        this.groupBy = (groupBy == null) ? new GroupBy() : groupBy;
    }

    public ExpressionList<FieldExpression> getOrderByList()
    {
        return this.orderBy;
    }

    public ExpressionList<FieldExpression> getOrderBy()
    {
        return this.orderBy;
    }

    public void setOrderBy(ExpressionList<FieldExpression> orderBy)
    {
        this.orderBy = (orderBy == null) ? new ExpressionList<FieldExpression>() : orderBy;
    }

    /** Statement options (OPTION / hint clauses) by name. */
    public Hashtable<String, String> getOptions()
    {
        return this.options;
    }

    public void setOptions(Hashtable<String, String> options)
    {
        this.options = (options == null) ? new Hashtable<String, String>() : options;
    }

    /** Appends " WHERE ...", " GROUP BY ...", " HAVING ..." and " ORDER BY ..." as present. */
    protected void appendClauses(StringBuilder sb)
    {
        // Joins are written first, each after a space, so they follow the table text the subclass
        // has already appended and come before WHERE.
        for (JoinExpression join : this.joins)
            sb.append(" ").append(join);
        if (this.condition != null)
            sb.append(" WHERE ").append(this.condition);
        if (this.groupBy.size() > 0)
            appendList(sb.append(" GROUP BY "), this.groupBy);
        // HAVING is taken from the GroupBy's expression and is written even when the grouping list
        // is empty.
        if (this.groupBy.getExpression() != null)
            sb.append(" HAVING ").append(this.groupBy.getExpression());
        if (this.orderBy.size() > 0)
            appendList(sb.append(" ORDER BY "), this.orderBy);
    }

    /**
     * Items [a, b, c] append "a, b, c", and an empty list appends nothing. The same builder is
     * returned, so a call can chain, as in appendList(...).append(")").
     */
    protected static StringBuilder appendList(StringBuilder sb, ExpressionList<?> items)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(items.get(i));
        }
        return sb;
    }
}
