package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;

/** Query result being built by a translator: the state plus what is left for the client side. */
public class QueryResultBuilder extends QueryResult
{
    private final ArrayList<Object> deferred = new ArrayList<Object>();
    private Hashtable pendingFilters;

    public QueryResultBuilder()
    {
        // Starts as Complete with no columns.
        super(ResultState.Complete, null);
    }

    /** Clauses (filters, sorts) the client side still has to apply. */
    public void addDeferred(Object clauses)
    {
        // Deferred clauses are appended in call order.
        this.deferred.add(clauses);
    }

    public void setPendingFilters(Hashtable pendingFilters)
    {
        // Replaces any earlier pending filters.
        this.pendingFilters = pendingFilters;
    }
}
