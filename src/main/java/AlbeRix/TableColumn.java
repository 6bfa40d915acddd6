package AlbeRix;

/** Select item standing for the row-identifying column of a table (a Salesforce record's Id). */
public class TableColumn extends ColumnRef
{
    public TableColumn(TableRef table)
    {
        // The column is always named Id, whatever the table.
        super(table, "Id");
    }
}
