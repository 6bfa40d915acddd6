/*
 * Holds an aggregate select item as a function name and an argument list, and prints it back as
 * SQL text.
 */
package AlbeRix;

/** An aggregate select item (COUNT(*), SUM(x), ...). */
public class AggregateExpression extends FieldExpression
{
    private final ExpressionList<Database> arguments;

    public AggregateExpression(String name, String alias, ExpressionList<Database> arguments)
    {
        super(null, null, name, alias, null);
        // A null argument list becomes empty, so printing gives, for example, COUNT().
        this.arguments = (arguments == null) ? new ExpressionList<Database>() : arguments;
    }

    @Override
    public String toString()
    {
        // Prints the name, then the arguments separated by commas; SUM with the single argument x
        // gives SUM(x).
        StringBuilder sb = new StringBuilder(String.valueOf(getName())).append("(");
        for (int i = 0; i < this.arguments.size(); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(this.arguments.get(i));
        }
        return sb.append(")").toString();
    }
}
