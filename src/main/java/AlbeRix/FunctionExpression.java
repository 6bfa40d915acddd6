package AlbeRix;

/** A SQL function call node: the function name and the alias of its result. */
public class FunctionExpression extends FieldExpression implements QueryContext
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

    private Database expression;
    /**
     * Starts empty, and the four-argument constructor replaces null with a new list, so arguments
     * is never null.
     */
    private ExpressionList<Database> arguments = new ExpressionList<Database>();

    public FunctionExpression(String name, String alias, ExpressionList<Database> arguments)
    {
        this(name, alias, null, arguments);
    }

    /** expression is the whole item the call stands for, when it is part of a larger one. */
    public FunctionExpression(String name, String alias, Database expression, ExpressionList<Database> arguments)
    {
        this(name, alias);
        this.expression = expression;
        // Replacing null with an empty list keeps toString and the getters free of null checks.
        this.arguments = (arguments == null) ? new ExpressionList<Database>() : arguments;
    }

    /**
     * getArguments, getArgs and getParameters all return this same list, so a change through one
     * shows in all.
     */
    public ExpressionList<Database> getArguments()
    {
        return this.arguments;
    }

    public ExpressionList<Database> getArgs()
    {
        return this.arguments;
    }

    public ExpressionList<Database> getParameters()
    {
        return this.arguments;
    }

    public Database getExpression()
    {
        return this.expression;
    }

    /** The alias as written (null when none). */
    public String getQualifier()
    {
        // Returns the same value as getAlias.
        return this.alias;
    }

    @Override
    public String toString()
    {
        // String.valueOf prints a null name as "null" instead of throwing.
        StringBuilder sb = new StringBuilder(String.valueOf(this.name)).append("(");
        for (int i = 0; i < this.arguments.size(); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(this.arguments.get(i));
        }
        sb.append(")");
        // Example: UPPER with argument x and alias u gives "UPPER(x) AS u".
        return (this.alias == null) ? sb.toString() : sb.append(" AS ").append(this.alias).toString();
    }
}
