package AlbeRix;

/** A SELECT whose items are all aggregates (one result row). */
public class AggregateQuery extends QueryFilter
{
    public AggregateQuery(TableRef from)
    {
        // from is the table the aggregates run over.
        super(from);
    }
}
