package AlbeRix;

/** Merges a resolved SELECT back into the original statement (its options, limits and flags). */
public class QueryMerger
{
  public static SessionHolder merge(SessionHolder original, SessionHolder resolved) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
