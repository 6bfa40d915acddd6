package AlbeRix;

/** A comparison "left op right" of a condition. */
public class Comparison extends ConditionExpression
{
    private final Database left;
    private final ComparisonOperator operator;
    private final int operatorFlags;
    private final Database right;

    public Comparison(Database left, ComparisonOperator operator, Database right)
    {
        // Flags default to 0, meaning no modifier.
        this(left, operator, 0, right);
    }

    /** operatorFlags carries parser modifiers of the operator (e.g. ANY/ALL); 0 when none. */
    public Comparison(Database left, ComparisonOperator operator, int operatorFlags, Database right)
    {
        this.left = left;
        this.operator = operator;
        this.operatorFlags = operatorFlags;
        this.right = right;
    }

    public Database getLeft()
    {
        return this.left;
    }

    public Database getRight()
    {
        return this.right;
    }

    public ComparisonOperator getOperator()
    {
        return this.operator;
    }

    public int getOperatorFlags()
    {
        return this.operatorFlags;
    }

    /** SQL spelling of the operator, e.g. "=", "LIKE", "IS NOT". */
    public String getOperatorText()
    {
        return operatorToString(this.operator);
    }

    /** Column name of the left side when it is a column, else null. */
    public String getColumnName()
    {
        // Only a bare column on the left counts. A column is also a FieldExpression, so
        // getFieldName covers it too.
        if (this.left instanceof ColumnRef)
            return ((ColumnRef)this.left).getColumnName();
        return null;
    }

    /** Name of the left side when it is a field (column or function), else null. */
    public String getFieldName()
    {
        if (this.left instanceof FieldExpression)
            return ((FieldExpression)this.left).getName();
        return null;
    }

    public static String operatorSymbol(ComparisonOperator op)
    {
        return operatorToString(op);
    }

    public static String operatorToString(ComparisonOperator op)
    {
        // A switch on a null enum throws NullPointerException, so null is handled first.
        if (op == null)
            return null;
        switch (op)
        {
            // This is the SQL spelling. For IS, IS_NOT and CONTAINS it differs from
            // ComparisonOperator.toString, which gives "=", "!=" and "INCLUDES".
            case EQUAL: return "=";
            case NOT_EQUAL: return "!=";
            case BIGGER: return ">";
            case BIGGER_EQUAL: return ">=";
            case SMALLER: return "<";
            case SMALLER_EQUAL: return "<=";
            case LIKE: return "LIKE";
            case IN: return "IN";
            case NOT_IN: return "NOT IN";
            case IS: return "IS";
            case IS_NOT: return "IS NOT";
            case CONTAINS: return "CONTAINS";
            // This is reached only by a constant added later, which then prints under its enum
            // name.
            default: return op.name();
        }
    }

    @Override
    public String toString()
    {
        // A null side prints as "null".
        return this.left + " " + operatorToString(this.operator) + " " + this.right;
    }
}
