package AlbeRix;

/**
 * Replaces an IN (SELECT ...) node by the comparison with the literal list of its values.
 */
public class SubqueryToListStep implements RewriteStep {
    private final InSubqueryFilter filter;
    private final Comparison replacement;

    public SubqueryToListStep(InSubqueryFilter filter, Comparison replacement) {
        this.filter = filter;
        this.replacement = replacement;
    }

    public boolean apply(SessionHolder query) throws Exception {
        throw new UnsupportedOperationException();
    }
}
