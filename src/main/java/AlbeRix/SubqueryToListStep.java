/*
 * Rewrites a statement's condition by swapping the IN comparison over one given sub-select for a
 * prepared comparison, and reports whether anything changed.
 */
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
        Criteria statement = query.getStatement();
        Expression condition = statement.getCondition();
        Object rewritten = ExpressionUtil.rewrite(condition, null, new ReplacementVisitor() {
            public boolean matches(Database expr, Database parent) {
                // Matches by reference identity of the query object, not by equal text, so only an
                // IN node built over this filter's own sub-select is replaced.
                return expr instanceof InComparison && ((InComparison) expr).getSubquery() != null
                    && ((InComparison) expr).getSubquery().getQuery() == filter.getSubquery();
            }

            public Database replace(Database expr, Database parent) {
                return replacement;
            }
        });
        // Getting the same object back means no node matched. The condition is then left untouched
        // and false tells the caller nothing was rewritten.
        if (rewritten == condition)
            return false;
        statement.setCondition((Expression) rewritten);
        return true;
    }
}
