package AlbeRix;

/** Resources kept in the statestore that are released when their cursor ends. */
public interface Cleanup
{
  /**
   * Any exception may be thrown, so callers handle checked failures.
   */
  void close() throws Exception;
}
