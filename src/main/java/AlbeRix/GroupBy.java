package AlbeRix;

/** The GROUP BY clause: the grouping items and the HAVING condition that goes with them. */
public class GroupBy extends ExpressionList<FieldExpression>
{
    private Expression expression;

    /** The HAVING condition of the grouping, or null. */
    public Expression getExpression()
    {
        return this.expression;
    }

    /**
     * Passing null removes the HAVING condition.
     */
    public void setExpression(Expression expression)
    {
        this.expression = expression;
    }
}
