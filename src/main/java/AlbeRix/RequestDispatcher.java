package AlbeRix;

/**
 * Runs a sub-operation for a command; offered by the command context.
 */
public interface RequestDispatcher {

  /** Runs op with the given settings and feeds its rows to sink. */
  void dispatch(BatchAware op, DataRow settings, ContentAware sink) throws AuthException;

  /** Runs op with the given settings; its rows become rows of the caller. */
  void dispatch(BatchAware op, DataRow settings) throws AuthException;
}
