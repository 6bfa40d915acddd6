package AlbeRix;

/** A DDL statement on one table. */
public abstract class TableCommand extends Criteria
{
    protected TableCommand(TableRef table)
    {
        // The target table becomes the statement's source.
        setSource(table);
    }
}
