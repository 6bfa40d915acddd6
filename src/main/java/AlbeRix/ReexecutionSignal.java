package AlbeRix;

/**
 * Thrown by the engine when a query must be rewritten and executed again.
 */
public class ReexecutionSignal extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        JOIN_INVERSION,
        JOIN_SUBQUERY_FILTER_EXECUTION
    }

    private final Kind kind;
    /**
     * Typed as Object so each kind can carry its own data; callers cast it by kind.
     */
    private final Object payload;

    public ReexecutionSignal(Kind kind, Object payload) {
        // The kind's name becomes the message, or "null" when kind is null.
        super(String.valueOf(kind));
        this.kind = kind;
        this.payload = payload;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * A SubqueryFilterInfo for JOIN_SUBQUERY_FILTER_EXECUTION.
     */
    public Object getPayload() {
        return payload;
    }
}
