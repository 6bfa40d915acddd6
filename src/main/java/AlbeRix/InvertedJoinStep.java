package AlbeRix;

/**
 * Swaps the order of the join named by a JOIN_INVERSION signal.
 */
public class InvertedJoinStep implements RewriteStep {
    private final Criteria statement;
    private final ReexecutionSignal signal;
    private final Tracer tracer;

    public InvertedJoinStep(Criteria statement, ReexecutionSignal signal, Tracer tracer) {
        this.statement = statement;
        this.signal = signal;
        this.tracer = tracer;
    }

    public boolean apply(SessionHolder query) throws Exception {
        throw new UnsupportedOperationException();
    }
}
