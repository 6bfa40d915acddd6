package AlbeRix;

/** Rows held in memory (a temp table, the rows of a procedure) as a result: text columns by name. */
public class DataRowsResult implements DataResult
{
  private final ColumnMeta[] columns;
  private final DataRow[] rows;
  private int position = -1;
  private int limit;

  public DataRowsResult(String[] names, DataRow[] rows)
  {
    this.columns = new ColumnMeta[names.length];
    for (int i = 0; i < names.length; i++)
      this.columns[i] = new ColumnMeta(names[i], java.sql.Types.VARCHAR, 0);
    this.rows = rows;
  }

  public ColumnMeta[] getColumns()
  {
    return this.columns;
  }

  public boolean next()
  {
    if (this.position + 1 >= this.rows.length || (this.limit > 0 && this.position + 1 >= this.limit))
      return false;
    this.position++;
    return true;
  }

  public Object getValue(int index)
  {
    return this.rows[this.position].get(this.columns[index].getName());
  }

  public int getUpdateCount()
  {
    return -1;
  }

  public void setLimit(int limit)
  {
    this.limit = limit;
  }

  public void close()
  {
  }
}
