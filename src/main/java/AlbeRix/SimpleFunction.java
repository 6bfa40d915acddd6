/*
 * Function descriptor whose evaluate always returns null. It reports itself null safe, and it
 * allows null only when built with allowNull true; the four-argument constructor leaves allowNull
 * false.
 */
package AlbeRix;

class SimpleFunction extends BaseFunction
{
    private boolean allowNull;
    public SimpleFunction(String name, int type, int minArgs, int maxArgs)
    {
        this(name, type, minArgs, maxArgs, false);
    }
    public SimpleFunction(String name, int type, int minArgs, int maxArgs, boolean allowNull)
    {
        super(name, type, minArgs, maxArgs);
        this.allowNull = allowNull;
    }

    @Override
    public Object evaluate(EvalContext ctx, Object[] args) throws Exception
    {
        return null;
    }

    @Override
    public boolean isNullSafe()
    {
        return true;
    }

    @Override
    public boolean allowsNull()
    {
        return this.allowNull;
    }
}
