package AlbeRix;

/**
 * Called once per flattened row, with the row already in the context's current row.
 */
public interface RowCallback
{
  /**
   * No row is passed in; read it from the context before returning.
   */
  void processRow(CommandContext context) throws AuthException;
}
