package AlbeRix;

/**
 * Executor of a query over one table.
 */
public class TableExecutor implements Executor {
    private final DataAccess dataAccess;
    private final ExecModel model;
    private final TableRef table;
    private final ExecutionMode executionMode;
    private final TransactionState transactionState;
    private final boolean forwardOnly;
    private final SessionOptions options;

    public TableExecutor(DataAccess dataAccess, ExecModel model, TableRef table, ExecutionMode executionMode,
            TransactionState transactionState, boolean forwardOnly, SessionOptions options) {
        this.dataAccess = dataAccess;
        this.model = model;
        this.table = table;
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
