package AlbeRix;

/**
 * Prepares and runs statements, returning cursors over their rows.
 */
public interface Executor {
    ExecutionContext prepare(ParamSpec spec) throws Exception;

    /**
     * Takes the context returned by prepare, with its parameters and a row limit.
     */
    ResultCursor execute(ExecutionContext stmt, ParameterList params, int limit) throws Exception;
}
