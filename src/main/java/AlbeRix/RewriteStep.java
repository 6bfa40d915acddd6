package AlbeRix;

/**
 * A change applied to a parsed query before it is executed again.
 */
public interface RewriteStep {
    /**
     * Returns false when the query could not be changed.
     */
    boolean apply(SessionHolder query) throws Exception;
}
