package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * A forward cursor over the rows of a registry table. It starts before the first row;
 * next() moves to the following row, moveFirst() to the first one.
 */
public class RowReader {
  private final String[] columns;
  private final List<List<String>> rows;
  private int position = -1;

  public RowReader(String[] columns, List<List<String>> rows)
  {
    // Null columns or rows become empty, so later calls need no null checks.
    this.columns = (columns == null) ? new String[0] : columns;
    this.rows = (rows == null) ? new ArrayList<List<String>>() : rows;
  }

  public int size() throws AuthException
  {
    return this.rows.size();
  }

  public int getRowCount()
  {
    return this.rows.size();
  }

  public boolean next()
  {
    // position stops at size, so calling next() again after the end stays false and never passes
    // size.
    if (this.position < this.rows.size())
      this.position++;
    // The first next() after construction moves from -1 to row 0.
    return this.position < this.rows.size();
  }

  public boolean moveFirst()
  {
    // Puts the cursor on row 0 itself, so a following next() lands on the second row.
    this.position = 0;
    return !this.rows.isEmpty();
  }

  public int getColumnCount()
  {
    return this.columns.length;
  }

  public String getColumnName(int index)
  {
    // No bounds check; an index outside the columns throws.
    return this.columns[index];
  }

  /** The index of the column (case ignored), or -1. */
  public int indexOf(String name)
  {
    for (int i = 0; i < this.columns.length; i++) {
      // A null name matches nothing and gives -1.
      if (this.columns[i].equalsIgnoreCase(name))
        return i;
    }
    return -1;
  }

  public int findColumn(String name)
  {
    return indexOf(name);
  }

  /** The value of the column in the current row; null for an unknown column or no current row. */
  public String getValue(int index)
  {
    if ((this.position < 0) || (this.position >= this.rows.size()) || (index < 0))
      return null;
    List<String> row = this.rows.get(this.position);
    // A row shorter than the column list gives null for its missing cells.
    return (index < row.size()) ? row.get(index) : null;
  }

  public String valueAt(int index)
  {
    return getValue(index);
  }

  public String getString(int index)
  {
    return getValue(index);
  }
}
