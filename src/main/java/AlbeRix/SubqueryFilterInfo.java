package AlbeRix;

/**
 * The IN (SELECT ...) filter to run in full before the outer query is executed again.
 */
public class SubqueryFilterInfo {
    private final InSubqueryFilter filter;
    /**
     * The settings the sub-select runs under, kept with the filter they belong to.
     */
    private final SessionSettings sessionContext;

    public SubqueryFilterInfo(InSubqueryFilter filter, SessionSettings sessionContext) {
        this.filter = filter;
        this.sessionContext = sessionContext;
    }

    public InSubqueryFilter getFilter() {
        return filter;
    }

    public SessionSettings getSessionContext() {
        return sessionContext;
    }
}
