package AlbeRix;

/** An "operand IN (SELECT ...)" found while executing, to be run first. */
public class InSubqueryFilter
{
    private final Database leftOperand;
    private final QueryDefinition subquery;

    public InSubqueryFilter(Database leftOperand, QueryDefinition subquery)
    {
        this.leftOperand = leftOperand;
        this.subquery = subquery;
    }

    public Database getLeftOperand()
    {
        return this.leftOperand;
    }

    public QueryDefinition getSubquery()
    {
        return this.subquery;
    }
}
