package AlbeRix;

/**
 * A tracer that drops every message.
 */
public final class NullTracer implements Tracer {
    /**
     * The only instance: the constructor is private, so every caller shares this object.
     */
    private static final NullTracer INSTANCE = new NullTracer();

    private NullTracer() {
    }

    /**
     * Always the same object; the class keeps no state.
     */
    public static Tracer getInstance() {
        return INSTANCE;
    }

    public void start() {
        // nothing is traced
    }

    public void begin(Object subject, String message) {
        // nothing is traced
    }

    public void end(Exception error, DataResult result) {
        // nothing is traced
    }

    public void enter(ExecutionContext stmt, String message, boolean newQuery, int instanceId) {
        // nothing is traced
    }

    public void log(String message, TraceLevel level) {
        // nothing is traced
    }

    public void logEvaluation(QueryResult result, Object plan) {
        // nothing is traced
    }

    public void logPush(StatementContext stmt) {
        // nothing is traced
    }
}
