/*
 * Holds an AND/OR node of two conditions, fixed at construction. getFirstOperand, getSecondOperand
 * and getLogicalOperator return the same fields as getLeft, getRight and getOperator.
 */
package AlbeRix;

/** An AND / OR node with two conditions. */
public class LogicalExpression extends ConditionExpression
{
    private final ConditionExpression left;
    private final LogicalOperator operator;
    private final ConditionExpression right;

    public LogicalExpression(ConditionExpression left, LogicalOperator operator, ConditionExpression right)
    {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public ConditionExpression getLeft()
    {
        return this.left;
    }

    public ConditionExpression getRight()
    {
        return this.right;
    }

    public LogicalOperator getOperator()
    {
        return this.operator;
    }

    public ConditionExpression getFirstOperand()
    {
        return this.left;
    }

    public ConditionExpression getSecondOperand()
    {
        return this.right;
    }

    public LogicalOperator getLogicalOperator()
    {
        return this.operator;
    }

    @Override
    public String toString()
    {
        // Operands print through their own toString, with no brackets added; the Unknown operator
        // has an empty keyword, so it leaves two spaces between them.
        return this.left + " " + this.operator + " " + this.right;
    }
}
