package AlbeRix;

/** One Bulk API 2.0 ingest job of an upload: its id and the rows sent with it. */
public class BatchInfo
{
  private final String id;
  private final int rowCount;

  /**
   * Both fields are final, so the id and row count never change after construction.
   */
  public BatchInfo(String id, int rowCount)
  {
    this.id = id;
    this.rowCount = rowCount;
  }

  public String getId()
  {
    return this.id;
  }

  public int getRowCount()
  {
    return this.rowCount;
  }
}
