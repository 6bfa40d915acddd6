package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;

/** Takes the pending filters that can still be pushed to the server out of the pending table. */
public class ClauseExtractor
{
    private final ConnectionConfig connection;
    private final Hashtable pending;
    private final QueryMetadata query;
    /**
     * getClauses returns this list itself, not a copy.
     */
    private final ArrayList<Database> clauses = new ArrayList<Database>();

    public ClauseExtractor(ConnectionConfig connection, Hashtable pending, QueryMetadata query)
    {
        this.connection = connection;
        this.pending = pending;
        this.query = query;
    }

    public void extract() throws AuthException
    {
        throw new UnsupportedOperationException();
    }

    public Iterable<Database> getClauses()
    {
        return this.clauses;
    }
}
