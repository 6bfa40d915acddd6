package AlbeRix;

/**
 * The client-side evaluator: plans the parts of a query the source cannot run and executes
 * them over the rows the source returns.
 */
public class RecursiveEvaluator {
    private final Criteria origin;
    private final ConnectionConfig connection;
    private final Pager pager;
    private final Tracer tracer;
    private Object plan;

    public RecursiveEvaluator(Criteria origin, ConnectionConfig connection, Pager pager, Tracer tracer) {
        this.origin = origin;
        this.connection = connection;
        this.pager = pager;
        this.tracer = tracer;
    }

    /**
     * Builds the plan from what the source can run; full marks every part as needing
     * evaluation.
     */
    public void applyEvaluation(QueryResult result, boolean full) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Object getPlan() {
        return plan;
    }

    /**
     * Runs the plan; null means the query must be decomposed instead.
     */
    public DataResult execute(StatementContext stmt, int limit, ExecModel model, ConnectionConfig connection) throws Exception {
        throw new UnsupportedOperationException();
    }
}
