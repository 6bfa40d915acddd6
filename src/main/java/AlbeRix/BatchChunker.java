package AlbeRix;

import java.util.ArrayList;

/**
 * Collects result rows and commits them to the context in blocks of batchSize.
 */
public class BatchChunker implements ContentAware
{
  private final CommandContext context;
  private final int batchSize;
  private final ArrayList<DataRow> rows = new ArrayList<DataRow>();

  /** The rows keep their own column names; columnNames is taken for the callers' shape. */
  public BatchChunker(CommandContext context, String[] columnNames, int batchSize)
  {
    this.context = context;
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
    // A batchSize of 0 or less commits after every row.
    if (this.rows.size() >= this.batchSize) {
      flush();
    }
  }

  /** Commits the rows collected so far as one block. */
  public void flush() throws AuthException
  {
    for (DataRow row : this.rows) {
      this.context.commitRow(row);
    }
    // Rows short of a full block are committed only by an explicit flush.
    this.rows.clear();
  }
}
