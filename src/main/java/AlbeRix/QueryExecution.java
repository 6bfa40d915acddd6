/*
 * Acts as a nested statement context. Its query info, parameters and observer are its own, while
 * properties, state store, id and the passthrough flag are read from the parent ExecutionContext
 * on each call. Closing it releases nothing, so the parent's shared state outlives it.
 */
package AlbeRix;

import java.util.Map;

/**
 * A statement run inside the engine on behalf of an outer statement, whose state and
 * properties it shares.
 */
public class QueryExecution implements StatementContext {
    private final ExecutionContext parent;
    private final QueryInfo queryInfo;
    private final ParameterList parameters;
    private final ExecutionObserver observer;
    /**
     * No code in this class assigns this field, so it stays false.
     */
    private boolean subSelectDecomposition;

    public QueryExecution(ExecutionContext parent, QueryInfo queryInfo, ParameterList parameters, ExecutionObserver observer) {
        this.parent = parent;
        this.queryInfo = queryInfo;
        this.parameters = parameters;
        this.observer = observer;
    }

    public QueryInfo getQueryInfo() {
        return queryInfo;
    }

    public SessionHolder getQuery() {
        // Returns null instead of failing when built without query info.
        return queryInfo == null ? null : queryInfo.getSession();
    }

    public Map<String, Object> getProperties() {
        return parent.getProperties();
    }

    public Map<String, Object> getStateStore() {
        return parent.getStateStore();
    }

    public Object getId() {
        return parent.getId();
    }

    public boolean isPassthrough() {
        return parent.isPassthrough();
    }

    public ParameterList getParameters() {
        return parameters;
    }

    public boolean isSubSelectDecomposition() {
        return subSelectDecomposition;
    }

    public void close() {
        // the outer statement owns the shared state
    }
}
