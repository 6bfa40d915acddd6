package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/** The column or the value(s) picked from one side of a comparison. */
public class ComparisonResult
{
  private ColumnMeta column;
  /**
   * The list is never null. It may be empty.
   */
  private final List<String> values = new ArrayList<String>();

  public ColumnMeta getColumn()
  {
    return this.column;
  }

  public List<String> getValues()
  {
    return this.values;
  }

  /** The single value of an EQUAL comparison: the first value, or null. */
  public String getValue()
  {
    // Any further values, such as those of an IN list, are ignored here.
    return this.values.isEmpty() ? null : this.values.get(0);
  }
}
