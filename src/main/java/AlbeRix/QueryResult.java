package AlbeRix;

/**
 * What the source can do with a query (state) and the columns of its result.
 */
public class QueryResult {
    private ResultState state;
    private ColumnMeta[] columns;

    /**
     * columns may be null, as in QueryResultBuilder.
     */
    public QueryResult(ResultState state, ColumnMeta[] columns) {
        this.state = state;
        this.columns = columns;
    }

    public ResultState getState() {
        return state;
    }

    public void setState(ResultState state) {
        this.state = state;
    }

    public ColumnMeta[] getColumns() {
        return columns;
    }

    /**
     * Releases the column list.
     */
    public void close() {
        // After close, getColumns returns null; the state is kept.
        columns = null;
    }
}
