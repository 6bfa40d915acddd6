package AlbeRix;

/** A NOT node (or a sign) applied to one operand. */
public class UnaryExpression extends ConditionExpression
{
    private final String operator;
    private final Database operand;

    public UnaryExpression(String operator, Database operand)
    {
        this.operator = operator;
        this.operand = operand;
    }

    /** "NOT" or a sign. */
    public String getOperator()
    {
        return this.operator;
    }

    public Database getOperand()
    {
        return this.operand;
    }

    @Override
    public String toString()
    {
        // A space always follows the operator: "NOT x", and also "- 5" for a sign.
        return this.operator + " " + this.operand;
    }
}
