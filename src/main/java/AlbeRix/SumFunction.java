/*
 * A SUM aggregate, optionally DISTINCT, whose evaluate returns the first argument unchanged, or
 * null when there is none.
 */
package AlbeRix;

class SumFunction extends AggregateFunction
{
    public SumFunction(boolean distinct)
    {
        super("SUM", -99, distinct);
    }
    
    @Override
    public Object evaluate(EvalContext cc, Object[] args) throws Exception
    {
        return (args != null && args.length > 0) ? args[0] : null;
    }
}
