/*
 * Evaluates ATAN2 for SQL. It requires exactly two arguments, returns null when either is null,
 * and passes both as doubles to Math.atan2, y first.
 */
package AlbeRix;

/** ATAN2(y, x) in radians; a null argument or a NaN result gives null. */
public class AtanTwoEvaluator
{
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        if (args == null || args.length != 2)
            throw ErrorFactory.error("Function", ErrorFactory.format("Two parameters are required."), new Object[0]);
        if (isNull(args[0]) || isNull(args[1]))
            return null;
        double result = Math.atan2(SqlFunction.helper.toDouble(args[0], 0.0), SqlFunction.helper.toDouble(args[1], 0.0));
        return (Double.isNaN(result) || Double.isInfinite(result)) ? null : Double.valueOf(result);
    }

    private static boolean isNull(Object value)
    {
        // A Value whose type is NULL counts as null, the same as a Java null.
        return value == null || (value instanceof Value && ((Value)value).getType() == ValueType.NULL);
    }
}
