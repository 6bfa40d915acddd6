package AlbeRix;

/** Compares two values with an operator; the result is a Boolean, or null when an operand is null. */
public interface ExpressionEvaluator
{
    /**
     * A caller must handle a null result as well as TRUE and FALSE, so it cannot unbox the result
     * directly.
     */
    Object evaluate(Object value1, Object value2, ComparisonOperator operator) throws Exception;
}
