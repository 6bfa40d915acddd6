/*
 * Implements LEAST. It returns the smallest argument as judged by the evaluator's SMALLER
 * comparison, or null when the first or any later argument is null.
 */
package AlbeRix;

public class LeastFunction extends SqlFunction
{
    public LeastFunction()
    {
        super("LEAST", -99, 1, -1);
    }

    @Override
    public Object evaluate(EvalContext ctx, Object[] args) throws Exception
    {
        checkArgCount(args);
        if (args.length == 1)
            return args[0];

        Object data = args[0];
        if (data == null)
            return null;

        ExpressionEvaluator exec = ctx.getEvaluator();
        for (int i = 1; i < args.length; i++)
        {
            Object val = args[i];
            if (isNullArg(val))
                return null;

            Object result = exec.evaluate(val, data, ComparisonOperator.SMALLER);
            // Ties keep the earlier value; for 5, 3, 4 the result is 3.
            if (result != null && ((Boolean)result).booleanValue())
                data = val;
        }
        return data;
    }
}
