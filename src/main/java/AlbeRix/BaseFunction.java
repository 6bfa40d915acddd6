package AlbeRix;

/** A concrete SqlFunction; subclasses say how they treat null arguments. */
public class BaseFunction extends SqlFunction
{
    public BaseFunction()
    {
        super("", 12, 0, -1);
    }

    public BaseFunction(String name, int type, int minArgs, int maxArgs)
    {
        super(name, type, minArgs, maxArgs);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public boolean isNullSafe()
    {
        return false;
    }

    public boolean allowsNull()
    {
        return false;
    }
}
