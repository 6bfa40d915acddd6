package AlbeRix;

/** The change part of ALTER TABLE: the columns concerned and what is done to them. */
public class Alteration
{
    private final ExpressionList<ColumnDefinition> columnDefinitions;
    private final AlterTableInfo info;

    public Alteration(ExpressionList<ColumnDefinition> columnDefinitions, AlterTableInfo info)
    {
        // A null list becomes an empty one, so callers can use size() without a null check.
        this.columnDefinitions = (columnDefinitions == null) ? new ExpressionList<ColumnDefinition>() : columnDefinitions;
        this.info = info;
    }

    public ExpressionList<ColumnDefinition> getColumnDefinitions()
    {
        return this.columnDefinitions;
    }

    public AlterTableInfo getInfo()
    {
        return this.info;
    }
}
