package AlbeRix;

/** Select item standing for the row-identifying columns of a table. */
public class TableColumn extends FieldExpression
{
    public TableColumn(TableRef table)
    {
        super(table, null, "ROWID", null, null);
    }
}
