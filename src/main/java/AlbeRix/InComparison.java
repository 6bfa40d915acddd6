package AlbeRix;

/** An IN / NOT IN comparison whose right side may be a sub-select. */
public class InComparison extends Comparison
{
    public InComparison(Database left, ComparisonOperator operator, Database right)
    {
        super(left, operator, right);
    }

    /** The sub-select on the right side, or null when the right side is a value list. */
    public SubqueryOperand getSubquery()
    {
        // Any other kind of right side gives null.
        if (getRight() instanceof SubqueryOperand)
            return (SubqueryOperand)getRight();
        return null;
    }
}
