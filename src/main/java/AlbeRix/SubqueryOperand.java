/*
 * Wraps the query of an IN (SELECT ...) operand. getQuery and getDefinition return the same query,
 * and toString prints it in parentheses.
 */
package AlbeRix;

/** The sub-select operand of IN (SELECT ...). */
public class SubqueryOperand extends Database
{
    private final QueryDefinition query;

    public SubqueryOperand(QueryDefinition query)
    {
        this.query = query;
    }

    public QueryDefinition getQuery()
    {
        return this.query;
    }

    public QueryDefinition getDefinition()
    {
        return this.query;
    }

    @Override
    public String toString()
    {
        return "(" + this.query + ")";
    }
}
