/*
 * Holds a DELETE statement's table and condition through the Criteria setters, and renders it as
 * SQL text with the condition and other clauses appended by Criteria.appendClauses.
 */
package AlbeRix;

/** A DELETE statement: its table and condition. */
public class DeleteStatement extends Criteria
{
    public DeleteStatement(TableRef table, Expression condition)
    {
        setSource(table);
        setCondition(condition);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(getTable());
        appendClauses(sb);
        return sb.toString();
    }
}
