package AlbeRix;

/**
 * Receives the values of a parsed CSV stream: one call per field, then one per record end.
 */
public interface ValueSink
{
  void onValue(String value);

  /**
   * Called after the last field of each record.
   */
  void onRowEnd();
}
