/*
 * Binds each unbound column reference in a criteria's condition to one of that criteria's tables.
 * A column is bound when its qualifier equals the table's alias or name, ignoring case. The
 * condition is rewritten through a replacement visitor, and the result replaces the original
 * condition.
 */
package AlbeRix;

import java.util.List;

/** Resolves the table of every column reference of a statement. */
public class ColumnResolver extends CriteriaVisitor
{
    private final ExecutionState executionState;

    public ColumnResolver(CriteriaVisitor parent, List<Exception> results, ExecutionState executionState)
    {
        super(parent, results);
        this.executionState = executionState;
    }

    @Override
    public void visit(Criteria criteria, ExecutionState executionState) throws Exception
    {
        // A criteria with no condition is left unchanged.
        if (criteria.getCondition() == null)
            return;
        final ExpressionList<TableRef> tables = criteria.getTables();
        // a column whose qualifier names a table of the statement is bound to that table
        criteria.setCondition((Expression)ExpressionUtil.rewrite(criteria.getCondition(), null, new ReplacementVisitor()
        {
            public boolean matches(Database expr, Database parent)
            {
                return expr instanceof ColumnRef && ((ColumnRef)expr).getTable() == null && tableOf((ColumnRef)expr, tables) != null;
            }

            public Database replace(Database expr, Database parent)
            {
                ColumnRef c = (ColumnRef)expr;
                // The replacement keeps the name and the assigned value but drops the alias, the
                // qualifier and the quoted spelling.
                return new ColumnRef(tableOf(c, tables), c.getName(), null, c.getAssignedValue());
            }
        }));
    }

    private static TableRef tableOf(ColumnRef column, ExpressionList<TableRef> tables)
    {
        for (TableRef t : tables)
        {
            // The first matching table wins; a column with no qualifier text never matches.
            if (column.getTableAlias() != null && (column.getTableAlias().equalsIgnoreCase(t.getAlias()) || column.getTableAlias().equalsIgnoreCase(t.getName())))
                return t;
        }
        return null;
    }
}
