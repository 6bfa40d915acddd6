package AlbeRix;

import java.util.List;
import java.util.Vector;

/**
 * The output columns of an operation and the filter of the columns passed on.
 */
public class TableInfo
{
  private final List<String> columns;
  /**
   * Starts as "*", which passes all columns on.
   */
  private String columnFilter = "*";

  public TableInfo(List<String> columns)
  {
    this.columns = columns;
  }

  public Vector getColumns()
  {
    // A copy each call, so changes to it never reach the stored list.
    return new Vector(columns);
  }

  /** The pattern of the columns passed on ("*" for all). */
  public void setColumnFilter(String pattern)
  {
    this.columnFilter = pattern;
  }
}
