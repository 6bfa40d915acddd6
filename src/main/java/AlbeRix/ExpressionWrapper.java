package AlbeRix;

/** A scalar sub-select used as a value, as in SET col = (SELECT ...). */
public class ExpressionWrapper extends Database
{
    private final QueryDefinition query;

    public ExpressionWrapper(QueryDefinition query)
    {
        this.query = query;
    }

    public QueryDefinition getQuery()
    {
        return this.query;
    }

    @Override
    public String toString()
    {
        // Printed in parentheses, as a sub-select used as a value: (SELECT MAX(x) FROM t).
        return "(" + this.query + ")";
    }
}
