/*
 * Wraps a QueryFilter, either given directly or taken from a parsed SOQL string, and exposes it
 * along with a Where view of it.
 */
package AlbeRix;

/** A parsed SOQL query built by the file-download commands. */
public class Query
{
    private final QueryFilter select;

    public Query(QueryFilter select)
    {
        this.select = select;
    }

    public static Query parse(String soql) throws AuthException
    {
        return new Query(SessionHolder.parse(soql).getSelect());
    }

    public QueryFilter getSelect()
    {
        return this.select;
    }

    public Where getWhere()
    {
        // A new Where is built on every call; nothing is cached.
        return new Where(this.select);
    }

    @Override
    public String toString()
    {
        // String.valueOf gives "null" instead of throwing when the select is null.
        return String.valueOf(this.select);
    }
}
