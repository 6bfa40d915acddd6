package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/** Rows held in memory (a temp table, the rows of a procedure) as a result: text columns by name. */
public class DataRowsResult extends ResultBuilder
{
  public DataRowsResult(String[] names, DataRow[] rows)
  {
    super(names, "", valuesOf(names, rows));
  }

  private static List<Object[]> valuesOf(String[] names, DataRow[] rows)
  {
    List<Object[]> values = new ArrayList<Object[]>();
    for (DataRow row : rows)
    {
      Object[] v = new Object[names.length];
      for (int i = 0; i < names.length; i++)
        v[i] = row.get(names[i]);
      values.add(v);
    }
    return values;
  }
}
