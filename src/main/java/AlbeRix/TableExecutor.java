package AlbeRix;

/**
 * Executor of a query over one table.
 */
public class TableExecutor implements Executor {
    private final DataAccess dataAccess;
    private final ExecModel model;
    private final TransactionState transactionState;
    private final boolean forwardOnly;

    public TableExecutor(DataAccess dataAccess, ExecModel model, TableRef table, ExecutionMode executionMode,
            TransactionState transactionState, boolean forwardOnly, SessionOptions options) {
        this.dataAccess = dataAccess;
        this.model = model;
        this.transactionState = transactionState;
        this.forwardOnly = forwardOnly;
    }

    /** A statement of the data source for the query (the model's when the source makes none). */
    public ExecutionContext prepare(ParamSpec spec) throws Exception {
        QueryInfo info = new QueryInfo(spec.getQuery(), spec.getMode());
        ExecutionContext stmt = dataAccess.createStatement(info);
        // When the data source makes no statement of its own, a plain context on the model's
        // connection stands in.
        return stmt != null ? stmt : new SimpleExecutionContext(model.getConnection(), info);
    }

    /** Runs the statement on the data source; the statement stays open until the cursor is closed. */
    public ResultCursor execute(ExecutionContext stmt, ParameterList params, int limit) throws Exception {
        // Every beginStatement is matched by exactly one endStatement: below on failure, otherwise
        // when the cursor runs its close action.
        transactionState.beginStatement();
        DataResult result;
        try {
            result = dataAccess.executeStatement(stmt, params, limit);
        } catch (Exception e) {
            // No cursor exists yet to end the statement, so it is ended here before rethrowing;
            // otherwise it would stay begun.
            transactionState.endStatement();
            throw e;
        }
        // The cursor runs this action when it closes, which keeps the statement open for as long
        // as rows are read.
        return new DataResultCursor(result, forwardOnly, new Runnable() {
            public void run() {
                transactionState.endStatement();
            }
        });
    }
}
