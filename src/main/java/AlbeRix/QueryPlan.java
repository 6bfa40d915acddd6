package AlbeRix;

/**
 * The plan of a query over the connection: the filter to run.
 */
public class QueryPlan {
    protected final ConnectionConfig connection;
    protected final QueryFilter statement;

    /**
     * Both are kept as given; the filter is the statement to run.
     */
    public QueryPlan(ConnectionConfig connection, QueryFilter statement) {
        this.connection = connection;
        this.statement = statement;
    }
}
