package AlbeRix;

import java.util.ArrayList;

/**
 * Collects result rows and commits them to the context in blocks of batchSize: one output row
 * in which every column holds the values of all rows of the block.
 */
public class BatchChunker implements ContentAware
{
  private final CommandContext context;
  private final String[] columnNames;
  private final int batchSize;
  private final ArrayList<DataRow> rows = new ArrayList<DataRow>();

  public BatchChunker(CommandContext context, String[] columnNames, int batchSize)
  {
    this.context = context;
    this.columnNames = columnNames;
    this.batchSize = batchSize;
  }

  @Override
  public void processRow(DataRow row) throws AuthException
  {
    add(row);
  }

  public void add(DataRow row) throws AuthException
  {
    this.rows.add(row);
    if (this.rows.size() >= this.batchSize) {
      flush();
    }
  }

  /** Commits the rows collected so far as one block. */
  public void flush() throws AuthException
  {
    if (this.rows.isEmpty()) {
      return;
    }
    DataRow block = this.context.currentRow();
    for (String column : this.columnNames) {
      for (DataRow row : this.rows) {
        block.add(column, row.get(column));
      }
    }
    this.rows.clear();
    this.context.commit();
  }
}
