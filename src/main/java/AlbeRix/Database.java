package AlbeRix;

/** Base of every expression and operand node of the SQL tree. */
public abstract class Database implements SqlExpression
{
    /** The literal value of this node; null when the node is not a literal. */
    public Value getValue()
    {
        return null;
    }

    /** True when the node is a constant that can be evaluated without a row. */
    public boolean canEvaluate()
    {
        // Constant and literal subclasses override these; the base is neither.
        return false;
    }

    public boolean isLiteral()
    {
        return false;
    }
}
