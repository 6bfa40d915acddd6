package AlbeRix;

import java.util.ArrayList;

/**
 * One page of records with a fixed column count; values are set into the record begun last.
 */
public class RowBuilder
{
  private final int columnCount;
  private final int capacity;
  private final ArrayList<String[]> records = new ArrayList<String[]>();

  public RowBuilder(int columnCount, int capacity)
  {
    this.columnCount = columnCount;
    this.capacity = capacity;
  }

  /** Starts a new record. */
  public void begin()
  {
    // A new record's values are null until setValue fills them.
    records.add(new String[columnCount]);
  }

  public void setValue(int column, String value) throws AuthException
  {
    // setValue before any begin() has no record to write into.
    if (records.isEmpty()) {
      throw new AuthException("Salesforce", "No record has been started.");
    }
    // Valid columns are 0 to columnCount - 1; with 3 columns, index 3 throws.
    if (column < 0 || column >= columnCount) {
      throw new AuthException("Salesforce", "Column index " + column + " is out of range (" + columnCount + " columns).");
    }
    records.get(records.size() - 1)[column] = value;
  }

  /** The number of records. */
  public int size()
  {
    return records.size();
  }

  public boolean isFull()
  {
    // Only reports the state: begin() still adds records past capacity.
    return records.size() >= capacity;
  }

  public String getValue(int record, int column)
  {
    // No bounds check; a bad record or column index throws.
    return records.get(record)[column];
  }
}
