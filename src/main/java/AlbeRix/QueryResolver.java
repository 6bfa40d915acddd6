package AlbeRix;

/** Expands a SELECT that needs it (*, views) into a query with explicit columns. */
public class QueryResolver
{
  public QueryResolver()
  {
  }

  public SessionHolder resolve(ConnectionConfig connection, SessionHolder query) throws AuthException
  {
    // Precondition: the main table is a derived table. The result wraps its sub-select.
    return new SessionHolder(query.getSelect().getTable().getSubquery());
  }
}
