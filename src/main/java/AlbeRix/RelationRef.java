package AlbeRix;

/** A table related to the main table of a query. */
public class RelationRef
{
    /**
     * Fixed at construction, so the relation always points at the same table.
     */
    private final TableRef table;

    public RelationRef(TableRef table)
    {
        this.table = table;
    }

    public TableRef getTable()
    {
        return this.table;
    }
}
