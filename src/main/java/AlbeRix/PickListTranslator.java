package AlbeRix;

/** Rewrites a statement so that picklist values are read translated. */
public class PickListTranslator
{
    private final ConnectionConfig connection;

    public PickListTranslator(ConnectionConfig connection)
    {
        this.connection = connection;
    }

    /** Wraps the picklist columns of the select list in toLabel(..), keeping their output names. */
    public void translate(SessionHolder session) throws Exception
    {
        QueryFilter query = session.getSelect();
        ExpressionList<FieldExpression> columns = query.getColumns();
        for (int i = 0; i < columns.size(); i++)
        {
            FieldExpression column = columns.get(i);
            // A column without a table qualifier belongs to the statement's main table.
            String table = StringUtil.coalesce(column.getTableName(), query.getTableName());
            // Only plain column references are wrapped; expressions and function calls are left
            // alone.
            if ((column instanceof ColumnRef) && BaseCommand.isPicklistField(FieldUtils.getColumns(connection, table), table, column.getName()))
            {
                ExpressionList<Database> args = new ExpressionList<Database>();
                // the argument names the table so that it is not taken for the alias the call gets
                args.add(new ColumnRef(QueryUtil.resolveTable(column, query.getTable()), column.getName()));
                // The column is replaced in place, and its alias moves to the call.
                columns.set(i, new FunctionExpression("toLabel", column.getAlias(), args));
            }
        }
    }
}
