package AlbeRix;

/** A computed select item: an expression with its parameters, result type and alias. */
public class ComputedColumn extends FieldExpression
{
    private final Database expression;
    private final boolean aliased;
    private final ExpressionList<Database> parameters;
    private final int dataType;

    /** aliased tells that the alias was given explicitly; dataType is a java.sql.Types code. */
    public ComputedColumn(String name, String alias, Database expression, boolean aliased,
        ExpressionList<Database> parameters, int dataType)
    {
        // A computed column has no table and no assigned value.
        super(null, null, name, alias, null);
        this.expression = expression;
        this.aliased = aliased;
        this.parameters = parameters;
        this.dataType = dataType;
    }

    public Database getExpression()
    {
        return this.expression;
    }

    public ExpressionList<Database> getParameters()
    {
        return this.parameters;
    }

    public int getDataType()
    {
        return this.dataType;
    }

    @Override
    public String toString()
    {
        // String.valueOf prints "null" for a missing expression instead of throwing.
        String s = String.valueOf(this.expression);
        // Only an explicit alias is printed, as in "a + b AS total". An implied alias is left out.
        return this.aliased ? s + " AS " + getAlias() : s;
    }
}
