package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor over the rows of a DataResult. The rows read are kept (unless forward only), so the
 * cursor can move back; getValueAt converts a value to a java.sql.Types code (-99: as it is).
 */
public class DataResultCursor implements ResultCursor, ResultProvider
{
  private final DataResult result;
  private final boolean forwardOnly;
  private final List<ResultSetCacheRow> rows = new ArrayList<ResultSetCacheRow>();
  private final ValueConverter converter = new ValueConverter();
  private final Runnable onClose;
  // index of the current row; -1 before the first row, the number of rows after the last
  private int position = -1;
  private boolean exhausted;
  private CursorContext context;

  public DataResultCursor(DataResult result, boolean forwardOnly, Runnable onClose)
  {
    this.result = result;
    this.forwardOnly = forwardOnly;
    this.onClose = onClose;
  }

  public ValueConverter getValueConverter()
  {
    return this.converter;
  }

  // rows.get(0) is the row at base: a forward only cursor keeps the current row only
  private int base;

  /** Reads the next row of the result into the kept rows; false at the end. */
  private boolean fetch() throws Exception
  {
    if (this.exhausted || !this.result.next()) {
      this.exhausted = true;
      return false;
    }
    ColumnMeta[] columns = this.result.getColumns();
    Object[] values = new Object[columns.length];
    for (int i = 0; i < values.length; i++)
      values[i] = this.result.getValue(i);
    // A forward only cursor keeps only the newest row; base counts the dropped rows, so positions
    // stay counted from the first row.
    if (this.forwardOnly && !this.rows.isEmpty()) {
      this.rows.clear();
      this.base++;
    }
    this.rows.add(new ResultSetCacheRow(this, values));
    return true;
  }

  /** Number of rows read so far. */
  private int read()
  {
    return this.base + this.rows.size();
  }

  public boolean next() throws Exception
  {
    // Rows already read are reused before a new one is fetched.
    if (this.position + 1 < read() || fetch()) {
      this.position++;
      return true;
    }
    // Past the end the position is the number of rows read, so previous() goes back to the last
    // row.
    this.position = read();
    return false;
  }

  public boolean previous() throws Exception
  {
    checkScrollable();
    // From the first row, or before it, the cursor moves before the first row.
    if (this.position <= 0) {
      this.position = -1;
      return false;
    }
    this.position--;
    return true;
  }

  /** Moves to the row at pos (from 0); false when there is no such row. */
  public boolean moveTo(int pos) throws Exception
  {
    // Only moving back needs a scrollable cursor; a forward move fetches rows as needed.
    if (pos < this.position)
      checkScrollable();
    while (read() <= pos && fetch())
      ;
    // Clamped to -1 up to the rows read: moveTo(10) over 4 rows leaves position 4, after the last
    // row.
    this.position = Math.max(-1, Math.min(pos, read()));
    return pos >= 0 && pos < read();
  }

  public void reset() throws Exception
  {
    checkScrollable();
    this.position = -1;
  }

  private void checkScrollable() throws AuthException
  {
    if (this.forwardOnly)
      throw new AuthException("Cursor", "The cursor is forward only.");
  }

  public ColumnMeta[] getColumns() throws Exception
  {
    return this.result.getColumns();
  }

  private ResultSetCacheRow current() throws AuthException
  {
    // On a forward only cursor only the row at base is kept, so any earlier position throws here.
    if (this.position < this.base || this.position >= read())
      throw new AuthException("Cursor", "The cursor is not on a row.");
    return this.rows.get(this.position - this.base);
  }

  public Object getValue(int index) throws Exception
  {
    // -99 returns the value without conversion.
    return current().getValue(index, -99);
  }

  public Object getValueAt(int index, int attr) throws Exception
  {
    return current().getValue(index, attr);
  }

  public int getColumnCount()
  {
    ColumnMeta[] columns = this.result.getColumns();
    return (columns == null) ? 0 : columns.length;
  }

  /** The number of rows; all rows are read to count them. */
  public int getRowCount() throws Exception
  {
    // Counting reads to the end of the result; it is refused on forward only cursors.
    checkScrollable();
    while (fetch())
      ;
    return read();
  }

  public void setContext(CursorContext context)
  {
    this.context = context;
  }

  public void close() throws Exception
  {
    this.rows.clear();
    // onClose runs even when closing the result throws.
    try {
      this.result.close();
    } finally {
      if (this.onClose != null)
        this.onClose.run();
    }
  }
}
