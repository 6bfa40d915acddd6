package AlbeRix;

/**
 * Receives the trace of a statement run by the engine.
 */
public interface Tracer {
    void start();

    void begin(Object subject, String message);

    void end(Exception error, DataResult result);

    void enter(ExecutionContext stmt, String message, boolean newQuery, int instanceId);

    /**
     * level is one of the TraceLevel detail levels.
     */
    void log(String message, TraceLevel level);

    void logEvaluation(QueryResult result, Object plan);

    void logPush(StatementContext stmt);
}
