package AlbeRix;

/** The WHERE clause of a query, which conditions can be added to. */
public class Where
{
    private final QueryFilter select;

    public Where(QueryFilter select)
    {
        this.select = select;
    }

    /** Adds a condition with AND to the existing one. */
    public Where and(ConditionExpression condition)
    {
        // A first condition is set as it stands. Any expression that is not a ConditionExpression
        // is put in parentheses, so its own operators keep their grouping under the AND.
        Expression current = this.select.getCondition();
        if (current == null)
            this.select.setCondition(condition);
        else if (current instanceof ConditionExpression)
            this.select.setCondition(new LogicalExpression((ConditionExpression)current, LogicalOperator.And, condition));
        else
            this.select.setCondition(new LogicalExpression(new ParenExpression(current), LogicalOperator.And, condition));
        // Returns the same Where, so calls can be chained.
        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf(this.select.getCondition());
    }
}
