package AlbeRix;

/** How an object's describe says its rows are returned: as a table or as one object. */
public enum ResultType
{
  /**
   * OBJECT means the describe returns one object instead of rows.
   */
  TABULAR, OBJECT
}
