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

    public ExecutionContext prepare(ParamSpec spec) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultCursor execute(ExecutionContext stmt, ParameterList params, int limit) throws Exception {
        throw new UnsupportedOperationException();
    }
}
