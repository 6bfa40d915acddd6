/*
 * Holds a parsed CREATE TABLE statement: the target table passed to TableCommand, its column
 * definitions and an optional AS SELECT query. It renders them back to SQL in toString().
 */
package AlbeRix;

/** CREATE TABLE: the column definitions, or the select of CREATE TABLE ... AS SELECT. */
public class CreateTableStatement extends TableCommand
{
    private final ExpressionList<ColumnDefinition> columnDefinitions;
    private final QueryFilter select;

    public CreateTableStatement(TableRef table, ExpressionList<ColumnDefinition> columnDefinitions, QueryFilter select)
    {
        super(table);
        // A null list becomes an empty one, so toString() and callers of getColumnDefinitions()
        // need no null check.
        this.columnDefinitions = (columnDefinitions == null) ? new ExpressionList<ColumnDefinition>() : columnDefinitions;
        this.select = select;
    }

    public ExpressionList<ColumnDefinition> getColumnDefinitions() throws Exception
    {
        return this.columnDefinitions;
    }

    /** The select of CREATE TABLE ... AS SELECT, or null. */
    public QueryFilter getSelect()
    {
        return this.select;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(getTable());
        // Parentheses appear only with at least one definition; definitions a and b with select s
        // render as "CREATE TABLE t (a, b) AS s".
        if (this.columnDefinitions.size() > 0)
            appendList(sb.append(" ("), this.columnDefinitions).append(")");
        if (this.select != null)
            sb.append(" AS ").append(this.select);
        return sb.toString();
    }
}
