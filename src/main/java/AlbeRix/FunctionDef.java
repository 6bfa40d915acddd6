package AlbeRix;

/** Contract of a SQL function: its name, result type id, argument counts and evaluation. */
public interface FunctionDef
{
    String getName();

    int getId();

    /** The java.sql.Types code of the result; the id is that code. */
    default int getReturnType()
    {
        // Overriding this breaks the default rule that the result type equals the id.
        return getId();
    }

    int getMaxArgs();

    int getMinArgs();

    boolean isDeterministic();

    boolean isAggregate();

    boolean isVolatile();

    Object evaluate(EvalContext context, Object[] args) throws Exception;
}
