package AlbeRix;

/**
 * The SQL engine over a data source: evaluates what the source can run and executes the rest.
 */
public interface ExecModel extends DataAccess {
    ConnectionConfig getConnection();

    QueryResult evaluateQuery(ExecutionContext stmt) throws Exception;

    Pager getPager();

    /**
     * getDataAccess declares no checked exception, but getDataSource does, so callers of the
     * latter must handle failure.
     */
    DataAccess getDataAccess();

    DataAccess getDataSource() throws Exception;

    StatementContext createQueryExecution(ExecutionContext stmt, SessionHolder queryInfo, ParameterList params, ExecutionObserver observer);

    Executor executeQuery(Criteria criteria, SessionOptions options, TableRef table, ExecutionMode executionMode) throws Exception;

    void logExecutingQuery(ExecutionContext stmt);

    DataResult evaluateRecursive(StatementContext stmt, int limit, boolean isPlainExecute) throws Exception;

    /**
     * Declared to throw, so a failure while disposing reaches the caller.
     */
    void dispose() throws Exception;
}
