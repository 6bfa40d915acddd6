package AlbeRix;

/**
 * Executor of a composite (UNION-like) criteria.
 */
public class CompositeExecutor implements Executor {
    private final DataAccess dataAccess;
    private final ExecModel model;
    private final CompositeCriteria criteria;
    private final ExecutionMode executionMode;
    private final TransactionState transactionState;
    private final boolean forwardOnly;
    private final SessionOptions options;

    public CompositeExecutor(DataAccess dataAccess, ExecModel model, CompositeCriteria criteria, ExecutionMode executionMode,
            TransactionState transactionState, boolean forwardOnly, SessionOptions options) {
        this.dataAccess = dataAccess;
        this.model = model;
        this.criteria = criteria;
        this.executionMode = executionMode;
        this.transactionState = transactionState;
        this.forwardOnly = forwardOnly;
        this.options = options;
    }

    /** A statement of the model: the parts of a composite query are run and combined by it. */
    public ExecutionContext prepare(ParamSpec spec) throws Exception {
        return model.createStatement(new QueryInfo(spec.getQuery(), spec.getMode()));
    }

    public ResultCursor execute(ExecutionContext stmt, ParameterList params, int limit) throws Exception {
        transactionState.beginStatement();
        DataResult result;
        try {
            result = model.executeStatement(stmt, params, limit);
        } catch (Exception e) {
            transactionState.endStatement();
            throw e;
        }
        return new DataResultCursor(result, forwardOnly, new Runnable() {
            public void run() {
                transactionState.endStatement();
            }
        });
    }
}
