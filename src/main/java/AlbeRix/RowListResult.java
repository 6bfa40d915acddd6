package AlbeRix;

import java.util.List;

/**
 * Rows held in memory as a result: the catalog calls of the JDBC metadata. Columns are text
 * unless named in intColumns.
 */
public class RowListResult implements DataResult
{
  private final ColumnMeta[] columns;
  private final List<Object[]> rows;
  private int position = -1;
  private int limit;

  public RowListResult(String[] names, String intColumns, List<Object[]> rows)
  {
    this.columns = new ColumnMeta[names.length];
    for (int i = 0; i < names.length; i++)
      this.columns[i] = new ColumnMeta(names[i], (" " + intColumns + " ").contains(" " + names[i] + " ") ? java.sql.Types.INTEGER : java.sql.Types.VARCHAR, 0);
    this.rows = rows;
  }

  public ColumnMeta[] getColumns()
  {
    return this.columns;
  }

  public boolean next()
  {
    if (this.position + 1 >= this.rows.size() || (this.limit > 0 && this.position + 1 >= this.limit))
      return false;
    this.position++;
    return true;
  }

  public Object getValue(int index) throws AuthException
  {
    if (this.position < 0 || this.position >= this.rows.size())
      throw new AuthException("Salesforce", "The result is not on a row.");
    return this.rows.get(this.position)[index];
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
    this.position = this.rows.size();
  }
}
