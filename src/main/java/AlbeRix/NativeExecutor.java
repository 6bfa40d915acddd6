package AlbeRix;

/**
 * Tells what part of a statement the source can run itself.
 */
public interface NativeExecutor {
    QueryResult evaluate(ExecutionContext stmt) throws Exception;

    /**
     * Unlike evaluate, takes a QueryInfo rather than an ExecutionContext.
     */
    QueryResult evaluateUpdate(QueryInfo info) throws Exception;
}
