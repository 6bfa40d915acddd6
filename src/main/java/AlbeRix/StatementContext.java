package AlbeRix;

/**
 * Context of a statement run inside the engine, with its parameters.
 */
public interface StatementContext extends ExecutionContext {
    /**
     * True while the statement runs as part of a sub-select decomposition.
     */
    boolean isSubSelectDecomposition();

    /**
     * The parameters bound for this run of the statement.
     */
    ParameterList getParameters();
}
