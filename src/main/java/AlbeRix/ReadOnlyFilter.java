package AlbeRix;

/** A SELECT that may not be used as the source of an assignment or update. */
public class ReadOnlyFilter extends QueryFilter
{
    public ReadOnlyFilter(TableRef from)
    {
        // Same construction as QueryFilter; only the type marks it as read-only.
        super(from);
    }
}
