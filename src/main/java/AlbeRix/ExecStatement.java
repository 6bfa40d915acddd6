package AlbeRix;

/** EXEC name @p = value, ...: the procedure is the source table, each parameter a column with its value. */
public class ExecStatement extends Criteria
{
    public ExecStatement(TableRef procedure, ExpressionList<FieldExpression> params)
    {
        setSource(procedure);
        setColumns(params);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("EXEC ").append(getTable());
        // The first parameter follows the name with a space and the rest follow a comma: EXEC p @a
        // = 1, @b = 2.
        for (int i = 0; i < getColumns().size(); i++)
            sb.append(i > 0 ? ", @" : " @").append(getColumns().get(i).getColumnName()).append(" = ").append(getColumns().get(i).getValueExpression());
        return sb.toString();
    }
}
