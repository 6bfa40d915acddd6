package AlbeRix;

/** A statement to run on a connection through its executor. */
public class QueryRequest
{
    private final ConnectionConfig connection;
    private final QueryStatement statement;

    /**
     * The statement is run on this connection; both are kept as given.
     */
    public QueryRequest(ConnectionConfig connection, QueryStatement statement)
    {
        this.connection = connection;
        this.statement = statement;
    }

    public ConnectionConfig getConnection()
    {
        return this.connection;
    }

    public QueryStatement getStatement()
    {
        return this.statement;
    }
}
