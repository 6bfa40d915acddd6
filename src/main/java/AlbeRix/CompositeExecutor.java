/*
 * Runs a prepared statement through the model and brackets each execution with transactionState
 * begin and end calls. The result is returned as a DataResultCursor that holds the end call.
 */
package AlbeRix;

/**
 * Executor of a composite (UNION-like) criteria.
 */
public class CompositeExecutor implements Executor {
    private final ExecModel model;
    private final TransactionState transactionState;
    private final boolean forwardOnly;

    public CompositeExecutor(DataAccess dataAccess, ExecModel model, CompositeCriteria criteria, ExecutionMode executionMode,
            TransactionState transactionState, boolean forwardOnly, SessionOptions options) {
        this.model = model;
        this.transactionState = transactionState;
        this.forwardOnly = forwardOnly;
    }

    /** A statement of the model: the parts of a composite query are run and combined by it. */
    public ExecutionContext prepare(ParamSpec spec) throws Exception {
        return model.createStatement(new QueryInfo(spec.getQuery(), spec.getMode()));
    }

    public ResultCursor execute(ExecutionContext stmt, ParameterList params, int limit) throws Exception {
        // The statement is begun before execution. A failure ends it at once before rethrowing, so
        // the begin and end calls stay paired.
        transactionState.beginStatement();
        DataResult result;
        try {
            result = model.executeStatement(stmt, params, limit);
        } catch (Exception e) {
            transactionState.endStatement();
            throw e;
        }
        // On success the end call is not made here; it is left to the Runnable handed to the
        // cursor.
        return new DataResultCursor(result, forwardOnly, new Runnable() {
            public void run() {
                transactionState.endStatement();
            }
        });
    }
}
