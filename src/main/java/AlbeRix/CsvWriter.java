package AlbeRix;

/**
 * Writes pages of bulk records to the context: each record becomes one output row with a field
 * per column.
 */
public class CsvWriter
{
  private final CommandContext context;
  private String[] columns;
  private int cellCapacity;

  public CsvWriter(CommandContext context)
  {
    this.context = context;
  }

  /** True once the columns are set. */
  public boolean isBuffered()
  {
    return columns != null;
  }

  /**
   * Sets the column names; a page holds at most cellCapacity values.
   */
  public void initColumns(int cellCapacity, String[] names) throws Exception
  {
    // Checked here so that newRow never divides by zero.
    if (names == null || names.length == 0) {
      throw new AuthException("Salesforce", "No columns were given for the bulk result.");
    }
    this.cellCapacity = cellCapacity;
    this.columns = names;
  }

  public RowBuilder newRow() throws AuthException
  {
    if (columns == null) {
      throw new AuthException("Salesforce", "The columns of the bulk result are not set.");
    }
    // Rows per page are the capacity over the column count, at least 1: 10 values over 3 columns
    // give 3 rows.
    return new RowBuilder(columns.length, Math.max(1, cellCapacity / columns.length));
  }

  public void writeRow(RowBuilder page) throws AuthException
  {
    for (int r = 0; r < page.size(); r++) {
      for (int c = 0; c < columns.length; c++) {
        context.writeField(columns[c], page.getValue(r, c));
      }
      // Flushed after each record, so each record becomes one output row.
      context.flush();
    }
  }
}
