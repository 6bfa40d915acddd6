package AlbeRix;

/** The column definition list of a CREATE or ALTER TABLE statement. */
public class ColumnDefinitions
{
    private final ExpressionList<ColumnDefinition> columns;

    public ColumnDefinitions(ExpressionList<ColumnDefinition> columns)
    {
        // A null list becomes an empty one, so getColumns never returns null.
        this.columns = (columns == null) ? new ExpressionList<ColumnDefinition>() : columns;
    }

    public ExpressionList<ColumnDefinition> getColumns()
    {
        return this.columns;
    }
}
