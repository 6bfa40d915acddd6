package AlbeRix;

/** Filter details of a prepared statement: the SOQL WHERE, GROUP BY and HAVING texts and the filter scope. */
public class FilterInfo
{
    public final String where;
    public final String groupBy;
    public final String having;
    public final String filterScope;

    /**
     * Values are kept exactly as given; nothing is checked or trimmed here.
     */
    public FilterInfo(String where, String groupBy, String having, String filterScope)
    {
        this.where = where;
        this.groupBy = groupBy;
        this.having = having;
        this.filterScope = filterScope;
    }
}
