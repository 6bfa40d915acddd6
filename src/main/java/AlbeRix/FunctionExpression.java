package AlbeRix;

/** A SQL function call node: the function name and the alias of its result. */
public class FunctionExpression
{
    private final String name;
    private final String alias;

    public FunctionExpression(String name, String alias)
    {
        this.name = name;
        this.alias = alias;
    }

    public String getName()
    {
        return this.name;
    }

    public String getAlias()
    {
        return this.alias;
    }
}
