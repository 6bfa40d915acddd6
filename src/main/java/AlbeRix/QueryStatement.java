package AlbeRix;

/** A query ready to run, with its execution flags. */
public class QueryStatement
{
    private final Query query;
    private final int flags;

    public QueryStatement(Query query, int flags)
    {
        // Flags are kept as given with the query.
        this.query = query;
        this.flags = flags;
    }

    public Query getQuery()
    {
        return this.query;
    }

    public int getFlags()
    {
        return this.flags;
    }
}
