package AlbeRix;

/**
 * Receives the rows of a sub-operation. The callback has several spellings in the
 * implementing commands; the engine calls processRow, which chains to the others.
 */
public interface ContentAware {

  /**
   * Overriding any one of processRow, fillRow or addField catches the rows; the chain runs in that
   * order.
   */
  default void processRow(DataRow row) throws AuthException
  {
    fillRow(row);
  }

  default void fillRow(DataRow row) throws AuthException
  {
    addField(row);
  }

  /** End of the chain: a sink that overrides none of the callbacks ignores the row. */
  default void addField(DataRow row) throws AuthException
  {
  }
}
