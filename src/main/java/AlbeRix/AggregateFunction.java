package AlbeRix;

import java.util.List;

/** Base of aggregate functions: the per-row function form and the typed form over an expression. */
public abstract class AggregateFunction extends SqlFunction
{
    private List<Argument> arguments;

    public AggregateFunction(String name, int resultType, boolean distinct)
    {
        super(name, resultType, 1, 1);
    }

    public AggregateFunction(FunctionExpression expression, String name, List<Argument> arguments)
    {
        super(name, -99, 1, 1);
        this.arguments = arguments;
    }

    @Override
    public boolean isAggregate()
    {
        return true;
    }

    /** The per-row value handed to the accumulator: the first argument. */
    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        // Null or empty args give null.
        return (args != null && args.length > 0) ? args[0] : null;
    }

    /** The result type, by default that of the first argument. */
    public ResultValue evaluate(RowContext context) throws Exception
    {
        // Needs the constructor that takes arguments, with at least one argument; otherwise this
        // throws.
        return this.arguments.get(0).evaluate(context);
    }
}
