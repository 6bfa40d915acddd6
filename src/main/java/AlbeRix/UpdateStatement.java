package AlbeRix;

/** An UPDATE statement: target table, SET assignments, optional FROM/joins and condition. */
public class UpdateStatement extends Criteria implements Cloneable
{
    private TableRef from;

    public UpdateStatement(TableRef table, ExpressionList<FieldExpression> assignments, Expression condition)
    {
        // The target table is kept as the source, and the SET items as the columns of Criteria.
        setSource(table);
        setColumns(assignments);
        setCondition(condition);
    }

    /** The SET items: columns whose assigned value is the new value. */
    public ExpressionList<FieldExpression> getAssignments()
    {
        return getColumns();
    }

    public void setAssignments(ExpressionList<FieldExpression> assignments)
    {
        setColumns(assignments);
    }

    /** The FROM table of UPDATE ... FROM, else the updated table. */
    public TableRef getFrom()
    {
        // Falls back to the updated table, so callers always get a table when one was given.
        return (this.from != null) ? this.from : getTable();
    }

    public void setFrom(TableRef from)
    {
        this.from = from;
    }

    /** A copy whose assignment list can be changed without touching this statement. */
    @Override
    public UpdateStatement clone()
    {
        try
        {
            // The copy gets a new assignment list, but its FieldExpression items and the FROM
            // table are the same objects.
            UpdateStatement copy = (UpdateStatement)super.clone();
            ExpressionList<FieldExpression> assignments = new ExpressionList<FieldExpression>();
            assignments.addAll(getAssignments());
            copy.setAssignments(assignments);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Turned into an unchecked exception so that clone declares no checked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        // Prints the updated table, not getFrom(), for example "UPDATE Account SET Name = 'x'".
        // The later clauses come from appendClauses.
        StringBuilder sb = new StringBuilder("UPDATE ").append(getTable()).append(" SET ");
        ExpressionList<FieldExpression> items = getAssignments();
        for (int i = 0; i < items.size(); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(items.get(i).getName()).append(" = ").append(items.get(i).getValueExpression());
        }
        // FROM is printed only when set explicitly, not for the getFrom fallback.
        if (this.from != null)
            sb.append(" FROM ").append(this.from);
        appendClauses(sb);
        return sb.toString();
    }
}
